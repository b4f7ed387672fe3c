package com.solvolia.threeds.core

import org.emvco.threeds.core.ui.ToolbarCustomization

/**
 * A class to customize the content of the toolbar for challenge.
 */
class EMVToolbarCustomization(private val toolbarCustomization: ToolbarCustomization) :
    EMVCustomization(toolbarCustomization) {

    /**
     * Optional parameter to set background color of challenge screen header toolbar section.
     */
    var backgroundColor: String? = null
        set(value) {
            field = value
            // The check reads the field just assigned, so it tests the same value being forwarded;
            // null or empty is stored but not forwarded.
            if (!backgroundColor.isNullOrEmpty()) {
                toolbarCustomization.setBackgroundColor(value)
            }
        }

    /**
     * Optional parameter to set customized text for the header label of the challenge screen.
     */
    var headerText: String? = null
        set(value) {
            field = value
            // An empty header text is not forwarded, so the toolbar keeps whatever header it
            // already had.
            if (!headerText.isNullOrEmpty()) {
                toolbarCustomization.setHeaderText(value)
            }
        }

    /**
     * Optional parameter to set customized text for the button label in the challenge screen.
     */
    var cancelButtonText: String? = null
        set(value) {
            field = value
            // The value goes to setButtonText, the toolbar's single button label.
            if (!cancelButtonText.isNullOrEmpty()) {
                toolbarCustomization.setButtonText(value)
            }
        }
}

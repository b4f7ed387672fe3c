/*
 * Base wrapper for EMVCo UI customization. Each text property stores its value in a backing field
 * and forwards it to the wrapped Customization only when it is non-empty or positive, so null,
 * empty or zero leave the SDK setting unchanged.
 */
package com.solvolia.threeds.core

import org.emvco.threeds.core.ui.Customization

open class EMVCustomization internal constructor (private val customization: Customization) {

    open var textFontName: String? = null
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                customization.setTextFontName(value)
            }
        }

    open var textColor: String? = null
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                customization.setTextColor(value)
            }
        }

    open var textFontSize: Int = 0
        set(value) {
            field = value
            if (value > 0) {
                customization.setTextFontSize(value)
            }
        }
}

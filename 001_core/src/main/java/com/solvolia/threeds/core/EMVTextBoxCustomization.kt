/*
 * Keeps each text box setting in its Kotlin field and passes it to the wrapped library
 * TextBoxCustomization only when the color is non-empty or the number is positive.
 */
package com.solvolia.threeds.core

import org.emvco.threeds.core.ui.TextBoxCustomization

class EMVTextBoxCustomization(private val textBoxCustomization: TextBoxCustomization) :
    EMVCustomization(textBoxCustomization) {

    var borderColor: String? = null
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                textBoxCustomization.setBorderColor(value)
            }
        }

    var cornerRadius: Int = 0
        set(value) {
            field = value
            // A radius of 0 or below is stored but not forwarded, so the library keeps whatever
            // radius it already had.
            if (value > 0) {
                textBoxCustomization.setCornerRadius(value)
            }
        }

    var borderWidth: Int = 0
        set(value) {
            field = value
            if (value > 0) {
                textBoxCustomization.setBorderWidth(value)
            }
        }
}

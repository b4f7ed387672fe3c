/*
 * Wraps an EMVCo ButtonCustomization, forwarding background colour and corner radius to it only
 * for non-empty or positive values, while text styling goes through the base class to the same
 * object.
 */
package com.solvolia.threeds.core

import com.solvolia.nudetect.EMVUiButtonType
import org.emvco.threeds.core.ui.ButtonCustomization

class EMVButtonCustomization internal constructor(
    val buttonType : EMVUiButtonType,
    private val buttonCustomization: ButtonCustomization
)
    : EMVCustomization(buttonCustomization) {

    var backgroundColor: String? = null
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                buttonCustomization.setBackgroundColor(value)
            }
        }

    var cornerRadius: Int = 0
        set(value) {
            field = value
            // A zero or negative radius is kept in the field but never forwarded.
            if (value > 0) {
                buttonCustomization.setCornerRadius(value)
            }
        }
}

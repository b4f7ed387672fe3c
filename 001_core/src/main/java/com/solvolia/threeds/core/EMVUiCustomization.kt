/*
 * Builds an underlying UiCustomization step by step and hands out wrappers for its parts. Label,
 * text box and toolbar settings are each created on first use, installed into uiCustomization if
 * it has none yet, and wrapped once. Button settings are wrapped per EMVUiButtonType and cached in
 * a map. Every wrapper edits the objects that uiCustomization holds, and ThreeDSSDK reads
 * uiCustomization when it is built.
 */
package com.solvolia.threeds.core

import androidx.annotation.StyleRes
import com.solvolia.nudetect.EMVUiButtonType
import org.emvco.threeds.core.ui.ButtonCustomization
import org.emvco.threeds.core.ui.ButtonType
import org.emvco.threeds.core.ui.LabelCustomization
import org.emvco.threeds.core.ui.TextBoxCustomization
import org.emvco.threeds.core.ui.ToolbarCustomization
import org.emvco.threeds.core.ui.UiCustomization

class EMVUiCustomization {

    /**
     * The object all wrappers write into; ThreeDSSDK passes it to NdsThreeDSSDK, or a fresh
     * default UiCustomization when no EMVUiCustomization is given.
     */
    internal val uiCustomization = UiCustomization()

    /**
     * Keyed by the public button type, so VERIFY and SUBMIT get separate wrappers even though both
     * end up on the SUBMIT settings.
     */
    private val mButtonCustomizations = mutableMapOf<EMVUiButtonType, EMVButtonCustomization>()

    private val mLabelCustomization by lazy {
        val labelCustomization =
            uiCustomization.labelCustomization ?: LabelCustomization().run {
                uiCustomization.labelCustomization = this
                uiCustomization.labelCustomization
            }!!
        EMVLabelCustomization(labelCustomization)
    }

    private val mTextboxCustomization by lazy {
        val textBoxCustomization =
            uiCustomization.textBoxCustomization ?: TextBoxCustomization().run {
                uiCustomization.textBoxCustomization = this
                uiCustomization.textBoxCustomization
            }!!
        EMVTextBoxCustomization(textBoxCustomization)
    }

    private val mToolbarCustomization by lazy {
        val toolbarCustomization =
            uiCustomization.toolbarCustomization ?: ToolbarCustomization().run {
                uiCustomization.toolbarCustomization = this
                uiCustomization.toolbarCustomization
            }!!
        EMVToolbarCustomization(toolbarCustomization)
    }

    /**
     * Cached per type; a new wrapper reuses the ButtonCustomization already installed for the
     * mapped type (VERIFY and SUBMIT share one), else installs a fresh one.
     */
    fun buttonFor(buttonType: EMVUiButtonType): EMVButtonCustomization {
        val sdkButtonType = buttonTypeMapper(buttonType)
        return mButtonCustomizations.getOrPut(buttonType) {
            val buttonCustomization = uiCustomization.getButtonCustomization(sdkButtonType)
                ?: ButtonCustomization().also { uiCustomization.setButtonCustomization(it, sdkButtonType) }
            EMVButtonCustomization(buttonType, buttonCustomization)
        }
    }

    fun buttons(): List<EMVButtonCustomization> {
        // Covers every EMVUiButtonType; entries already made keep their settings.
        EMVUiButtonType.values().forEach { buttonFor(it) }
        return mButtonCustomizations.values.toList()
    }

    /**
     * Every label type goes through the one lazily made label wrapper, with setLabelType called on
     * it for the requested type each time.
     */
    fun labelFor(labelType: EMVUiLabelType): EMVLabelCustomization {
        return mLabelCustomization.setLabelType(labelType)
    }

    fun textbox(): EMVTextBoxCustomization {
        return mTextboxCustomization
    }

    fun toolbar(): EMVToolbarCustomization {
        return mToolbarCustomization
    }

    fun setTheme(@StyleRes resId: Int) {
        uiCustomization.setTheme(resId)
    }

    /**
     * VERIFY maps to ButtonType.SUBMIT, so customizing either edits the same underlying button
     * settings; any type not listed maps to null.
     */
    private fun buttonTypeMapper(threeDSButtonType: EMVUiButtonType): ButtonType? {
        return when (threeDSButtonType) {
            EMVUiButtonType.VERIFY -> ButtonType.SUBMIT
            EMVUiButtonType.CONTINUE -> ButtonType.CONTINUE
            EMVUiButtonType.NEXT -> ButtonType.NEXT
            EMVUiButtonType.CANCEL -> ButtonType.CANCEL
            EMVUiButtonType.RESEND -> ButtonType.RESEND
            EMVUiButtonType.SUBMIT -> ButtonType.SUBMIT
            else -> null
        }
    }
}

/*
 * Wraps an EMVCo LabelCustomization, which styles heading text and other text separately. The
 * inherited text properties are routed to one or both of these according to labelType.
 * setLabelType returns this so the call can be chained before the properties are read or written.
 * Writes keep the base class rule of skipping null, empty or non-positive values. In ALL mode a
 * read reports a value only when heading and other text agree.
 */
package com.solvolia.threeds.core

import org.emvco.threeds.core.ui.LabelCustomization

class EMVLabelCustomization internal constructor(private val labelCustomization: LabelCustomization)
    : EMVCustomization(labelCustomization) {

    /**
     * Starts as ALL, so any write made before setLabelType reaches both the heading text and the
     * other text.
     */
    private var labelType : EMVUiLabelType = EMVUiLabelType.ALL

    fun getLabelType() : EMVUiLabelType {
        return labelType
    }

    internal fun setLabelType(labelType : EMVUiLabelType) : EMVLabelCustomization {
        this.labelType = labelType
        return this
    }

    /**
     * The getter ignores this backing field. OTHER reads super.textColor, which is the base
     * class's stored field rather than a value read from the wrapped object.
     */
    override var textColor: String? = null
        get() = when (labelType) {
            EMVUiLabelType.HEADING -> labelCustomization.headingTextColor
            EMVUiLabelType.OTHER -> super.textColor
            EMVUiLabelType.ALL -> {
                // For example, a heading in one colour and body text in another gives null here.
                // After a write in ALL mode both colours match, so that colour is returned.
                if (labelCustomization.headingTextColor == labelCustomization.textColor)
                    labelCustomization.headingTextColor
                else null
            }
        }
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                when (labelType) {
                    EMVUiLabelType.HEADING -> labelCustomization.setHeadingTextColor(value)
                    // The base setter stores its own field and calls setTextColor on the same
                    // wrapped object.
                    EMVUiLabelType.OTHER -> super.textColor = value
                    EMVUiLabelType.ALL -> {
                        labelCustomization.setHeadingTextColor(value)
                        super.textColor = value
                    }
                }
            }
        }

    override var textFontName: String? = null
        get() = when (labelType) {
            EMVUiLabelType.HEADING -> labelCustomization.headingTextFontName
            EMVUiLabelType.OTHER -> super.textFontName
            EMVUiLabelType.ALL -> {
                if (labelCustomization.headingTextFontName == labelCustomization.textFontName)
                    labelCustomization.headingTextFontName
                else null
            }
        }
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                when (labelType) {
                    EMVUiLabelType.HEADING -> labelCustomization.setHeadingTextFontName(value)
                    EMVUiLabelType.OTHER -> super.textFontName = value
                    EMVUiLabelType.ALL -> {
                        labelCustomization.setHeadingTextFontName(value)
                        super.textFontName = value
                    }
                }
            }
        }

    override var textFontSize: Int = 0
        get() = when (labelType) {
            EMVUiLabelType.HEADING -> labelCustomization.headingTextFontSize
            EMVUiLabelType.OTHER -> super.textFontSize
            EMVUiLabelType.ALL -> {
                // Zero means the sizes differ, in the same way that null does for the string
                // properties.
                if (labelCustomization.headingTextFontSize == labelCustomization.textFontSize)
                    labelCustomization.headingTextFontSize
                else 0
            }
        }
        set(value) {
            field = value
            if (value > 0) {
                when (labelType) {
                    EMVUiLabelType.HEADING -> labelCustomization.setHeadingTextFontSize(value)
                    EMVUiLabelType.OTHER -> super.textFontSize = value
                    EMVUiLabelType.ALL -> {
                        labelCustomization.setHeadingTextFontSize(value)
                        super.textFontSize = value
                    }
                }
            }
        }
}

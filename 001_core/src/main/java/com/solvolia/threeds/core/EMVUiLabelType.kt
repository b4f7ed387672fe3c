package com.solvolia.threeds.core

/**
 * Which label fields an EMVLabelCustomization edits: headings, other text, or both.
 */
enum class EMVUiLabelType {
    /**
     * Tests show HEADING edits the heading fields, OTHER edits the body fields, and ALL edits
     * both.
     */
    HEADING,
    OTHER,
    ALL
}

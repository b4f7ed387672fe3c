/*
 * Public copy of a library Warning, carrying its id, message and a severity from this file's own
 * enum.
 */
package com.solvolia.threeds.core

import org.emvco.threeds.core.Warning

data class EMVWarning(
    val id: String,
    val message: String,
    val severity: Severity
) {
    enum class Severity {
        LOW,
        MEDIUM,
        HIGH;

    }

    /**
     * Used inside the module to turn a library warning's severity into the level of the same name.
     */
    internal constructor(id: String, message: String, severity: Warning.Severity) :
            this(id, message, mapSeverity(severity))

    companion object {
        private fun mapSeverity(severity: Warning.Severity): Severity {
            return when (severity) {
                Warning.Severity.LOW -> Severity.LOW
                Warning.Severity.MEDIUM -> Severity.MEDIUM
                Warning.Severity.HIGH -> Severity.HIGH
            }
        }

    }
}

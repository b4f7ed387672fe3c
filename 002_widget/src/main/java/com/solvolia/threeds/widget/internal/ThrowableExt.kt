package com.solvolia.threeds.widget.internal

/**
 * Returns the localized message, or toString when that is null.
 */
val Throwable.normalizedMessage: String
    get() = localizedMessage ?: toString()

/*
 * Unchecked exception with a message and cause, both passed straight to RuntimeException.
 */
package com.solvolia.threeds.core

class EMVSDKAlreadyInitializedException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

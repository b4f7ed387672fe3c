/*
 * Unchecked exception thrown by EMVConfigParameters in place of InvalidInputException.
 */
package com.solvolia.threeds.core

class EMVInvalidInputException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

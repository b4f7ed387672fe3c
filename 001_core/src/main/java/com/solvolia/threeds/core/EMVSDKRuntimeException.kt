/*
 * Unchecked exception that adds a nullable errorCode to the message and cause.
 */
package com.solvolia.threeds.core

class EMVSDKRuntimeException(message: String?, val errorCode: String?, cause: Throwable?) :
    RuntimeException(message, cause)

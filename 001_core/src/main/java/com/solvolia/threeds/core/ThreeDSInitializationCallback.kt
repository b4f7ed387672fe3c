package com.solvolia.threeds.core

/**
 * Receives the outcome of ThreeDSSDK.initialize. e may be null, since it is passed on unchanged
 * from the underlying callback.
 */
interface ThreeDSInitializationCallback {

    /**
     * Invoked when SDK initialization is successful.
     */
    fun success()

    /**
     * Invoked when SDK encounters an error during initialization.
     *
     * @param e Error instance
     */
    fun error(e: Exception?)

}

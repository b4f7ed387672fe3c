package com.solvolia.threeds.core

import android.content.Context

/** EMV 3DS SDK Core - Entry point for 3DS authentication */
interface EMVThreeDS2Service {

    /**
     * Get the EMV 3DS SDK version.
     */
    @Throws(EMVSDKNotInitializedException::class, EMVSDKRuntimeException::class)
    fun getSdkVersion(): String

    /**
     * Initialize the EMV 3DS SDK.
     */
    @Throws(
        EMVSDKAlreadyInitializedException::class,
        EMVInvalidInputException::class,
        EMVSDKRuntimeException::class
    )
    /**
     * All arguments are nullable; rejecting null or invalid input is left to the wrapped service.
     */
    fun initialize(
        context: Context?,
        configParams: EMVConfigParameters?,
        locale: String?,
        uiCustomization: EMVUiCustomization?
    )

    /**
     * Create a new 3DS transaction.
     * @return a new transaction
     */
    @Throws(EMVSDKNotInitializedException::class, EMVInvalidInputException::class, EMVSDKRuntimeException::class)
    fun createTransaction(bin: String?, messageVersion: String?): EMVTransaction

    /**
     * Get SDK warnings.
     */
    @Throws(EMVSDKNotInitializedException::class)
    fun getWarnings(): List<EMVWarning>

    /**
     * Clean up the SDK.
     */
    @Throws(EMVSDKNotInitializedException::class)
    fun cleanup(context: Context?)
}

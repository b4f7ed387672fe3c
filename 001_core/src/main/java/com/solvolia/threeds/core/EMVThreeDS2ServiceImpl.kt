/*
 * Adapts a library ThreeDS2Service to the EMVThreeDS2Service interface by passing every call
 * straight to the wrapped service. The library's exceptions are rethrown as the matching EMV
 * types, keeping message and cause, and the error code for runtime errors. Created transactions
 * are wrapped in EMVTransactionImpl. Config and UI wrappers are unwrapped to their library objects
 * before initialize. Initialization state is held by the wrapped service, so the call order
 * initialize, then the other calls, then cleanup shows up here only through the rethrown
 * exceptions.
 */
package com.solvolia.threeds.core

import android.content.Context
import org.emvco.threeds.core.ThreeDS2Service
import org.emvco.threeds.core.exceptions.InvalidInputException
import org.emvco.threeds.core.exceptions.SDKAlreadyInitializedException
import org.emvco.threeds.core.exceptions.SDKNotInitializedException
import org.emvco.threeds.core.exceptions.SDKRuntimeException

class EMVThreeDS2ServiceImpl(private val service: ThreeDS2Service) : EMVThreeDS2Service {

    @Throws(EMVSDKNotInitializedException::class)
    override fun cleanup(context: Context?) {
        try {
            service.cleanup(context)
        } catch (e: SDKNotInitializedException) {
            // The EMV exception is built with no arguments, so the library exception's message and
            // cause are not carried into it.
            throw EMVSDKNotInitializedException()
        }
    }

    @Throws(EMVSDKNotInitializedException::class, EMVSDKRuntimeException::class)
    override fun getSdkVersion(): String {
        try {
            return service.getSDKVersion()
        } catch (e: SDKNotInitializedException) {
            throw EMVSDKNotInitializedException()
        } catch (e: SDKRuntimeException) {
            throw EMVSDKRuntimeException(e.message, e.errorCode, e.cause)
        }
    }

    @Throws(EMVSDKNotInitializedException::class)
    override fun getWarnings(): List<EMVWarning> {
        try {
            // map keeps the order and count of the library warnings; the ID is turned into a
            // String, while message and severity pass through unchanged.
            return service.getWarnings().map {
                EMVWarning(
                    it.getID().toString(),
                    it.getMessage(),
                    it.getSeverity()
                )
            }
        } catch (e: SDKNotInitializedException) {
            throw EMVSDKNotInitializedException()
        }
    }

    @Throws(EMVSDKNotInitializedException::class, EMVInvalidInputException::class, EMVSDKRuntimeException::class)
    override fun createTransaction(bin: String?, messageVersion: String?): EMVTransaction {
        try {
            val transaction = service.createTransaction(bin, messageVersion)
            // Each call wraps its own new library transaction, so callers handle only the
            // EMVTransaction interface.
            return EMVTransactionImpl(transaction)
        } catch (e: SDKNotInitializedException) {
            throw EMVSDKNotInitializedException()
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        } catch (e: SDKRuntimeException) {
            throw EMVSDKRuntimeException(e.message, e.errorCode, e.cause)
        }
    }

    /**
     * Unlike cleanup, every mapping here keeps the original message and cause.
     */
    @Throws(EMVSDKAlreadyInitializedException::class, EMVInvalidInputException::class, EMVSDKRuntimeException::class)
    override fun initialize(
        context: Context?,
        configParams: EMVConfigParameters?,
        locale: String?,
        uiCustomization: EMVUiCustomization?
    ) {
        try {
            // A null configParams or uiCustomization reaches the library as null through the safe
            // calls, instead of failing in this adapter.
            service.initialize(
                context,
                configParams?.configParams,
                locale,
                uiCustomization?.uiCustomization
            )
        } catch (e: SDKAlreadyInitializedException) {
            throw EMVSDKAlreadyInitializedException(e.message, e.cause)
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        } catch (e: SDKRuntimeException) {
            throw EMVSDKRuntimeException(e.message, e.errorCode, e.cause)
        }
    }
}

/*
 * Bridges one library Transaction to the EMVTransaction interface. Authentication parameters and
 * challenge event data are copied out of library objects into string-keyed maps. Those maps are
 * rebuilt through the fromMap factories of the com.solvolia.nudetect types, so the key names are
 * the only link between the two sides. doChallenge builds library challenge parameters and
 * registers a receiver that forwards all five library events to the caller's receiver.
 */
package com.solvolia.threeds.core

import android.app.Activity
import android.app.ProgressDialog
import com.solvolia.nudetect.EMVAuthenticationRequestParameters
import com.solvolia.nudetect.EMVChallengeStatusReceiver
import com.solvolia.nudetect.EMVCompletionEvent
import com.solvolia.nudetect.EMVProtocolErrorEvent
import com.solvolia.nudetect.EMVRuntimeErrorEvent
import org.emvco.threeds.core.ChallengeParameters
import org.emvco.threeds.core.ChallengeStatusReceiver
import org.emvco.threeds.core.CompletionEvent
import org.emvco.threeds.core.ProtocolErrorEvent
import org.emvco.threeds.core.RuntimeErrorEvent
import org.emvco.threeds.core.Transaction
import org.emvco.threeds.core.exceptions.InvalidInputException
import org.emvco.threeds.core.exceptions.SDKRuntimeException

/**
 * Wraps one library Transaction, converting its results and callbacks into the com.solvolia.nudetect
 * types.
 */
class EMVTransactionImpl(private val transaction: Transaction) : EMVTransaction {

    @Throws(EMVSDKRuntimeException::class)
    override fun getAuthenticationRequestParameters(): EMVAuthenticationRequestParameters {
        try {
            val authenticationRequestParameters =
                transaction.getAuthenticationRequestParameters()
            // Each getter's result goes into the map unchanged, under these exact keys for
            // fromMap.
            return EMVAuthenticationRequestParameters.fromMap(
                mapOf(
                    "deviceData" to authenticationRequestParameters.getDeviceData(),
                    "messageVersion" to authenticationRequestParameters.getMessageVersion(),
                    "sdkAppID" to authenticationRequestParameters.getSDKAppID(),
                    "sdkEphemeralPublicKey" to authenticationRequestParameters.getSDKEphemeralPublicKey(),
                    "sdkReferenceNumber" to authenticationRequestParameters.getSDKReferenceNumber(),
                    "sdkTransactionID" to authenticationRequestParameters.getSDKTransactionID()
                )
            )
        } catch (e: SDKRuntimeException) {
            // Only SDKRuntimeException is translated, keeping its message, errorCode and cause.
            throw EMVSDKRuntimeException(e.message, e.errorCode, e.cause)
        }
    }

    @Throws(EMVInvalidInputException::class)
    override fun getProgressView(activity: Activity): ProgressDialog {
        try {
            // The library's ProgressDialog is returned as is, not wrapped.
            return transaction.getProgressView(activity)
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        }
    }

    @Throws(EMVInvalidInputException::class)
    override fun doChallenge(
        activity: Activity,
        challengeParams: EMVChallengeParameters,
        callback: EMVChallengeStatusReceiver,
        timeout: Int
    ) {
        // A fresh library parameters object is built on every call, and only these four fields are
        // copied across.
        val params = ChallengeParameters().apply {
            setAcsRefNumber(challengeParams.acsRefNumber)
            setAcsSignedContent(challengeParams.acsSignedContent)
            setAcsTransactionID(challengeParams.acsTransactionID)
            set3DSServerTransactionID(challengeParams.threeDSServerTransactionID)
        }

        // The anonymous receiver captures callback, so events the library delivers after
        // doChallenge returns still reach the caller.
        val challengeStatusReceiver = object : ChallengeStatusReceiver {
            override fun cancelled() {
                // Cancellation carries no data, so it is forwarded directly.
                callback.cancelled()
            }

            override fun protocolError(protocolError: ProtocolErrorEvent) {
                // The map is nested: errorMessage holds the four error fields, and
                // SDKTransactionID sits beside it with a capitalised key, unlike the
                // sdkTransactionID key used for completion.
                callback.protocolError(
                    EMVProtocolErrorEvent.fromMap(
                        mapOf<String, Any>(
                            "errorMessage" to mapOf(
                                "errorCode" to protocolError.getErrorMessage().getErrorCode(),
                                "errorDescription" to protocolError.getErrorMessage().getErrorDescription(),
                                "errorDetails" to protocolError.getErrorMessage().getErrorDetails(),
                                "transactionID" to protocolError.getErrorMessage().getTransactionID(),
                            ),
                            "SDKTransactionID" to protocolError.getSDKTransactionID()
                        )
                    )
                )
            }

            override fun runtimeError(runtimeError: RuntimeErrorEvent) {
                // Runtime errors are reduced to two entries, errorCode and errorMessage.
                callback.runtimeError(
                    EMVRuntimeErrorEvent.fromMap(
                        mapOf(
                            "errorCode" to runtimeError.getErrorCode(),
                            "errorMessage" to runtimeError.getErrorMessage()
                        )
                    )
                )
            }

            override fun completed(completionEvent: CompletionEvent) {
                // Completion passes on the transaction ID and its status under lowerCamel keys.
                callback.completed(
                    EMVCompletionEvent.fromMap(
                        mapOf(
                            "sdkTransactionID" to completionEvent.getSDKTransactionID(),
                            "transactionStatus" to completionEvent.getTransactionStatus()
                        )
                    )
                )
            }

            override fun timedout() {
                // Timeout, like cancellation, is forwarded with no payload.
                callback.timedout()
            }
        }

        try {
            // Only InvalidInputException is translated here; any other exception from the library
            // propagates unchanged.
            transaction.doChallenge(activity, params, challengeStatusReceiver, timeout)
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        }
    }

    override fun close() {
        // close is forwarded with no exception translation.
        transaction.close()
    }
}

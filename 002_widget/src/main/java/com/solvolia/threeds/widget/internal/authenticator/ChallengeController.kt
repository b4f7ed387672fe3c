package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity
import com.solvolia.nudetect.BooleanYesNo
import com.solvolia.nudetect.EMVChallengeStatusReceiver
import com.solvolia.nudetect.EMVCompletionEvent
import com.solvolia.nudetect.EMVProtocolErrorEvent
import com.solvolia.nudetect.EMVRuntimeErrorEvent
import com.solvolia.nudetect.ErrorCode
import com.solvolia.nudetect.MsgType
import com.solvolia.nudetect.TransactionStatus
import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVChallengeParameters
import com.solvolia.threeds.core.EMVInvalidInputException
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSChallengeResponse
import com.solvolia.threeds.widget.ThreeDSRequest
import com.solvolia.threeds.widget.ThreeDSResponse
import com.solvolia.threeds.widget.internal.NetworkService
import com.solvolia.threeds.widget.internal.isValidJsonMap
import java.lang.ref.WeakReference

/**
 * Controller responsible for orchestrating the 3DS challenge flow.
 *
 * <p>It hands off to the EMV components to display the ACS challenge UI,
 * manages callbacks for success, timeout, cancellation, runtime errors and protocol errors,
 * and finally relays the outcome back to the merchant via [authCallback].</p>
 *
 * @param authConfigs          Configuration holder with HTTP service, host name, timeout and API endpoint
 * @param authCallback         Callback interface exposed to the merchant UI
 * @param activityRef          Weak reference to the host [Activity] (prevents leaks)
 * @param transactionDialog    Optional UI dialog handling transient states (loading/spinner)
 * @param transaction          Active EMV transaction instance to perform the challenge
 */
internal class ChallengeController(
    private val authConfigs: Authenticator.AuthenticationConfigs,
    val authCallback: ThreeDSCallbacks,
    private val activityRef: WeakReference<Activity>,
    internal val transactionDialog: Authenticator.TransactionDialog?,
    val transaction: EMVTransaction
) {

    /**
     * Launch the ACS challenge UI asynchronously and notify through [challengeCallback].
     *
     * @param challengeParameters Protocol-specific parameters required by the ACS
     * @param challengeCallback   Completion handler to return the challenge result to the caller
     */
    fun generateChallenge(
        challengeParameters: EMVChallengeParameters,
        challengeCallback: ThreeDSCallbacks.ResponseCompletion<ThreeDSChallengeResponse>
    ) {
        try {
            // If the activity has already been collected, no challenge is started and
            // challengeCallback is never called.
            activityRef.get()?.let { activityContext ->
                val challengeOutcome = ThreeDSChallengeResponse().apply {
                    acsTransID = challengeParameters.acsTransactionID
                    threeDSServerTransID = challengeParameters.threeDSServerTransactionID
                    messageVersion = Authenticator.MESSAGE_VERSION
                    messageType = MsgType.C_RES.toString()
                }

                // Each receiver callback closes the transaction before it reports, so the result
                // reaches the caller only after the transaction has been released.
                transaction.doChallenge(
                    activityContext,
                    challengeParameters,
                    object : EMVChallengeStatusReceiver {
                        /**
                         * Called when the challenge flow completes successfully.
                         * Returns the final transaction state and completion indicator.
                         */
                        override fun completed(completionEvent: EMVCompletionEvent) {
                            // Both completed and cancelled report through onComplete with the same
                            // challengeOutcome object, whose ids and message type are filled in
                            // before the challenge starts.
                            transaction.close()
                            challengeOutcome.apply {
                                transStatus = completionEvent.transactionStatus
                                sdkTransactionId = completionEvent.sdkTransactionID
                                challengeCompletionInd = BooleanYesNo.YES.toString()
                            }
                            challengeCallback.onComplete(challengeOutcome)
                        }

                        /**
                         * Called when the user explicitly cancels the challenge UI.
                         */
                        override fun cancelled() {
                            transaction.close()
                            challengeOutcome.apply {
                                transStatus = TransactionStatus.NOT_AUTHENTICATED.toString()
                                // Cancellation stores the NOT_AUTHENTICATED status string as the
                                // completion indicator, which matches the value
                                // handleChallengeFinished sends.
                                challengeCompletionInd = TransactionStatus.NOT_AUTHENTICATED.toString()
                            }
                            challengeCallback.onComplete(challengeOutcome)
                        }

                        /**
                         * Called when the protocol encounters an error.
                         * Propagates a normalized SDK error to the caller.
                         */
                        override fun protocolError(protocolErrorEvent: EMVProtocolErrorEvent) {
                            transaction.close()
                            val error = Authenticator.generateError(protocolErrorEvent.errorMessage.errorDetails)
                            error.sdkTransID = UUID(protocolErrorEvent.sdkTransactionID)
                            error.threeDSServerTransID = UUID(protocolErrorEvent.errorMessage.transactionID)

                            // errorCode is replaced only when the ACS message carries one;
                            // otherwise the code set by generateError stays.
                            protocolErrorEvent.errorMessage.errorCode?.let {
                                error.errorCode = ErrorCode.fromString(protocolErrorEvent.errorMessage.errorCode)
                            }
                            error.errorDescription = protocolErrorEvent.errorMessage.errorDescription
                            challengeCallback.onError(error)
                        }

                        /**
                         * Called when a runtime issue occurs.
                         * Maps the runtime error into an SDK-friendly error code/message.
                         */
                        override fun runtimeError(runtimeErrorEvent: EMVRuntimeErrorEvent) {
                            transaction.close()
                            challengeCallback.onError(Authenticator.generateError(runtimeErrorEvent.errorMessage).apply {
                                errorCode = ErrorCode.fromObject(runtimeErrorEvent.errorCode)
                            })
                        }

                        /**
                         * Called when the user exceeds the configured challenge timeout.
                         * Notifies the caller.
                         */
                        override fun timedout() {
                            transaction.close()
                            challengeCallback.onError(Authenticator.generateError(StatusMsg.CHALLENGE_TIMEOUT))
                        }
                    },
                    authConfigs.timeout.toInt()
                )
            }
        } catch (e: EMVInvalidInputException) {
            // Only EMVInvalidInputException is caught, and it is always reported as an SDK public
            // key mismatch, to challengeCallback like every other outcome here.
            transaction.close()
            challengeCallback.onError(Authenticator.generateError(StatusMsg.SDK_PUBLIC_KEY_MISMATCH))
            transactionDialog?.dismissDialog()
        }
    }

    /**
     * Launches the EMV challenge UI, then handles the callback internally
     * and forwards the final outcome to the merchant through [authCallback].
     *
     * @param challengeParameters Protocol-specific parameters required by the ACS
     */
    fun generateChallenge(challengeParameters: EMVChallengeParameters) {
        try {
            // If the activity has been collected, nothing is started and authCallback is never
            // notified; the dialog also stays open.
            activityRef.get()?.let {
                transaction.doChallenge(it, challengeParameters, object : EMVChallengeStatusReceiver {
                    /**
                     * Callback with completion status of the challenge process
                     * @param completionEvent the data associated with the completed challenge
                     */
                    override fun completed(completionEvent: EMVCompletionEvent) {
                        // Completion and cancellation do not close the transaction here;
                        // handleFinalCRes closes it after the final C_RES round trip.
                        handleChallengeCompletion(challengeParameters, completionEvent)
                    }

                    /**
                     * Callback for the 'cancelled' status receiver event
                     */
                    override fun cancelled() {
                        handleChallengeCancellation(challengeParameters)
                    }

                    /**
                     * Callback for a protocol error event.
                     * @param protocolErrorEvent the data associated with the error
                     */
                    override fun protocolError(protocolErrorEvent: EMVProtocolErrorEvent) {
                        // Error paths close the transaction and dismiss the dialog right away,
                        // because no final C_RES is sent for them.
                        transaction.close()
                        protocolErrorEvent.let { errorEvent ->
                            val error = Authenticator.generateError(errorEvent.errorMessage.errorDetails)
                            error.sdkTransID = UUID(errorEvent.sdkTransactionID)
                            error.threeDSServerTransID = UUID(errorEvent.errorMessage.transactionID)
                            errorEvent.errorMessage.errorCode?.let { code ->
                                error.errorCode = ErrorCode.fromString(code)
                            }
                            error.errorDescription = errorEvent.errorMessage.errorDescription
                            authCallback.transaction.error.accept(error)
                        }
                        // The dialog is dismissed after the error has been delivered, so the
                        // merchant callback runs while the dialog is still showing.
                        transactionDialog?.dismissDialog()
                    }

                    /**
                     * Callback to handle runtime errors.
                     * @param runtimeErrorEvent the data associated with the error
                     */
                    override fun runtimeError(runtimeErrorEvent: EMVRuntimeErrorEvent) {
                        transaction.close()
                        val error = Authenticator.generateError(runtimeErrorEvent.errorMessage)
                        error.errorCode = ErrorCode.fromObject(runtimeErrorEvent.errorCode)
                        authCallback.transaction.error.accept(error)
                        transactionDialog?.dismissDialog()
                    }

                    /**
                     * Callback to handle timed out challenge response.
                     */
                    override fun timedout() {
                        transaction.close()
                        authCallback.transaction.error.accept(Authenticator.generateError(StatusMsg.CHALLENGE_TIMEOUT))
                        transactionDialog?.dismissDialog()
                    }
                }, authConfigs.timeout.toInt())
            }
        } catch (e: EMVInvalidInputException) {
            transaction.close()
            authCallback.transaction.error.accept(Authenticator.generateError(StatusMsg.SDK_PUBLIC_KEY_MISMATCH))
            transactionDialog?.dismissDialog()
        }
    }

    /**
     * Handles the challenge cancellation lifecycle.
     *
     * Called internally when the EMV SDK reports a user cancellation event.
     * Delegates to [handleChallengeFinished] to build and submit the cancellation payload (C_RES)
     * to the network service.
     *
     * @param challengeParameters Protocol parameters used during the challenge
     */
    internal fun handleChallengeCancellation(challengeParameters: EMVChallengeParameters) {
        // Cancellation is the completion path without an event, which yields NOT_AUTHENTICATED in
        // the C_RES.
        handleChallengeFinished(challengeParameters)
    }

    /**
     * Handles successful challenge completion.
     *
     * Invoked when the EMV SDK reports a completed challenge.
     * Finalizes the 3DS flow by submitting a C_RES payload to the network.
     *
     * @param challengeParameters Protocol parameters used during the challenge
     * @param completionEvent     Result event returned by the EMV SDK
     */
    internal fun handleChallengeCompletion(
        challengeParameters: EMVChallengeParameters,
        completionEvent: EMVCompletionEvent
    ) {
        // The completion event provides transStatus and sdkTransID for the final C_RES.
        handleChallengeFinished(challengeParameters, completionEvent)
    }

    /**
     * Prepares and submits the final C_RES payload.
     *
     * If a [completionEvent] is available, updates the transaction status and SDK ID accordingly.
     * Otherwise, marks the transaction as NOT_AUTHENTICATED. Then triggers [handleFinalCRes].
     *
     * @param challengeParameters Original EMV challenge parameters
     * @param completionEvent     Optional SDK completion result (null in cancellation flow)
     */
    private fun handleChallengeFinished(
        challengeParameters: EMVChallengeParameters,
        completionEvent: EMVCompletionEvent? = null
    ) {
        // The request starts with an empty string and is filled in by prepareFinalCRes; the status
        // fields below are written after that call, so these values win over any it set.
        val threeDSRequest = ThreeDSRequest("")
        NetworkService.prepareFinalCRes(
            threeDSRequest = threeDSRequest,
            challengeParameters = challengeParameters,
            messageVersion = Authenticator.MESSAGE_VERSION
        )

        // A null completionEvent means the user cancelled; sdkTransID is added only when
        // completion supplies one.
        if (completionEvent != null) {
            updateTransStatus(threeDSRequest, completionEvent.transactionStatus)
            threeDSRequest.bodyMap["sdkTransID"] = completionEvent.sdkTransactionID
        } else {
            updateTransStatus(threeDSRequest, TransactionStatus.NOT_AUTHENTICATED.toString())
        }

        // Cancellation puts the NOT_AUTHENTICATED status string into challengeCompletionInd, not a
        // yes/no value; completion puts YES.
        threeDSRequest.bodyMap["challengeCompletionInd"] = when (completionEvent) {
            null -> TransactionStatus.NOT_AUTHENTICATED.toString()
            else -> BooleanYesNo.YES.toString()
        }
        handleFinalCRes(threeDSRequest, authConfigs.api)
    }

    /**
     * Updates the `transStatus` field in the request body.
     *
     * @param threeDSRequest    The request to be updated.
     * @param transactionStatus The transaction status to store.
     */
    private fun updateTransStatus(threeDSRequest: ThreeDSRequest, transactionStatus: String) {
        threeDSRequest.bodyMap["transStatus"] = transactionStatus
    }

    /**
     * Sends the final C_RES payload via [NetworkService].
     *
     * Executes a network call with the prepared request and invokes
     * the proper success or error callbacks based on the [Result] type.
     * Handles both approval and cancellation flows from the EMV challenge.
     *
     * @param threeDSRequest The finalized request containing C_RES data.
     * @param api            The endpoint identifier used for the transmission.
     */
    private fun handleFinalCRes(threeDSRequest: ThreeDSRequest, api: String, ) {
        // The "before" hook runs ahead of reading encodedBody, so any change the merchant makes to
        // the request here is what gets sent.
        authCallback.httpConnection.before.accept(threeDSRequest)

        // The C_RES is sent only when encoding produced a body; if encodedBody is null, nothing is
        // sent, no callback fires, and the transaction is neither closed nor the dialog dismissed.
        threeDSRequest.encodedBody?.let {
            authConfigs.networkService.challengeComplete(
                host = authConfigs.hostName,
                headers = threeDSRequest.headers,
                uri = api,
                timeout = authConfigs.timeout,
                data = it, object : NetworkService.Continuation<NetworkService.Response>() {
                    override fun resumeWith(result: Result<NetworkService.Response>) {
                        if (result.isSuccess) {
                            result.getOrThrow().apply {
                                data.let {
                                    // A response body that is not a JSON map is reported as a
                                    // decode failure instead of being passed to ThreeDSResponse.
                                    val challenge = if (it.isValidJsonMap()) it else null
                                    challenge?.let {
                                        val threeDSResponse = ThreeDSResponse(it, headers.toMap())
                                        authCallback.httpConnection.after.accept(threeDSResponse)
                                        val decodedContent = threeDSResponse.decodedBody
                                        // An error object in a decoded reply takes precedence: the
                                        // merchant gets transaction.error, and challenge.completed
                                        // is not called for this response.
                                        val error = Authenticator.getError(decodedContent)
                                        if (error != null) {
                                            authCallback.transaction.error.accept(error)
                                        } else {
                                            authCallback.challenge.completed.accept(
                                                WidgetOutcomeMessage.fromMap(
                                                    decodedContent
                                                )
                                            )
                                        }
                                    } ?: run {
                                        authCallback.transaction.error.accept(Authenticator.generateError(StatusMsg.JSON_DECODE_FAILURE))
                                    }
                                    // Cleanup happens only after a reply has been handled, so the
                                    // dialog stays up for the whole network round trip.
                                    transaction.close()
                                    transactionDialog?.dismissDialog()
                                }
                            }
                        }

                        // A failed network call is reported as a completed challenge with
                        // NOT_AUTHENTICATED, not as a transaction error.
                        result.exceptionOrNull()?.let {
                            WidgetOutcomeMessage().apply {
                                transStatus = TransactionStatus.NOT_AUTHENTICATED
                                authCallback.challenge.completed.accept(this)
                            }
                            transaction.close()
                            transactionDialog?.dismissDialog()
                        }
                    }
                })
        }
    }
}

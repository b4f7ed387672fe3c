/*
 * Runs a 3DS authentication for an Activity in up to three steps. It can first ask the server for
 * a directory server identifier. It then creates an EMV transaction, shows its progress dialog and
 * posts the authentication request. When the response asks for a challenge, it runs the challenge
 * and posts the final challenge result. Each network step goes through NetworkService with a
 * continuation, and every outgoing request and decoded response passes through the caller's before
 * and after hooks in ThreeDSCallbacks. mTransaction and mDialog are shared by all steps, and
 * failures become Error objects handed to the transaction error callback.
 */
package com.solvolia.threeds.widget.internal

import android.app.Activity
import android.app.AlertDialog

import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.BooleanYesNo
import com.solvolia.nudetect.EMVChallengeStatusReceiver
import com.solvolia.nudetect.EMVCompletionEvent
import com.solvolia.nudetect.EMVProtocolErrorEvent
import com.solvolia.nudetect.EMVRuntimeErrorEvent
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.ErrorCode
import com.solvolia.nudetect.ErrorComponent
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.MessageVersionType
import com.solvolia.nudetect.MsgType
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.TransactionStatus
import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.nudetect.exceptions.JsonDecodeException
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVChallengeParameters
import com.solvolia.threeds.core.EMVInvalidInputException
import com.solvolia.threeds.core.EMVSDKNotInitializedException
import com.solvolia.threeds.core.EMVSDKRuntimeException
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.Configuration
import com.solvolia.connectionfactory.INdsConnectionFactory
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSRequest
import com.solvolia.threeds.widget.ThreeDSResponse

/**
 * host and api are passed unchanged to every NetworkService call, and activity hosts both the
 * progress dialog and the challenge screens.
 */
class Authenticator(
    private val host: String,
    private val activity: Activity,
    private val mAuthCallbacks: ThreeDSCallbacks,
    httpFactory: INdsConnectionFactory
) {

    companion object {
        /**
         * The same version string is used when creating the transaction and when preparing the
         * final challenge result body, so both carry one message version.
         */
        private val MESSAGE_VERSION = MessageVersionType.V2_1_0.toString()
        /**
         * Returns an Error only when the decoded map has a non-empty errorDescription or
         * errorDetail. A JsonDecodeException or an Error with both fields empty gives null, and
         * callers then parse the same map as a normal response. For example, a supported-versions
         * body with neither field is not treated as an error.
         */
        fun getError(data: Map<String, Any?>?): Error? {
            return try {
                val err = Error.fromMap(data)
                if (!err.errorDescription.isNullOrEmpty() || !err.errorDetail.isNullOrEmpty()) {
                    err
                } else {
                    null
                }
            } catch (e: JsonDecodeException) {
                null
            }

        }

        internal fun generateError(statusMsg: StatusMsg, aRes: AuthenticationResponse? = null): Error {
            return generateError(statusMsg.toString(), aRes)
        }

        /**
         * Builds an error for failures found on the widget side: a transient system failure blamed
         * on the 3DS SDK, with the specific cause in errorDetail. The transaction IDs and message
         * version are copied from aRes when it is given and stay null otherwise.
         */
        internal fun generateError(detail: String?, aRes: AuthenticationResponse? = null): Error {
            val e = Error()
            e.errorCode = ErrorCode.TRANSIENT_SYSTEM_FAILURE
            e.errorComponent = ErrorComponent.THREEDS_SDK
            e.messageType = MsgType.ERRO
            e.errorDescription = StatusMsg.WIDGET_ERROR.toString()
            e.errorDetail = detail
            e.acsTransID = aRes?.acsTransID
            e.dsTransID = aRes?.dsTransID
            e.sdkTransID = aRes?.sdkTransID
            e.messageVersion = aRes?.messageVersion
            return e
        }
    }

    /**
     * Overwritten by authenticate. It serves as the network timeout, the two-digit sdkMaxTimeout
     * in the request and the challenge timeout.
     */
    private var mTimeout: Long = Configuration.DEFAULT_TIMEOUT
    private val networkService: NetworkService
    private var mDialog: AlertDialog? = null
    /**
     * Assigned only in createTransaction. Every later step that touches it runs only after
     * createTransaction has returned true.
     */
    private lateinit var mTransaction: EMVTransaction

    /**
     * Captured once from the callbacks, so every step reports through the same consumer.
     */
    internal val mErrorCallback: IConsumer<Error>

    init {
        this.mErrorCallback = mAuthCallbacks.transaction.error
        this.networkService = NetworkService(httpFactory)
    }

    /**
     * Entry point of the flow. A known dsIdentifier skips the supported-versions request, but a
     * SupportedVersionsResponse is still built so the after hook fires either way.
     */
    fun authenticate(
        sdk: ThreeDSSDK, api: String,
        dsIdentifier: String?, timeout: Long
    ) {

        mTimeout = timeout
        val svAfterCallback: IConsumer<SupportedVersionsResponse> = mAuthCallbacks.supportedVersions.after
        // The before hook always receives null, whether or not a network lookup follows.
        mAuthCallbacks.supportedVersions.before.accept(null)
        if (dsIdentifier != null) {
            val svRes = SupportedVersionsResponse()
            svRes.dsIdentifier = dsIdentifier
            svAfterCallback.accept(svRes)
            runTransaction(sdk, api, dsIdentifier, null)
        } else {
            // Starts with an empty body that the before hook may fill. If encodedBody is still
            // null afterwards, nothing is sent and no callback is invoked.
            val tdsRequest = ThreeDSRequest("")
            mAuthCallbacks.httpConnection.before.accept(tdsRequest)
            val body = tdsRequest.encodedBody
            if (body != null) {
                networkService.init(
                    host, tdsRequest.headers, api, mTimeout, body,
                    object : NetworkService.Continuation<NetworkService.Response>() {
                        override fun resumeWith(result: Result<NetworkService.Response>) {
                            if (result.isSuccess) {
                                result.getOrThrow().let {
                                    val data: String = it.data
                                    // A body that fails JSON map validation is dropped here, and
                                    // this continuation makes no further callbacks for it.
                                    val dataMap = if (data.validateJsonMapWithCallback(mAuthCallbacks)) data else null
                                    if (dataMap != null) {
                                        val threeDSResponse = ThreeDSResponse(dataMap, it.headers.toMap())
                                        mAuthCallbacks.httpConnection.after.accept(threeDSResponse)
                                        val map = threeDSResponse.decodedBody
                                        // An error-shaped body takes precedence: it is reported as
                                        // is and no transaction is started.
                                        val err: Error? = getError(map)
                                        if (err != null) {
                                            mErrorCallback.accept(err)
                                        } else {
                                            val svRes = SupportedVersionsResponse.fromMap(map)
                                            if (svRes.hasDsIdentifier()) {
                                                svAfterCallback.accept(svRes)
                                                val dsId = svRes.dsIdentifier
                                                // The server transaction ID from this response is
                                                // carried into the authentication request built by
                                                // runTransaction.
                                                runTransaction(sdk, api, dsId, svRes.getThreeDSServerTransID())
                                            } else {
                                                mErrorCallback.accept(generateError(StatusMsg.MISSING_DS_ID))
                                            }
                                        }
                                    }
                                }
                            }
                            // A failed request is reported through the error callback
                            result.exceptionOrNull()?.let {
                                // No dialog has been created in this step, so dismissDialog does
                                // nothing unless an earlier flow left one set.
                                dismissDialog()
                                mErrorCallback.accept(generateError(it.normalizedMessage))
                            }
                        }

                    })
            }
        }
    }

    /**
     * On success it assigns mTransaction, shows the progress dialog and returns true. Each caught
     * SDK exception is reported through the error callback and gives false, so runTransaction
     * stops before touching the transaction.
     */
    private fun createTransaction(sdk: ThreeDSSDK, dsId: String): Boolean {
        return try {
            mTransaction = sdk.threeDS2Service().createTransaction(dsId, MESSAGE_VERSION)
            mDialog = mTransaction.getProgressView(activity)
            mDialog?.show()
            true
        } catch (e: EMVSDKNotInitializedException) {
            mErrorCallback.accept(generateError(StatusMsg.CREATE_TRANSACTION_FAILURE))
            false
        } catch (e: EMVInvalidInputException) {
            mErrorCallback.accept(generateError(e.message))
            false
        } catch (e: EMVSDKRuntimeException) {
            mErrorCallback.accept(generateError(e.message))
            false
        }

    }

    private fun runTransaction(sdk: ThreeDSSDK, api: String, dsId: String, threeDSServerTransID: UUID?) {
        if (!createTransaction(sdk, dsId)) return
        val aReq = mTransaction.getAuthenticationRequestParameters()
        // Zero-pads the timeout to at least two digits: 5 becomes "05", 30 stays "30" and 120
        // stays "120".
        aReq.sdkMaxTimeout = String.format("%02d", mTimeout)
        // Null when the caller supplied dsIdentifier directly, because no supported-versions
        // response gave a server transaction ID.
        aReq.threeDSServerTransID = threeDSServerTransID?.getValue()

        // toJson runs after this hook, so any changes the hook makes to aReq reach the request
        // body.
        mAuthCallbacks.authenticate.before.accept(aReq)
        val aReqData = aReq.toJson()

        val validAReqData: String? = if (aReqData.validateJsonMapWithCallback(mAuthCallbacks)) aReqData else null
        if (validAReqData != null) {
            val tdsRequest = ThreeDSRequest(validAReqData)
            mAuthCallbacks.httpConnection.before.accept(tdsRequest)
            val body = tdsRequest.encodedBody

            if (body != null) {
                networkService.challengeRequest(
                    host, tdsRequest.headers, api, mTimeout, body,
                    object : NetworkService.Continuation<NetworkService.Response>() {
                        override fun resumeWith(result: Result<NetworkService.Response>) {
                            if (result.isSuccess) {
                                result.getOrThrow().let {
                                    val data: String = it.data
                                    val dataMap = if (data.validateJsonMapWithCallback(mAuthCallbacks)) data else null
                                    if (dataMap != null) {
                                        val threeDSResponse = ThreeDSResponse(dataMap, it.headers.toMap())
                                        mAuthCallbacks.httpConnection.after.accept(threeDSResponse)
                                        val map = threeDSResponse.decodedBody
                                        val err: Error? = getError(map)
                                        if (err != null) {
                                            // The transaction is closed on an error response, and
                                            // the dialog is dismissed below.
                                            mTransaction.close()
                                            mErrorCallback.accept(err)
                                        } else {
                                            val aRes = AuthenticationResponse.fromMap(map)
                                            // analyzeARes decides whether the flow ends here or
                                            // goes on to a challenge.
                                            analyzeARes(aRes, api)
                                        }
                                    }
                                }
                                // Runs after every successful response, including invalid bodies
                                // and the challenge path. In the challenge path the challenge
                                // screens take over from the progress dialog.
                                dismissDialog()
                            }
                            // A failed request is reported through the error callback
                            result.exceptionOrNull()?.let {
                                dismissDialog()
                                mErrorCallback.accept(generateError(it.normalizedMessage))
                            }
                        }
                    })
            }
        } else {
            // The failure was already reported; the dialog and transaction are released.
            dismissDialog()
            // The transaction was created but no request was sent, so it is closed here.
            mTransaction.close()
        }
    }

    /**
     * The after hook gets the response before any branching. SUCCESS ends the flow without a
     * challenge. CHALLENGE_REQUIRED keeps mTransaction open for doChallenge. Any other status is
     * reported as a server-side error.
     */
    private fun analyzeARes(aRes: AuthenticationResponse, api: String) {
        mAuthCallbacks.authenticate.after.accept(aRes)
        if (aRes.hasTransStatus()) {
            when (aRes.transStatus) {
                TransactionStatus.SUCCESS -> {
                    mTransaction.close()
                    val response = WidgetOutcomeMessage()
                    response.transStatus = TransactionStatus.SUCCESS
                    mAuthCallbacks.challenge.completed.accept(response)
                }
                TransactionStatus.CHALLENGE_REQUIRED -> {
                    val challengeParameters = createChallengeParameters(aRes)
                    generateChallenge(challengeParameters, api)
                }
                else -> {
                    // With an ACS URL present the detail is the general flow error. Without one it
                    // is MISSING_ACS_URL.
                    val errorDetails = if (aRes.hasAcsURL()) StatusMsg.GENERAL_THREE_DS_FLOW_ERROR_MESSAGE else StatusMsg.MISSING_ACS_URL
                    val error = Error()
                    error.errorCode = ErrorCode.TRANSIENT_SYSTEM_FAILURE
                    // Unlike generateError, this error is attributed to the 3DS server with the
                    // A_RES message type, because the status came from the server's response.
                    error.errorComponent = ErrorComponent.THREEDS_SERVER
                    error.messageType = MsgType.A_RES
                    error.errorDescription = StatusMsg.THREE_DS_FAILURE.toString()
                    error.errorDetail = errorDetails.toString()
                    error.acsTransID = aRes.acsTransID
                    error.dsTransID = aRes.dsTransID
                    error.sdkTransID = aRes.sdkTransID
                    error.messageVersion = aRes.messageVersion
                    mTransaction.close()
                    mErrorCallback.accept(error)
                }
            }
        } else {
            // A response with no transStatus cannot be classified, so the transaction is closed
            // and A_RES_ERROR is reported.
            mTransaction.close()
            mErrorCallback.accept(generateError(StatusMsg.A_RES_ERROR))
        }
    }

    /**
     * Posts a final challenge result with transStatus NOT_AUTHENTICATED and no
     * challengeCompletionInd.
     */
    internal fun handleChallengeCancellation(challengeParameters: EMVChallengeParameters, api: String) {
        val tdsRequest = ThreeDSRequest("")
        NetworkService.prepareFinalCRes(tdsRequest, challengeParameters, MESSAGE_VERSION)
        val bodyMap = tdsRequest.bodyMap
        // Writes into the map that prepareFinalCRes has just filled, so the status is added after
        // the common fields.
        bodyMap["transStatus"] = TransactionStatus.NOT_AUTHENTICATED.toString()
        handleFinalCRes(tdsRequest, api)
    }

    internal fun handleChallengeCompletion(
        challengeParameters: EMVChallengeParameters,
        event: EMVCompletionEvent, api: String
    ) {
        val tdsRequest = ThreeDSRequest("")
        NetworkService.prepareFinalCRes(tdsRequest, challengeParameters, MESSAGE_VERSION)
        val bodyMap = tdsRequest.bodyMap
        // The status comes from the SDK's completion event, and challengeCompletionInd is set to
        // YES to mark a completed challenge.
        bodyMap["transStatus"] = event.transactionStatus
        bodyMap["challengeCompletionInd"] = BooleanYesNo.YES.toString()
        handleFinalCRes(tdsRequest, api)
    }

    /**
     * A response is reported either as an error or as a decoded WidgetOutcomeMessage. The
     * transaction is closed and the dialog dismissed after any response, valid or not. A null
     * encodedBody sends nothing and leaves the transaction open.
     */
    private fun handleFinalCRes(tdsRequest: ThreeDSRequest, api: String) {
        mAuthCallbacks.httpConnection.before.accept(tdsRequest)
        val body = tdsRequest.encodedBody
        if (body != null) {
            networkService.challengeComplete(
                host, tdsRequest.headers, api, mTimeout, body,
                object : NetworkService.Continuation<NetworkService.Response>() {
                    override fun resumeWith(result: Result<NetworkService.Response>) {
                        if (result.isSuccess) {
                            result.getOrThrow().let {
                                val data: String = it.data
                                val dataMap = if (data.validateJsonMapWithCallback(mAuthCallbacks)) data else null
                                if (dataMap != null) {
                                    val threeDSResponse = ThreeDSResponse(dataMap, it.headers.toMap())
                                    mAuthCallbacks.httpConnection.after.accept(threeDSResponse)
                                    val map = threeDSResponse.decodedBody
                                    val err: Error? = getError(map)
                                    if (err != null) {
                                        mErrorCallback.accept(err)
                                    } else {
                                        val outcome = WidgetOutcomeMessage.fromMap(map)
                                        mAuthCallbacks.challenge.completed.accept(outcome)
                                    }
                                }
                            }
                            mTransaction.close()
                            dismissDialog()
                        }
                        result.exceptionOrNull()?.let {
                            // A network failure here is not sent to mErrorCallback. It is reported
                            // as a completed challenge with NOT_AUTHENTICATED.
                            val errorResponse = WidgetOutcomeMessage()
                            errorResponse.transStatus = TransactionStatus.NOT_AUTHENTICATED
                            mAuthCallbacks.challenge.completed.accept(errorResponse)
                            mTransaction.close()
                            dismissDialog()
                        }
                    }
                })
        }
    }

    /**
     * Copies the ACS and server transaction identifiers, the ACS reference number and the signed
     * content into the parameters doChallenge needs.
     */
    private fun createChallengeParameters(aRes: AuthenticationResponse): EMVChallengeParameters {
        val challengeParameters = EMVChallengeParameters()
        challengeParameters.acsTransactionID = aRes.acsTransID.getValue()
        challengeParameters.acsRefNumber = aRes.acsReferenceNumber
        challengeParameters.threeDSServerTransactionID = aRes.threeDSServerTransID.getValue()
        challengeParameters.acsSignedContent = aRes.acsSignedContent
        return challengeParameters
    }

    private fun generateChallenge(challengeParameters: EMVChallengeParameters, api: String) {
        try {
            // The challenge timeout is mTimeout converted to Int. Timeout, runtime error and
            // protocol error close the transaction and report an error, while cancelled and
            // completed go on to post the final result, which closes the transaction later.
            mTransaction.doChallenge(
                activity,
                challengeParameters,
                object : EMVChallengeStatusReceiver {
                    override fun timedout() {
                        mTransaction.close()
                        mErrorCallback.accept(generateError(StatusMsg.CHALLENGE_TIMEOUT))
                    }

                    override fun runtimeError(event: EMVRuntimeErrorEvent) {
                        mTransaction.close()
                        val error = generateError(event.errorMessage)
                        // The SDK's own error code replaces the default TRANSIENT_SYSTEM_FAILURE.
                        error.errorCode = ErrorCode.fromObject(event.errorCode)
                        mErrorCallback.accept(error)
                    }

                    override fun protocolError(event: EMVProtocolErrorEvent) {
                        mTransaction.close()
                        val errorMessage = event.errorMessage
                        val error = generateError(errorMessage.errorDetails)
                        // The IDs from the protocol error event replace the defaults. The error
                        // code is replaced only when the message carries one, and otherwise stays
                        // TRANSIENT_SYSTEM_FAILURE.
                        error.sdkTransID = UUID(event.sdkTransactionID)
                        error.threeDSServerTransID = UUID(errorMessage.transactionID)
                        if (errorMessage.errorCode != null) {
                            error.errorCode = ErrorCode.fromString(errorMessage.errorCode)
                        }
                        error.errorDescription = errorMessage.errorDescription
                        mErrorCallback.accept(error)
                    }

                    override fun cancelled() {
                        handleChallengeCancellation(challengeParameters, api)
                    }

                    override fun completed(event: EMVCompletionEvent) {
                        handleChallengeCompletion(challengeParameters, event, api)
                    }
                },
                mTimeout.toInt()
            )
        } catch (e: EMVInvalidInputException) {
            // An invalid-input rejection from doChallenge is reported as SDK_PUBLIC_KEY_MISMATCH
            // rather than with the exception's message.
            mTransaction.close()
            mErrorCallback.accept(generateError(StatusMsg.SDK_PUBLIC_KEY_MISMATCH))
        }
    }

    /**
     * The null-safe call makes this a no-op when no progress dialog was created.
     */
    private fun dismissDialog() {
        mDialog?.dismiss()
    }

}

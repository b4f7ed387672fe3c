/*
 * Runs the authentication-request step of a 3-D Secure transaction. It builds request parameters
 * from an EMVTransaction, passes them through the caller's before-callbacks, serializes them and
 * posts them through the configured NetworkService. The response is then decoded and routed to a
 * success outcome, a challenge or an error callback. While the request is in flight, a progress
 * view is shown for at least a fixed minimum time, and three atomic flags track whether the view,
 * the timer and the request are still active. A result that arrives while the view is up is parked
 * in pendingResponse and delivered only after both the timer and the request have finished.
 */
package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity
import android.os.Handler
import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.Consent
import com.solvolia.nudetect.EMVAuthenticationRequestParameters
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.ErrorCode
import com.solvolia.nudetect.ErrorComponent
import com.solvolia.nudetect.MsgType
import com.solvolia.nudetect.TransactionStatus
import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.nudetect.exceptions.JsonDecodeException
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVChallengeParameters
import com.solvolia.threeds.core.EMVSDKRuntimeException
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSRequest
import com.solvolia.threeds.widget.ThreeDSResponse
import com.solvolia.threeds.widget.internal.NetworkService
import com.solvolia.threeds.widget.internal.authenticator.Authenticator.Companion.generateError
import com.solvolia.threeds.widget.internal.authenticator.Authenticator.Companion.getError
import com.solvolia.threeds.widget.internal.normalizedMessage
import com.solvolia.threeds.widget.internal.isValidJsonMap
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the per-request dialog state, so one controller should drive one authentication request at
 * a time; requestTransactionAnalysis resets pendingResponse for each new call.
 */
internal class AuthenticationRequestController(
    private val authConfigs: Authenticator.AuthenticationConfigs,
    val authCallback: ThreeDSCallbacks,
    private val activityRef: WeakReference<Activity>
) {

    /**
     * Set when the progress view is shown and later handed to ChallengeController, so the
     * challenge flow can dismiss the same view.
     */
    private var transactionDialog: Authenticator.TransactionDialog? = null

    // Dialog behavior
    private val dialogHandler by lazy { Handler() }
    /**
     * Created once and reused, so removeCallbacks in showAuthReqDialog can match the instance
     * posted by an earlier request.
     */
    private var dialogTimerRunnable: Runnable? = null
    /**
     * True from showing the progress view until dismissAuthReqDialog actually closes it.
     */
    private val dialogIsRunning = AtomicBoolean(false)
    /**
     * True while the minimum display time of the progress view has not yet elapsed.
     */
    private val dialogTimerRunning = AtomicBoolean(false)
    /**
     * True while the network call is outstanding; resumeWith clears it before anything else.
     */
    private val dialogAuthReqRunning = AtomicBoolean(false)
    /**
     * Holds a result until the progress view has closed; it is read only in dismissAuthReqDialog.
     */
    private var pendingResponse: PendingAuthResponse? = null

    // Result that arrived while the progress dialog was still showing
    private data class PendingAuthResponse(
        val response: NetworkService.Response?,
        val exception: Throwable?,
        val transaction: EMVTransaction,
    )

    companion object {
        /**
         * Minimum time in milliseconds that the progress view stays up, even if the response comes
         * back sooner.
         */
        private const val dialogTimerDefaultTime = 2000L
    }

    /**
     * If the request parameters cannot be built, the method returns before any callback, dialog or
     * network work happens.
     */
    fun requestTransactionAnalysis(
        transaction: EMVTransaction,
        threeDSServerTransID: UUID?,
        userConsent: Consent? = null,
    ) {

        val aReqParams =
            generateAuthenticationRequest(transaction, threeDSServerTransID, userConsent)
                ?: return

        // The before-callback gets the parameter object before toJson runs, so the JSON reflects
        // the object as it stands after this callback.
        authCallback.authenticate.before.accept(aReqParams)

        // Clears any result left from an earlier request, so it cannot be delivered for this one.
        pendingResponse = null

        // show progress dialog once we about to do the auth request
        activityRef.get()?.let {
            // With no live Activity no dialog is shown, dialogIsRunning stays false and the
            // response is handled as soon as it arrives.
            showAuthReqDialog(transaction)
        }
        dialogAuthReqRunning.set(true)

        val aReqJson = aReqParams.toJson()
        // Only a body that parses as a JSON map is sent; anything else reports a decode failure
        // and closes the progress view.
        val json = if (aReqJson?.isValidJsonMap() == true) {
            aReqJson
        } else {
            authCallback.transaction.error.accept(generateError(StatusMsg.JSON_DECODE_FAILURE))
            transactionDialog?.dismissDialog()
            return
        }

        val threeDSRequest = ThreeDSRequest(json)
        // The caller may adjust headers or body here; the request is sent only when an encoded
        // body is present afterwards.
        authCallback.httpConnection.before.accept(threeDSRequest)

        threeDSRequest.encodedBody?.let {
            sendAuthenticationRequest(
                authConfigs,
                threeDSRequest.headers,
                it,
                transaction
            )
        }
    }

    private fun sendAuthenticationRequest(
        authConfigs: Authenticator.AuthenticationConfigs,
        headers: Map<String, String>,
        aReqParams: String,
        transaction: EMVTransaction,
    ) {
        authConfigs.networkService.challengeRequest(
            authConfigs.hostName,
            headers,
            authConfigs.api,
            authConfigs.timeout,
            aReqParams,
            object : NetworkService.Continuation<NetworkService.Response>() {
                // Success and failure both follow the same rule: if the progress view is still up,
                // the result is parked and dismissal is attempted; otherwise it is handled at
                // once.
                override fun resumeWith(result: Result<NetworkService.Response>) {
                    dialogAuthReqRunning.set(false)
                    if (result.isSuccess) {
                        val response = result.getOrNull()
                        val pendingResponse =
                            PendingAuthResponse(response, null, transaction)
                        if (dialogIsRunning.get()) {
                            this@AuthenticationRequestController.pendingResponse = pendingResponse
                            dismissAuthReqDialog()
                        } else {
                            authReqResultHandle(pendingResponse)
                        }
                    }
                    result.exceptionOrNull()?.also {
                        val pendingResponse =
                            PendingAuthResponse(null, it, transaction)
                        if (dialogIsRunning.get()) {
                            this@AuthenticationRequestController.pendingResponse = pendingResponse
                            dismissAuthReqDialog()
                        } else {
                            authReqResultHandle(pendingResponse)
                        }
                    }
                }
            }
        )
    }


    /**
     * Delivers a result that was either received directly or released by dismissAuthReqDialog.
     */
    private fun authReqResultHandle(
        result: PendingAuthResponse
    ) {
        // Cleared first so a later dismissAuthReqDialog call cannot deliver the same result twice.
        pendingResponse = null
        result.response?.also { response ->
            val encodedBody =
                if (response.data.isValidJsonMap()) response.data else null
            decodeAuthReqBody(
                encodedBody,
                response,
                result,
            )

        }
        result.exception?.also { error ->
            transactionDialog?.dismissDialog()
            authCallback.transaction.error.accept(generateError(error.normalizedMessage))
        }
    }

    /**
     * An error object found inside the decoded body closes the transaction and reports that error.
     * Otherwise the body is parsed as an AuthenticationResponse, and a parse failure is reported
     * as a JSON decode failure.
     */
    private fun decodeAuthReqBody(
        authReqJson: String?,
        response: NetworkService.Response,
        result: PendingAuthResponse,
    ) {
        if (authReqJson != null) {
            val threeDSResponse =
                ThreeDSResponse(authReqJson, response.headers.toMap())
            authCallback.httpConnection.after.accept(threeDSResponse)
            val decodedJson = threeDSResponse.decodedBody
            val error = getError(decodedJson)
            if (error != null) {
                result.transaction.close()
                authCallback.transaction.error.accept(error)
            } else {
                try {
                    val aRes = AuthenticationResponse.fromMap(decodedJson)
                    analyzeAuthenticationResponse(aRes, result.transaction)
                } catch (e: JsonDecodeException) {
                    authCallback.transaction.error.accept(generateError(StatusMsg.JSON_DECODE_FAILURE))
                }
            }

        } else {
            authCallback.transaction.error.accept(generateError(StatusMsg.JSON_DECODE_FAILURE))
        }
    }


    /**
     * Picks the outcome from transStatus. SUCCESS closes the transaction and reports completion.
     * CHALLENGE_REQUIRED keeps the transaction open for ChallengeController. Any other status
     * closes it and reports an A_RES error.
     */
    private fun analyzeAuthenticationResponse(
        aRes: AuthenticationResponse,
        transaction: EMVTransaction,
    ) {
        authCallback.authenticate.after.accept(aRes)

        // A response without a transaction status cannot be routed, so it is treated as a
        // malformed ARes.
        if (!aRes.hasTransStatus()) {
            transaction.close()
            authCallback.transaction.error.accept(generateError(StatusMsg.A_RES_ERROR))
            return
        }

        val transStatus = aRes.transStatus
        when (transStatus) {
            TransactionStatus.SUCCESS -> {
                transaction.close()
                val widgetOutcome = WidgetOutcomeMessage()
                widgetOutcome.setTransStatus(TransactionStatus.SUCCESS)
                authCallback.challenge.completed.accept(widgetOutcome)
                transactionDialog?.dismissDialog()
            }

            TransactionStatus.CHALLENGE_REQUIRED -> {
                // The transaction is not closed here because the challenge flow continues with it
                // and with the still-open progress view.
                val challengeController = ChallengeController(
                    authConfigs,
                    authCallback,
                    activityRef,
                    transactionDialog,
                    transaction
                )
                challengeController.generateChallenge(createAuthResParameters(aRes))
            }

            else -> {
                // The error detail tells a missing ACS URL apart from other failing statuses.
                val errorDetail = if (aRes.hasAcsURL()) {
                    StatusMsg.GENERAL_THREE_DS_FLOW_ERROR_MESSAGE
                } else {
                    StatusMsg.MISSING_ACS_URL
                }

                val error = Error()
                error.setErrorCode(ErrorCode.TRANSIENT_SYSTEM_FAILURE)
                error.setErrorComponent(ErrorComponent.THREEDS_SERVER)
                error.setMessageType(MsgType.A_RES)
                error.setErrorDescription(StatusMsg.THREE_DS_FAILURE.toString())
                error.setErrorDetail(errorDetail.toString())
                error.setAcsTransID(aRes.acsTransID)
                error.setDsTransID(aRes.dsTransID)
                error.setSdkTransID(aRes.sdkTransID)
                error.setMessageVersion(aRes.messageVersion)
                transaction.close()
                authCallback.transaction.error.accept(error)
                transactionDialog?.dismissDialog()
            }
        }
    }

    /**
     * Returns null after reporting INVALID_AUTH_REQUEST_PARAMETERS when the transaction cannot
     * supply its parameters.
     */
    private fun generateAuthenticationRequest(
        transaction: EMVTransaction,
        threeDSServerTransID: UUID?,
        userConsent: Consent? = null,
    ): EMVAuthenticationRequestParameters? {
        return try {
            transaction.getAuthenticationRequestParameters().apply {
                // The timeout is padded to at least two digits, so 5 gives "05" while 30 stays
                // "30".
                sdkMaxTimeout = "%02d".format(authConfigs.timeout)
                threeDSServerTransID?.let { this.threeDSServerTransID = it.value }
                // The given consent's consentId, merchantId and deviceId are copied onto the
                // request's consent property.
                userConsent?.apply {
                    consent.consentId = consentId
                    consent.merchantId = merchantId
                    consent.deviceId = deviceId
                }
            }
        } catch (e: EMVSDKRuntimeException) {
            // Failed to initialize authentication request parameters
            val err = generateError(StatusMsg.INVALID_AUTH_REQUEST_PARAMETERS)
            authCallback.transaction.error.accept(err)
            null
        }
    }

    /**
     * Copies the ACS and server identifiers, the ACS reference number and the signed content from
     * the ARes into the parameters that start the challenge.
     */
    private fun createAuthResParameters(aRes: AuthenticationResponse): EMVChallengeParameters {
        return EMVChallengeParameters().apply {
            acsTransactionID = aRes.acsTransID.value
            acsRefNumber = aRes.acsReferenceNumber
            threeDSServerTransactionID = aRes.threeDSServerTransID.value
            acsSignedContent = aRes.acsSignedContent
        }
    }

    private fun showAuthReqDialog(transaction: EMVTransaction) {
        val activity = activityRef.get() ?: return
        val progressView =
            transaction.getProgressView(activity)
        transactionDialog = Authenticator.TransactionDialog(progressView)
        progressView.show()
        dialogIsRunning.set(true)

        // When the minimum time ends, the timer flag is cleared and dismissal is attempted; it
        // succeeds only if the request has also finished.
        dialogTimerRunnable = dialogTimerRunnable ?: Runnable {
            dialogTimerRunning.set(false)
            dismissAuthReqDialog()
        }

        dialogTimerRunning.set(true)
        // A post left by an earlier request is removed so it cannot end this dialog's time early.
        dialogHandler.removeCallbacks(dialogTimerRunnable!!)
        dialogHandler.postDelayed(
            dialogTimerRunnable!!,
            dialogTimerDefaultTime
        )
    }

    /**
     * Dismissal needs both the timer and the request to be done. For example, with a response at
     * 500 ms the result is parked, and the view closes and the result is delivered at 2000 ms.
     * With a response at 3000 ms, the 2000 ms call does nothing and the response's own call closes
     * the view.
     */
    private fun dismissAuthReqDialog() {
        if (!dialogTimerRunning.get() && !dialogAuthReqRunning.get()) {
            transactionDialog?.dismissDialog()
            dialogIsRunning.set(false)
        }
        // Also true when no dialog was shown, so a parked result is never left waiting on a view
        // that does not exist.
        if (!dialogIsRunning.get()) {
            pendingResponse?.also { authReqResultHandle(it) }
        }
    }
}

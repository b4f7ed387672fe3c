/*
 * Sends the supported versions request and turns its response into the start of an SDK
 * transaction. The request starts with an empty body, which passes through the caller's before
 * hook and is posted through NetworkService.init to the configured host and API. The response is
 * checked to be a JSON map, passes through the after hook, then is checked for a server error and
 * parsed. If a ds-identifier is present, the parsed response goes to supportedVersions.after and a
 * fresh TransactionController takes over. Failures after sending are reported through
 * transaction.error.
 */
package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity

import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.exceptions.JsonDecodeException
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSRequest
import com.solvolia.threeds.widget.ThreeDSResponse
import com.solvolia.threeds.widget.internal.NetworkService
import com.solvolia.threeds.widget.internal.authenticator.Authenticator.AuthenticationConfigs
import com.solvolia.threeds.widget.internal.normalizedMessage
import com.solvolia.threeds.widget.internal.isValidJsonMap

import java.lang.ref.WeakReference

/**
 * This controller class will oversee encoding the incoming supported versions request, making the
 * supported versions request and handling the response.
 */
class SupportedVersionsController(
    val authConfig: AuthenticationConfigs,
    val authCallback: ThreeDSCallbacks,
    val activityRef: WeakReference<Activity>,
) {
    /**
     * Make the supported versions request which will fetch the ds-identifier tied to the card being
     * used.
     *
     * Once that is fetched, proceed to the initialize transaction call
     *
     * Json decode failures and a missing ds-identifier within the supported versions response are
     * reported to the transaction error callback.
     */
    fun sendVersionsRequest() {

        val threeDSRequest = ThreeDSRequest("") // empty body
        // The hook may rewrite the body and headers, and the request is built from whatever it
        // leaves.
        authCallback.httpConnection.before.accept(threeDSRequest) // give the body a chance to adjust on the way out.
        // If the hook leaves no encoded body, no request is sent and no callback fires.
        val encodedBody = threeDSRequest.encodedBody ?: return

        authConfig
            .networkService
            .init(authConfig.hostName,
                  threeDSRequest.headers,
                  authConfig.api,
                  authConfig.timeout,
                  encodedBody,
                  object : NetworkService.Continuation<NetworkService.Response>() {

                // A Result is either success or failure, so only one of the two branches below
                // reports.
                override fun resumeWith(result: Result<NetworkService.Response>) {
                    result.onSuccess { response ->
                        response.data.takeIf { it.isValidJsonMap() }?.let { data ->
                            val threeDSResponse = ThreeDSResponse(data, response.headers.toMap())
                            // The after hook runs before decodedBody is read, so it can alter what
                            // gets parsed.
                            authCallback.httpConnection.after.accept(threeDSResponse)
                            val decodedData = threeDSResponse.decodedBody
                            // An error message in the payload stops processing here, before any
                            // parsing.
                            Authenticator.getError(decodedData)?.let {
                                authCallback.transaction.error.accept(it)
                                // Because let and onSuccess are inline, this returns from
                                // resumeWith itself.
                                return
                            }

                            try {
                                // fromMap can throw JsonDecodeException, which the catch below
                                // reports as JSON_DECODE_FAILURE.
                                val svRes = SupportedVersionsResponse.fromMap(decodedData)

                                if (svRes.hasDsIdentifier()) {
                                    authCallback.supportedVersions.after.accept(svRes)
                                    // The new controller reuses the same configs and activity
                                    // reference; runTransaction reports its own failures.
                                    val transController = TransactionController(authConfig, authCallback, activityRef)
                                    transController.runTransaction(svRes.dsIdentifier, svRes.threeDSServerTransID)
                                } else {
                                    authCallback
                                        .transaction
                                        .error
                                        .accept(Authenticator.generateError(StatusMsg.MISSING_DS_ID))
                                }
                            }
                            catch (ex: JsonDecodeException) {
                                authCallback
                                    .transaction
                                    .error
                                    .accept(Authenticator.generateError(StatusMsg.JSON_DECODE_FAILURE))
                            }

                        } ?: run {
                            // This is reached when the response data is not a valid JSON map.
                            authCallback
                                .transaction
                                .error
                                .accept(Authenticator.generateError(StatusMsg.JSON_DECODE_FAILURE))
                        }
                    }

                    result.exceptionOrNull()?.let {
                        // A transport failure is reported using the exception's normalized
                        // message.
                        authCallback
                            .transaction
                            .error
                            .accept(Authenticator.generateError(it.normalizedMessage))
                    }
                }
            })
    }
}

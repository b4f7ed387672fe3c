/*
 * Starts 3-D Secure authentication flows and builds error objects for them. authenticate() records
 * the timeout and fires the supported-versions "before" hook. If a directory server identifier is
 * supplied, it runs the transaction directly; otherwise it sends a supported-versions request.
 * startThreeDsAuthentication() runs a transaction-analysis request and routes its errors,
 * completion and HTTP hooks to a manual completion callback. That call reuses the timeout stored
 * by the last authenticate() call, or the default if authenticate() has not run.
 */
package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity
import android.app.AlertDialog
import com.solvolia.connectionfactory.INdsConnectionFactory
import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.ErrorCode
import com.solvolia.nudetect.ErrorComponent
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.MessageVersionType
import com.solvolia.nudetect.MsgType
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.nudetect.exceptions.JsonDecodeException
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.Configuration
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.internal.NetworkService
import java.lang.ref.WeakReference

class Authenticator (
    private val host: String,
    private val activity: WeakReference<Activity>,
    private val authCallbacks: ThreeDSCallbacks,
    httpFactory: INdsConnectionFactory) {
    /**
     * Overwritten by authenticate() and read later by startThreeDsAuthentication(), so call order
     * decides which timeout a manual authentication uses.
     */
    private var timeout : Long = Configuration.DEFAULT_TIMEOUT
    private val networkService: NetworkService =
        NetworkService(httpFactory)

    class TransactionDialog(private val dialog: AlertDialog?) {
        // Does nothing when no dialog was supplied.
        fun dismissDialog () {
            dialog?.dismiss()
        }
    }

    /**
     * Settings bundle handed to each controller so they all share one network service, SDK, host,
     * API and timeout.
     */
    data class AuthenticationConfigs(
        val networkService: NetworkService,
        val sdk: ThreeDSSDK,
        val hostName: String,
        val api: String,
        val timeout: Long = Configuration.DEFAULT_TIMEOUT
    )

    companion object {
        internal val MESSAGE_VERSION = MessageVersionType.V2_1_0.toString()
        internal fun generateError(statusMsg: StatusMsg,
                                   aRes: AuthenticationResponse? = null): Error {
            return generateError(statusMsg.toString(), aRes)
        }
        /**
         * Code, component, message type and description are fixed. Only the detail and the
         * transaction IDs vary, and the IDs stay null when aRes is absent.
         */
        internal fun generateError(detail: String?,
                           aRes: AuthenticationResponse? = null): Error {
            return Error().apply {
                setErrorCode(ErrorCode.TRANSIENT_SYSTEM_FAILURE)
                setErrorComponent(ErrorComponent.THREEDS_SDK)
                setMessageType(MsgType.ERRO)
                setErrorDescription(StatusMsg.WIDGET_ERROR.toString())
                setErrorDetail(detail)
                setAcsTransID(aRes?.getAcsTransID())
                setDsTransID(aRes?.getDsTransID())
                setSdkTransID(aRes?.getSdkTransID())
                setMessageVersion(aRes?.getMessageVersion())
            }
        }
        /**
         * Returns null both when decoding throws JsonDecodeException and when the decoded error
         * has an empty description and an empty detail, so callers cannot tell these cases apart.
         */
        fun getError(data: Map<String, Any>?): Error? {
            try {
                val err = Error.fromMap(data)
                return if (!err.getErrorDescription().isNullOrEmpty() ||
                    !err.getErrorDetail().isNullOrEmpty()) {
                    err
                } else {
                    null
                }
            } catch (e: JsonDecodeException) {
                // map is not an error message
                return null
            }
        }
    }

    fun authenticate(sdk: ThreeDSSDK, api: String, dsIdentifier: String?, timeout: Long) {
        this.timeout = timeout
        // The "before" hook fires before either branch, even when no request will be sent.
        authCallbacks.supportedVersions.before.accept(null)
        val authConfig = AuthenticationConfigs(networkService, sdk, host, api, timeout)
        // A known identifier skips the versions request. A response holding only that identifier
        // is passed to the "after" hook, so listeners see the same before/after pair.
        if (dsIdentifier != null) {
            val svRes = SupportedVersionsResponse().apply {
                setDsIdentifier(dsIdentifier)
            }
            authCallbacks.supportedVersions.after.accept(svRes)
            TransactionController(authConfig, authCallbacks, activity)
                .runTransaction(dsIdentifier, null)
        } else {
            val svController = SupportedVersionsController(authConfig, authCallbacks, activity)
            svController.sendVersionsRequest()
        }
    }

    fun startThreeDsAuthentication (activityRef: Activity,
                                    sdk: ThreeDSSDK, api: String,
                                    transaction: EMVTransaction,
                                    threeDSServerTransID: UUID?,
                                    authCallback: ThreeDSCallbacks.ManualResponseCompletion<WidgetOutcomeMessage>) {
        val authConfig = AuthenticationConfigs(networkService, sdk, host, api, timeout)
        // A fresh callbacks object means only the transaction error, challenge completion and HTTP
        // hooks reach the caller. Every other hook keeps its ThreeDSCallbacks default.
        val callback = ThreeDSCallbacks()
        callback.transaction.error = IConsumer { authCallback.onError(it) }
        callback.challenge.completed = IConsumer { authCallback.onComplete(it) }
        callback.httpConnection.before = authCallback.httpConnection.before
        callback.httpConnection.after = authCallback.httpConnection.after
        val authReqController =
            AuthenticationRequestController(authConfig, callback, WeakReference(activityRef))
        authReqController.requestTransactionAnalysis(transaction, threeDSServerTransID)
    }
}

/*
 * Runs a manual 3DS flow one step at a time, keeping at most one EMV transaction open. The
 * constructor splits the endpoint into an origin and a path. createThreeDsTransaction must succeed
 * first: it closes any previous transaction, then stores the new transaction and the server
 * transaction ID. getAuthReqParams, buildAuthProgressDialog and doManualChallenge all read that
 * stored transaction, so they return null or do nothing until it exists. The timeout feeds both
 * the network configs and the sdkMaxTimeout request field.
 */
package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity
import android.app.ProgressDialog

import com.solvolia.connectionfactory.INdsConnectionFactory
import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.EMVAuthenticationRequestParameters
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVChallengeParameters
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.Configuration
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSCallbacks.Completion
import com.solvolia.threeds.widget.ThreeDSCallbacks.ResponseCompletion
import com.solvolia.threeds.widget.ThreeDSChallengeResponse
import com.solvolia.threeds.widget.internal.NetworkService
import com.solvolia.threeds.widget.internal.UrlParser
import com.solvolia.threeds.widget.internal.authenticator.Authenticator.AuthenticationConfigs

import java.lang.ref.WeakReference

/**
 * Helper to reuse in the various steps of the manual flow
 */
class ManualFlowCoordinator(private val activity: WeakReference<Activity>, private val authCallbacks: ThreeDSCallbacks, endpoint: String, httpFactory: INdsConnectionFactory) {
    /**
     * This is a var so the secondary constructor can replace the default after the primary
     * constructor has run.
     */
    private var timeout: Long = Configuration.DEFAULT_TIMEOUT
    private val networkService: NetworkService = NetworkService(httpFactory)
    /**
     * This is null when UrlParser finds no origin in the endpoint, and then every flow step
     * reports INVALID_ENDPOINT.
     */
    private var host: String? = null
    /**
     * This has no initializer; the init block below is what assigns it.
     */
    private val pathname: String?
    fun createThreeDsTransaction(
        dsId: String,
        threeDSServerTransID: String,
        sdk: ThreeDSSDK,
        completion: Completion,
    ) {
        // Clearing happens before the endpoint checks, so even a call that fails here closes and
        // drops the previous transaction.
        clearManualFlowCoordinator()
        if (host == null) {
            completion.onError(Authenticator.generateError(StatusMsg.INVALID_ENDPOINT))
            return
        }
        // host is a mutable property, so Kotlin cannot smart-cast it after the null check; the !!
        // restates that check.
        val validHost = host!!
        if (pathname == null) {
            completion.onError(Authenticator.generateError(StatusMsg.INVALID_ENDPOINT))
            return
        }
        val validPath = pathname!!
        val authConfig = AuthenticationConfigs(networkService, sdk, validHost, validPath, timeout)
        val transactionController = TransactionController(authConfig, authCallbacks, activity)
        // createEmvTransaction calls back synchronously, so the state below is set before this
        // method returns.
        transactionController.createEmvTransaction(sdk, dsId, object : ResponseCompletion<EMVTransaction> {
            override fun onComplete(response: EMVTransaction) {
                // This is stored only on success; on error both fields stay null from the clear
                // above.
                currentTransaction = response
                this@ManualFlowCoordinator.threeDSServerTransID = threeDSServerTransID
                completion.onComplete()
            }

            override fun onError(e: com.solvolia.nudetect.Error?) {
                completion.onError(e)
            }
        })
    }

    // server transaction ID that is added to the authentication request parameters.
    private var threeDSServerTransID: String? = null
    // transaction created for the current manual flow.
    private var currentTransaction: EMVTransaction? = null

    fun doManualChallenge(activity: WeakReference<Activity>,
                          sdk: ThreeDSSDK,
                          aRes: AuthenticationResponse,
                          challengeCallback: ResponseCompletion<ThreeDSChallengeResponse>) {
        if (host == null || pathname == null) {
            challengeCallback.onError(Authenticator.generateError(StatusMsg.INVALID_ENDPOINT))
            return
        }
        // Without a stored transaction, this returns without invoking challengeCallback.
        val currentValidTransaction = currentTransaction ?: return
        val validHost = host!!
        val authConfig = AuthenticationConfigs(networkService, sdk, validHost, pathname, timeout)
        val manualChallengeController = ChallengeController(authConfig, authCallbacks, activity, null, currentValidTransaction)
        // The ARes fields are mapped into EMVChallengeParameters before the challenge is
        // generated.
        manualChallengeController.generateChallenge(createAuthResParameters(aRes), challengeCallback)
    }

    fun buildAuthProgressDialog(activity: Activity): ProgressDialog? {
        // This is null until createThreeDsTransaction has succeeded.
        return currentTransaction?.getProgressView(activity)
    }

    fun getAuthReqParams(): EMVAuthenticationRequestParameters? {
        val authReqParams = currentTransaction?.getAuthenticationRequestParameters()
        // This mutates the parameters object returned by the transaction; the whole chain yields
        // null when no transaction exists.
        authReqParams?.threeDSServerTransID = threeDSServerTransID
        // The timeout is sent as decimal text, for example 10 becomes "10".
        authReqParams?.sdkMaxTimeout = timeout.toString()
        return authReqParams
    }

    init {
        val parser = UrlParser(endpoint)
        host = parser.origin
        pathname = parser.pathname
    }

    /**
     * This delegates to the primary constructor, so init has already parsed the endpoint before
     * the timeout is overwritten.
     */
    constructor(activity: WeakReference<Activity>, authCallbacks: ThreeDSCallbacks, endpoint: String,
                timeout: Long, httpFactory: INdsConnectionFactory) : this(activity, authCallbacks, endpoint, httpFactory) {
        this.timeout = timeout
    }

    private fun clearManualFlowCoordinator() {
        // The old transaction is closed before its reference is dropped.
        if (currentTransaction != null) {
            currentTransaction!!.close()
        }
        currentTransaction = null
        threeDSServerTransID = null
    }

    private fun createAuthResParameters(aRes: AuthenticationResponse): EMVChallengeParameters {
        val parameters = EMVChallengeParameters()
        // The transaction IDs arrive wrapped and are unwrapped through .value; the other two
        // fields are copied as they are.
        parameters.acsTransactionID = aRes.acsTransID.value
        parameters.acsRefNumber = aRes.acsReferenceNumber
        parameters.threeDSServerTransactionID = aRes.threeDSServerTransID.value
        parameters.acsSignedContent = aRes.acsSignedContent
        return parameters
    }
}

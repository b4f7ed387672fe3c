package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity

import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVInvalidInputException
import com.solvolia.threeds.core.EMVSDKNotInitializedException
import com.solvolia.threeds.core.EMVSDKRuntimeException
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSCallbacks.ResponseCompletion
import com.solvolia.threeds.widget.internal.authenticator.Authenticator.AuthenticationConfigs

import java.lang.ref.WeakReference

/**
 * This controller class will construct the SDK Transaction prior to requesting an Authentication
 * request
 */
class TransactionController(
    private val authConfigs: AuthenticationConfigs,
    private val authCallback: ThreeDSCallbacks,
    private val activityRef: WeakReference<Activity>,
) {
    /**
     * Set only by createTransaction; it stays null when creation throws.
     */
    private var transaction: EMVTransaction? = null

    /**
     * Using the EMVTransaction, request an Authentication request to send
     *
     * @param dsId ds-identifier that is used to find and construct the ThreeDSTransaction
     * @param threeDSServerTransID The threeDSServerTransId obtained from the VERSIONING response
     */
    fun runTransaction(dsId: String, threeDSServerTransID: UUID?) {

        // Each failure path in createTransaction has already reported its error, so a false result
        // just stops the flow here.
        val isTransSuccess = createTransaction(authConfigs.sdk, dsId)
        if (isTransSuccess && transaction != null) {
            val bridge = TransactionSuccessBridge(authConfigs,
                                                  authCallback,
                                                  activityRef)
            bridge.continueTransaction(transaction!!, threeDSServerTransID)
        }
    }

    /**
     * Construct the ThreeDSTransaction to continue the purchase on.
     *
     * @param dsId ds-identifier that is used to find and construct the ThreeDSTransaction
     * @return whether transaction initialization was a success or failure
     */
    private fun createTransaction(sdk: ThreeDSSDK, dsId: String): Boolean {
        return try {
            // Failures of any of the three caught SDK exception types are reported to the
            // transaction error callback and turned into false; other exceptions propagate.
            transaction = sdk.threeDS2Service().createTransaction(dsId, Authenticator.MESSAGE_VERSION)
            true
        } catch (ex: EMVSDKNotInitializedException) {
            // The not-initialized case uses a fixed status message, while the other two pass the
            // exception's own message.
            authCallback.transaction.error
                .accept(Authenticator.generateError(StatusMsg.CREATE_TRANSACTION_FAILURE))
            false
        } catch (ex: EMVInvalidInputException) {
            authCallback.transaction.error
                .accept(Authenticator.generateError(ex.message))
            false
        } catch (ex: EMVSDKRuntimeException) {
            authCallback.transaction.error
                .accept(Authenticator.generateError(ex.message))
            false
        }
    }

    /**
     * Unlike createTransaction, the result is handed to the caller's completion and nothing is
     * stored on this controller.
     */
    fun createEmvTransaction(sdk: ThreeDSSDK, dsId: String, transCallback: ResponseCompletion<EMVTransaction>) {
        try {
            // Exactly one of onComplete or onError is called for the three caught exception types.
            val trans = sdk.threeDS2Service().createTransaction(dsId, Authenticator.MESSAGE_VERSION)
            transCallback.onComplete(trans)
        } catch (ex: EMVSDKNotInitializedException) {
            transCallback.onError(Authenticator.generateError(StatusMsg.CREATE_TRANSACTION_FAILURE))
        } catch (ex: EMVInvalidInputException) {
            transCallback.onError(Authenticator.generateError(ex.message))
        } catch (ex: EMVSDKRuntimeException) {
            transCallback.onError(Authenticator.generateError(ex.message))
        }
    }
}

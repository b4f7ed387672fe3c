/*
 * Hands a validated EMV transaction to a new AuthenticationRequestController built from the stored
 * configs, callbacks and activity reference, which then runs transaction analysis.
 */
package com.solvolia.threeds.widget.internal.authenticator

import android.app.Activity
import com.solvolia.nudetect.UUID
import com.solvolia.threeds.core.EMVTransaction
import com.solvolia.threeds.widget.ThreeDSCallbacks
import java.lang.ref.WeakReference

/**
 * The activity is held through a WeakReference, so this bridge does not keep it from being
 * collected.
 */
internal class TransactionSuccessBridge(
    private val authConfigs: Authenticator.AuthenticationConfigs,
    private val authCallback: ThreeDSCallbacks,
    private val activityRef: WeakReference<Activity>
) {

    /**
     * Builds a new controller on every call, and passes a null server transaction ID through
     * unchanged.
     */
    internal fun continueTransaction(validTrans: EMVTransaction, threeDSServerTransID: UUID?) {
        // Creating the Authentication request controller which will handle the AReq
        val authReqController = AuthenticationRequestController(authConfigs, authCallback, activityRef)
        //Requesting the Transaction analysis
        authReqController.requestTransactionAnalysis(validTrans, threeDSServerTransID)
    }
}

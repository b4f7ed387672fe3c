package com.solvolia.threeds.core

import android.app.Activity
import android.app.ProgressDialog
import com.solvolia.nudetect.EMVAuthenticationRequestParameters
import com.solvolia.nudetect.EMVChallengeStatusReceiver

/**
 * EMV 3DS SDK Transaction.
 */
interface EMVTransaction {

    /**
     * Get authentication request parameters.
     * @return the authentication request parameters
     */
    @Throws(EMVSDKRuntimeException::class)
    fun getAuthenticationRequestParameters(): EMVAuthenticationRequestParameters

    /**
     * Get the challenge progress view.
     * @return the progress view
     */
    @Throws(EMVInvalidInputException::class)
    fun getProgressView(activity: Activity): ProgressDialog

    /**
     * Perform the challenge.
     */
    @Throws(EMVInvalidInputException::class)
    fun doChallenge(
        activity: Activity,
        challengeParams: EMVChallengeParameters,
        callback: EMVChallengeStatusReceiver,
        timeout: Int
    )

    /**
     * Close the transaction.
     */
    fun close()
}

/*
 * Runs 3-D Secure authentication on one SDK instance shared by the whole process, in either an
 * automatic or a manual mode. In automatic mode, start checks the endpoint and the activity,
 * initializes the SDK if needed, and hands off to an Authenticator. In manual mode, initThreeDsSdk
 * must run first: it stores a ManualFlowCoordinator and initializes the SDK, and the later
 * transaction, challenge, parameter and progress-dialog calls all go through that coordinator.
 * Failures are reported through callbacks rather than thrown; only cleanup throws.
 */
package com.solvolia.threeds.widget

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context

import androidx.annotation.VisibleForTesting

import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.EMVAuthenticationRequestParameters
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVConfigParameters
import com.solvolia.threeds.core.EMVSDKNotInitializedException
import com.solvolia.threeds.core.ThreeDSInitializationCallback
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.internal.normalizedMessage
import com.solvolia.threeds.widget.internal.UrlParser
import com.solvolia.threeds.widget.internal.authenticator.Authenticator
import com.solvolia.threeds.widget.internal.authenticator.ManualFlowCoordinator

import java.lang.ref.WeakReference

/**
 * Android 3DS Widget lets you add 3-D Secure authentication to your checkout process.
 * It is initialized using `Configuration` and then you can call `start` to initiate authentication
 * process.
 */
class ThreeDSWidget(private val config: Configuration) {

    /**
     * Reports at most one failure through the transaction error callback: an invalid endpoint is
     * checked first, then a missing activity.
     */
    fun start() {
        val urlParser = UrlParser(config.endpoint)
        val origin = urlParser.origin
        val pathname = urlParser.pathname
        val cbs = getNormalizedCallbacks()
        val failure = cbs.transaction.error

        // The origin and pathname are nullable even when the address is valid, so all three checks
        // are needed before they can be used as non-null values.
        if (!urlParser.isValidAddress || origin == null || pathname == null) {
            failure.accept(
                Authenticator.generateError(StatusMsg.INVALID_ENDPOINT)
            )
        } else {
            val activity = config.placeHolder.get()

            if (activity == null) {
                failure.accept(
                    Authenticator.generateError(StatusMsg.ACTIVITY_NOT_FOUND)
                )
            } else {
                initSdkAndStartAuth(
                    activity.applicationContext,
                    origin,
                    pathname
                )
            }
        }
    }

    /**
     * A new builder is configured on every call, but getInstance uses it only when no shared SDK
     * exists yet.
     */
    private fun initSdkAndStartAuth(
        appContext: Context,
        location: String,
        pathName: String
    ) {
        val sdkBuilder = configureThreeDsBuilder()
        val currentSdk = getInstance(appContext.applicationContext, sdkBuilder)
        val cbs = getNormalizedCallbacks()
        val failure = cbs.transaction.error
        // On success, the initSdk callback is notified before authentication starts. On failure,
        // the same error object goes to both the initSdk callback and the transaction error
        // callback.
        val sdkCallback = object : ThreeDSInitializationCallback {
            override fun success() {
                cbs.initSdk.initialized.onComplete()
                val authenticator = Authenticator(
                    location,
                    config.placeHolder,
                    cbs,
                    config.httpFactory
                )
                authenticator.authenticate(
                    currentSdk,
                    pathName,
                    config.dsIdentifier,
                    config.timeout
                )
            }

            override fun error(e: Exception?) {
                // Uses the exception's normalized message when there is one; a null exception, or
                // a null message, falls back to the generic initialization-failure status.
                val errorMsg = e?.normalizedMessage ?: StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE.toString()
                val error = Authenticator.generateError(errorMsg)
                cbs.initSdk.initialized.onError(error)
                failure.accept(error)
            }
        }

        // An SDK that is already initialized is not initialized again: success runs synchronously
        // on the caller's thread.
        if (currentSdk.isServiceInitialized) sdkCallback.success() else
            currentSdk.initialize(sdkCallback)
    }

    /**
     * Checks the activity before the endpoint, so a missing activity is reported even when the
     * endpoint is also invalid; each path calls initCallback exactly once.
     */
    fun initThreeDsSdk(initCallback: ThreeDSCallbacks.ManualCompletion) {
        val activity = config.placeHolder.get()

        if(activity == null){
            initCallback.onError(
                Authenticator.generateError(StatusMsg.ACTIVITY_NOT_FOUND)
            )
        } else {
            // The endpoint is checked first, so an invalid one gets onError alone.
            val urlParser = UrlParser(config.endpoint)
            val origin = urlParser.origin
            val pathname = urlParser.pathname

            if (!urlParser.isValidAddress || origin == null || pathname == null) {
                initCallback.onError(
                    Authenticator.generateError(StatusMsg.INVALID_ENDPOINT)
                )
            } else {
                val cbs = getNormalizedCallbacks()
                // The coordinator is replaced on each valid call and stored before SDK
                // initialization finishes, so later manual calls also check isServiceInitialized.
                manualFlowCoordinator = ManualFlowCoordinator(config.placeHolder, cbs, config.endpoint, config.timeout, config.httpFactory)
                manualInitSdk(activity, initCallback)
            }
        }
    }

    /**
     * Every failure here, including a missing activity, is reported as
     * THREE_DSSDK_INITIALIZATION_FAILURE.
     */
    fun createThreeDsTransaction(svResponse: SupportedVersionsResponse, transactionCompletion: ThreeDSCallbacks.Completion) {
        if(manualFlowCoordinator == null) {
            transactionCompletion.onError(
                Authenticator.generateError(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE)
            )
        } else {
            val sdkBuilder = configureThreeDsBuilder()
            val activity = config.placeHolder.get()

            if (activity == null) {
                transactionCompletion.onError(
                    Authenticator.generateError(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE)
                )
            } else {
                // The activity is passed, but a new SDK would still be built with its application
                // context, because initSDKInstance calls applicationContext.
                val currentSdk = getInstance(activity, sdkBuilder)
                if (currentSdk.isServiceInitialized) {
                    val dsIdentifier = svResponse.getDsIdentifier()
                    val transactionId = svResponse.getThreeDSServerTransID().getUUID()
                    this.manualFlowCoordinator!!.createThreeDsTransaction(dsIdentifier, transactionId, currentSdk, transactionCompletion)
                } else {
                    transactionCompletion.onError(
                        Authenticator.generateError(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE)
                    )
                }
            }
        }
    }

    fun performThreeDSChallenge(activity: Activity, aRes: AuthenticationResponse, challengeCallback: ThreeDSCallbacks.ResponseCompletion<ThreeDSChallengeResponse>) {
        // Without a prior successful initThreeDsSdk, the challenge reports an initialization failure.
        if (this.manualFlowCoordinator != null) {
            val sdkBuilder = configureThreeDsBuilder()
            // If the activity has no application, the method returns without invoking
            // challengeCallback at all.
            val application = activity.application ?: return
            val currentSdk = getInstance(application, sdkBuilder)
            if (currentSdk.isServiceInitialized) {
                // The activity is wrapped in a new WeakReference, so the coordinator does not keep
                // the challenge activity alive.
                this.manualFlowCoordinator!!.doManualChallenge(WeakReference(activity), currentSdk, aRes, challengeCallback)
            } else {
                challengeCallback.onError(
                    Authenticator.generateError(
                        StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE
                    )
                )
            }
        } else {
            challengeCallback.onError(
                Authenticator.generateError(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE)
            )
        }
    }

    /**
     * Returns null until initThreeDsSdk has created a coordinator.
     */
    fun getAuthenticationRequestParams(): EMVAuthenticationRequestParameters? {
        return manualFlowCoordinator?.getAuthReqParams()
    }

    fun buildAuthProgressFragment(activity: Activity): ProgressDialog? {
        return manualFlowCoordinator?.buildAuthProgressDialog(activity)
    }

    private var manualFlowCoordinator: ManualFlowCoordinator? = null

    /**
     * Unlike initSdkAndStartAuth, this notifies only initCompletion and starts no authentication.
     */
    private fun manualInitSdk(appContext: Context, initCompletion: ThreeDSCallbacks.ManualCompletion) {
        val sdkBuilder = configureThreeDsBuilder()
        val currentSdk = getInstance(appContext.applicationContext, sdkBuilder)
        val sdkCallback = object : ThreeDSInitializationCallback {
            override fun success() {
                initCompletion.onComplete()
            }

            override fun error(e: Exception?) {
                val errorMsg = e?.normalizedMessage ?: StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE.toString()
                initCompletion.onError(Authenticator.generateError(errorMsg))
            }
        }
        // An SDK that is already initialized completes at once, with no initialize call.
        if (currentSdk.isServiceInitialized) initCompletion.onComplete() else
            currentSdk.initialize(sdkCallback)
    }

    /**
     * Builds a fresh builder from the configuration each time it is called. When config.config is
     * set but has no directory server with a valid key, an empty EMVConfigParameters is still
     * attached.
     */
    private fun configureThreeDsBuilder(): ThreeDSSDK.Builder {
        val sdkBuilder = ThreeDSSDK.Builder()

        if (config.config != null) {
            val configParameters = EMVConfigParameters()

            // Only directory servers with a valid key are registered
            config.config?.directoryServers?.forEach {
                if (it.isDsKeyValid())
                configParameters.addDirectoryServer(it)
            }

            sdkBuilder.setConfigParameters(configParameters)
        }

        config.uiCustomization?.let { sdkBuilder.setUiCustomization(it) }

        return sdkBuilder
    }

    /**
     * @return The configured callbacks; default callbacks are created and stored in the configuration if none were set.
     */
    private fun getNormalizedCallbacks(): ThreeDSCallbacks {
        // Storing the default callbacks in the configuration means every later call shares the
        // same callback object.
        return config.callbacks ?: ThreeDSCallbacks().also { config.callbacks = it }
    }

    companion object {
        const val TAG = "Android 3DS Widget"
        /**
         * Volatile, so the unlocked first read in getInstance sees an instance fully published by
         * another thread.
         */
        @Volatile
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        internal var sdkInstance: ThreeDSSDK? = null

        @Throws(EMVSDKNotInitializedException::class)
        fun cleanup(applicationContext: Context){
            // Throws if no SDK was ever built. sdkInstance is not cleared, so later calls still
            // get the same SDK object.
            val service = sdkInstance?.threeDS2Service() ?: throw EMVSDKNotInitializedException()
            service.cleanup(applicationContext)
        }

        private fun getInstance(
            appContext: Context,
            builder: ThreeDSSDK.Builder
        ) : ThreeDSSDK {

            // Double-checked locking: the second check inside synchronized makes sure only one SDK
            // is ever built. Once it is set, the builders passed by later calls, and their
            // configuration, are ignored.
            return sdkInstance ?: synchronized(this) {
                sdkInstance ?: initSDKInstance(appContext, builder).also { sdkInstance = it }
            }
        }

        private fun initSDKInstance(
            appContext: Context,
            builder: ThreeDSSDK.Builder
        ): ThreeDSSDK {
            return builder.build(appContext.applicationContext)
        }

    }

}

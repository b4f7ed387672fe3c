/*
 * Wraps NdsThreeDSSDK behind a facade that apps create through Builder. Builder only stores
 * optional config, locale and UI settings. build creates the facade, whose constructor fills in
 * defaults and makes the NdsThreeDSSDK at once. Callers then run initialize and, once it reports
 * success, call threeDS2Service, which throws until the service is initialized.
 */
package com.solvolia.threeds.core

import android.content.Context
import com.ndsthreeds.android.sdk.NdsThreeDSSDK
import com.ndsthreeds.android.sdk.NdsThreeDSServiceInitializationCallback
import org.emvco.threeds.core.ConfigParameters
import org.emvco.threeds.core.exceptions.SDKRuntimeException
import org.emvco.threeds.core.ui.UiCustomization
import java.util.Locale

/**
 * The SDK Facade, which must be the first entry point for interfacing with the embedded 3DS SDK.
 */
class ThreeDSSDK private constructor(
    appContext: Context,
    configParameters: EMVConfigParameters?,
    locale: String?,
    uiCustomization: EMVUiCustomization?,

    ) {
    /**
     * Missing values fall back to empty ConfigParameters, the English language code "en" and a
     * default UiCustomization; only the application context is kept, not the context passed in.
     */
    private val ndsThreeDSSDK: NdsThreeDSSDK =
        NdsThreeDSSDK(
            appContext.applicationContext,
            configParameters?.configParams ?: ConfigParameters(),
            locale ?: Locale.ENGLISH.language,
            uiCustomization?.uiCustomization ?: UiCustomization()
        )

    val isServiceInitialized: Boolean
        get() = ndsThreeDSSDK.isServiceInitialized

    /**
     * Success and failure reported by NdsThreeDSSDK are relayed to the caller's callback. Only an
     * SDKRuntimeException thrown during the call itself is rethrown, as EMVSDKRuntimeException
     * with the same message, error code and cause.
     */
    fun initialize(initCallback: ThreeDSInitializationCallback) {
        try {
            ndsThreeDSSDK.initialize(object : NdsThreeDSServiceInitializationCallback {
                override fun onSuccess() {
                    initCallback.success()
                }

                override fun onError(exception: Exception?) {
                    initCallback.error(exception)
                }

            })
        } catch (e: SDKRuntimeException) {
            throw EMVSDKRuntimeException(e.message, e.errorCode, e.cause)
        }
    }

    fun threeDS2Service(): EMVThreeDS2Service {
        if (!ndsThreeDSSDK.isServiceInitialized) {
            throw EMVSDKNotInitializedException()
        }
        // A new wrapper is made on each call around the service NdsThreeDSSDK returns.
        return EMVThreeDS2ServiceImpl(ndsThreeDSSDK.threeDSService)
    }

    /**
     * Getters return null for any value not set; every build makes a separate facade with its own
     * NdsThreeDSSDK.
     */
    class Builder {
        private var configParameters: EMVConfigParameters? = null

        private var locale: String? = null

        private var uiCustomization: EMVUiCustomization? = null

        fun getConfigParameters(): EMVConfigParameters? {
            return configParameters
        }

        fun getLocale(): String? {
            return locale
        }

        fun getUiCustomization(): EMVUiCustomization? {
            return uiCustomization
        }

        fun setConfigParameters(configParameters: EMVConfigParameters): Builder {
            this.configParameters = configParameters
            return this
        }

        fun setLocale(locale: String): Builder {
            this.locale = locale
            return this
        }

        fun setUiCustomization(uiCustomization: EMVUiCustomization): Builder {
            this.uiCustomization = uiCustomization
            return this
        }

        fun build(appContext: Context): ThreeDSSDK {
            return ThreeDSSDK(appContext, configParameters, locale, uiCustomization)
        }
    }
}

package com.solvolia.threeds.widget

import android.app.Activity
import com.solvolia.connectionfactory.HttpURLConnectionFactory
import com.solvolia.connectionfactory.INdsConnectionFactory
import com.solvolia.threeds.core.EMVUiCustomization
import java.lang.ref.WeakReference

/**
 * The configuration POJO for the 3DS SDK Widget
 * @property endpoint The API endpoint URL
 * @property callbacks The [ThreeDSCallbacks] used to define callbacks covering the steps of the 3DS transaction
 *                     flow. See [ThreeDSCallbacks] for details.
 * @property dsIdentifier The Directory Server identifier
 * @property config The DS configuration
 * @property placeHolder The placeholder that holds the current activity object
 * @property timeout The HTTP timeout for the requests done on the user's behalf by the SDK Widget. The value is in
 *                   seconds.
 * @property uiCustomization The EMVUiCustomization object, which controlls UI customizations.
 * @property httpFactory HttpURLConnectionFactory is default one, unless specified otherwise.
 */
class Configuration(val endpoint: String,
                    val placeHolder: WeakReference<Activity>,
                    var callbacks: ThreeDSCallbacks? = null,
                    var dsIdentifier: String? = null,
                    val config: DsConfig? = null,
                    var timeout: Long = DEFAULT_TIMEOUT,
                    var uiCustomization: EMVUiCustomization? = null,
                    val httpFactory: INdsConnectionFactory = HttpURLConnectionFactory()) {

    /**
     * Used when neither the constructor nor the builder is given a timeout; the value is in
     * seconds, so requests wait up to 30 seconds.
     */
    companion object {
        const val DEFAULT_TIMEOUT: Long = 30;
    }

    /**
     * Every field here starts at the same default as the matching constructor parameter, so a
     * builder with no setters called gives the same result as the constructor with only endpoint
     * and placeholder.
     */
    public class Builder {
        private var callbacks: ThreeDSCallbacks? = null
        private var dsIdentifier: String? = null
        private var config: DsConfig? = null
        private var timeout: Long = DEFAULT_TIMEOUT
        private var uiCustomization: EMVUiCustomization? = null
        /**
         * Each builder creates its own connection factory at construction, even if setHttpFactory
         * later replaces it.
         */
        private var httpFactory: INdsConnectionFactory = HttpURLConnectionFactory()

        fun setCallbacks(callbacks: ThreeDSCallbacks): Builder {
            this.callbacks = callbacks
            return this
        }

        fun setDsIdentifier(dsIdentifier: String): Builder {
            this.dsIdentifier = dsIdentifier
            return this
        }

        fun setConfig(config: DsConfig): Builder {
            this.config = config
            return this
        }

        /**
         * No range check is made; zero or negative values are passed on to the configuration as
         * given.
         */
        fun setTimeout(timeout: Long): Builder {
            this.timeout = timeout
            return this
        }

        fun setUiCustomization(uiCustomization: EMVUiCustomization): Builder {
            this.uiCustomization = uiCustomization
            return this
        }

        fun setHttpFactory(httpFactory: INdsConnectionFactory): Builder {
            this.httpFactory = httpFactory
            return this
        }

        /**
         * Endpoint and activity are required here rather than through setters, so a configuration
         * can never be built without them.
         */
        fun build(endpoint:String, placeholder: Activity): Configuration {
            // The activity is wrapped in a WeakReference so the configuration does not keep it
            // alive; readers of placeHolder must handle it having been cleared.
            return Configuration(
                endpoint = endpoint,
                placeHolder = WeakReference(placeholder),
                callbacks = callbacks,
                dsIdentifier = dsIdentifier,
                config = config,
                timeout = timeout,
                uiCustomization = uiCustomization,
                httpFactory = httpFactory
            )
        }
    }
}

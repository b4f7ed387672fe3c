package com.solvolia.threeds.widget

import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.EMVAuthenticationRequestParameters
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.WidgetOutcomeMessage

/**
 * A POJO that provides a list of callbacks for the SDK Widget
 * The SDK Widget provides the following callbacks:
 *  Stage 1 covers the sdk initialization:
 *   * [initSdk] / Completion
 *  Stage 2 covers the exchange of versions between App and DS
 *   * [supportedVersions] / SupportedVersionsResponse
 *  Stage 3 covers the user authentication request to the backend - the EMVAuthenticationRequestParameters can be modified here
 *   * [authenticate] / AuthenticationResponse
 *  Stage 4 covers the user challenge window
 *   * [challenge] / WidgetOutcomeMessage
 *  Stage 5 covers any transaction failures
 *   * [transaction] / Error
 *
 *  For detailed information on the callbacks, see inner classes
 */
class ThreeDSCallbacks {
    /**
     * SDK Initialization callback
     */
    val initSdk = InitSdk()

    /**
     * Supported Versions request / response callbacks
     */
    val supportedVersions = RequestResponse<Void, SupportedVersionsResponse>()

    /**
     * Authenticate request / response callbacks
     */
    val authenticate = RequestResponse<EMVAuthenticationRequestParameters, AuthenticationResponse>()

    /**
     * Handle challenge completion callback
     */
    val challenge = Challenge()

    /**
     * Handle transaction failure callback
     */
    val transaction = Transaction()

    /**
     * Override backend http request / result
     */
    val httpConnection =
        RequestResponse<ThreeDSRequest, ThreeDSResponse>()

    /**
     * These helpers give every callback slot a non-null, do-nothing default, so unset stages are
     * silently ignored rather than failing.
     */
    companion object {

        /**
         * Convenience function to create empty completions
         */
        @Suppress("EmptyFunctionBlock")
        private fun createEmptyCompletion() = object : Completion {
            // Both methods are empty on purpose, so success and errors are both dropped unless a
            // real completion is assigned.
            override fun onComplete() {}
            override fun onError(e: Error?) {}
        }

        /**
         * Convenience function to create empty consumers
         */
        @Suppress("EmptyFunctionBlock")
        private fun <T> createEmptyConsumer() = object : IConsumer<T> {
            // Accepts any value, including null when T is nullable, and discards it.
            override fun accept(it: T) {}
        }
    }

    /**
     * Used for stages that report only success or failure, with no result value.
     */
    interface Completion {
        /**
         * Called when the method has completed successfully
         */
        fun onComplete()

        /**
         * Called when there is an error in method call execution
         * @param e The error
         */
        fun onError(e: Error?)
    }

    /**
     * Same as Completion, except that success carries a response of type T.
     */
    interface ResponseCompletion<T> {
        /**
         * Called when the method has completed successfully
         */
        fun onComplete(response: T)

        /**
         * Called when there is an error in method call execution
         * @param e The error
         */
        fun onError(e: Error?)
    }

    /**
     * Callbacks:
     * [initialized] - The callback to be called after the SDK is finished initializing
     */
    class InitSdk {
        /**
         * Defaults to a no-op completion so the SDK can call it without a null check when the
         * caller sets nothing.
         */
        var initialized: Completion = ThreeDSCallbacks.createEmptyCompletion()
    }

    /**
     * Callbacks:
     */
    open class Response<T> {
        /**
         * Called after the method performs its action
         */
        var after: IConsumer<T> = ThreeDSCallbacks.createEmptyConsumer()
    }

    /**
     * Callbacks:
     * [before] - Called before the method performs its action. Can be used to override the passed parameters.
     * [after] - Called after the method performs its action
     */
    class RequestResponse<T, U> : Response<U>() {
        /**
         * Runs before the action with the request object, which can be changed in place before it
         * is used.
         */
        var before: IConsumer<T> = ThreeDSCallbacks.createEmptyConsumer()
    }

    /**
     * Callbacks
     * [completed] - Called after the challenge is completed
     */
    class Challenge {
        /**
         * The type argument is written out because the property type alone is what the call's
         * inference relies on; both forms give a no-op consumer.
         */
        var completed: IConsumer<WidgetOutcomeMessage> = ThreeDSCallbacks.createEmptyConsumer<WidgetOutcomeMessage>()
    }

    /**
     * Callbacks
     * [error] - Called after the transaction encounters an error
     */
    class Transaction {
        /**
         * Receives transaction failures; with the default no-op consumer, errors reach no caller
         * code.
         */
        var error: IConsumer<Error> = ThreeDSCallbacks.createEmptyConsumer<Error>()
    }

    /**
     * [ManualCompletion] allows finer control over the HTTP connection request / response,
     * like extended customization of the HTTP request and/or custom invocation of the http library
     *
     */
    abstract class ManualCompletion : Completion {
        /**
         * Manually control http connection
         */
        var httpConnection =
            RequestResponse<ThreeDSRequest, ThreeDSResponse>()
    }

    /**
     * [ManualResponseCompletion] allows finer control over the HTTP connection request / response,
     * like extended customization of the HTTP request and/or custom invocation of the http library
     *
     */
    abstract class ManualResponseCompletion<T> : ResponseCompletion<T> {
        /**
         * Manually control http connection
         */
        val httpConnection =
            RequestResponse<ThreeDSRequest, ThreeDSResponse>()
    }

}

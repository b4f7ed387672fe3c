/*
 * Sends 3DS protocol calls to a server as URL-encoded POST bodies and returns the results on the
 * Android main thread. Each public call builds a two-field map of an action name and a data
 * payload. getService then binds the host, headers and timeout, and send3DSRequest runs the
 * exchange on a new thread. A 200 reply becomes a Response passed to Continuation.resume, while
 * any other status or an IOException goes to resumeWithException. prepareFinalCRes separately
 * fills a ThreeDSRequest body for a final challenge response.
 */
package com.solvolia.threeds.widget.internal

import android.os.Handler
import android.os.Looper
import com.solvolia.connectionfactory.INdsConnectionFactory
import com.solvolia.nudetect.MsgType
import com.solvolia.nudetect.internal.Action
import com.solvolia.threeds.core.EMVChallengeParameters
import com.solvolia.threeds.widget.ThreeDSRequest
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class NetworkService(val httpFactory: INdsConnectionFactory) {

    companion object {

        private const val ACTION_KEY = "action"
        private const val DATA_KEY = "data"

        /**
         * The transaction IDs are copied only when present, so a null ID leaves any existing
         * bodyMap entry unchanged; messageType and messageVersion are always overwritten.
         */
        fun prepareFinalCRes(threeDSRequest: ThreeDSRequest, challengeParameters: EMVChallengeParameters, messageVersion: String){
            challengeParameters.acsTransactionID?.let { threeDSRequest.bodyMap["acsTransID"] = it }
            challengeParameters.threeDSServerTransactionID?.let { threeDSRequest.bodyMap["threeDSServerTransID"] = it }
            threeDSRequest.bodyMap["messageType"] = MsgType.C_RES.toString()
            threeDSRequest.bodyMap["messageVersion"] = messageVersion
        }

    }

    /**
     * Holds the reply headers and body text; data is an empty string when the connection returns
     * no body.
     */
    data class Response(val headers: Map<String, String>, val data: String)

    abstract class Continuation<T> {
        /**
         * The Handler is bound to the main looper at construction, so a Continuation can be
         * created on any thread and still deliver its results on the main thread.
         */
        private val mainDispatcher = Handler(Looper.getMainLooper())

        abstract fun resumeWith(result: Result<T>)

        fun resume(value: T) {
            mainDispatcher.post {
                resumeWith(Result.success(value))
            }
        }

        fun resumeWithException(exception: Throwable) {
            mainDispatcher.post {
                resumeWith(Result.failure(exception))
            }
        }
    }

    /**
     * Posts the FRICTIONLESS_SUPPORTED action with the device ID as the data field; the outcome
     * arrives only through callback.
     */
    fun frictionlessSupported(
        host: String,
        headers: Map<String, String>,
        uri: String,
        timeout: Long,
        deviceId: String,
        callback: Continuation<Response>
    ) {

        // HashMap keeps no fixed order, so action and data may appear in either order in the
        // encoded body.
        val dataForFrictionlessSupported = hashMapOf<String, String?>()
        dataForFrictionlessSupported[ACTION_KEY] = Action.FRICTIONLESS_SUPPORTED.toString()
        dataForFrictionlessSupported[DATA_KEY] = deviceId

        getService(host, headers, timeout).send3DSRequest(
            uri,
            dataForFrictionlessSupported,
            "POST",
            callback
        )
    }

    fun challengeRequest(
        host: String,
        headers: Map<String, String>,
        uri: String,
        timeout: Long,
        authRequestParameters: String,
        callback: Continuation<Response>
    ){
        val dataForChallengeRequest = hashMapOf<String, String?>()
        dataForChallengeRequest[ACTION_KEY] = Action.CHALLENGE_REQUEST.toString()
        dataForChallengeRequest[DATA_KEY] = authRequestParameters

        getService(host, headers, timeout).send3DSRequest(
            uri,
            dataForChallengeRequest,
            "POST",
            callback
        )
    }

    fun init(
        host: String,
        headers: Map<String, String>,
        uri: String,
        timeout: Long,
        body: String,
        callback: Continuation<Response>
    ) {
        val dataForINIT = hashMapOf<String, String?>()
        dataForINIT[ACTION_KEY] = Action.INIT.toString()
        dataForINIT[DATA_KEY] = body

        getService(host, headers, timeout).send3DSRequest(
            uri,
            dataForINIT,
            "POST",
            callback
        )
    }

    fun challengeComplete(
        host: String,
        headers: Map<String, String>,
        uri: String,
        timeout: Long,
        data: String,
        callback: Continuation<Response>
    ) {
        val dataForCRES = hashMapOf<String, String?>()
        dataForCRES[ACTION_KEY] = Action.APP_FINAL_CHALLENGE_RESPONSE.toString()
        dataForCRES[DATA_KEY] = data

        getService(host, headers, timeout).send3DSRequest(
            uri,
            dataForCRES,
            "POST",
            callback
        )
    }

    // Builds a request sender bound to the given host, headers and timeout (in minutes).
    private fun getService(host: String, headers: Map<String, String>, timeout: Long) = object {
        // Returns at once and starts a new thread for each call, so concurrent requests do not
        // block each other and the caller must rely on callback for the result.
        val send3DSRequest = { apiUri: String, fields: Map<String, String?>, method: String, callback: Continuation<Response>? ->

            Thread {
                // Create the runnable with the correct inputs.
                try {
                    val connection = httpFactory.openConnection(
                        URL(formatUrlEndpoint(host, apiUri))
                    )
                    connection.setHeaders(headers)
                    // The connect and read timeouts use the same conversion: for example, a
                    // timeout of 2 becomes 120000 ms.
                    connection.setConnectTimeout(TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES).toInt())
                    connection.setReadTimeout(TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.MINUTES).toInt())

                    val request = getDataString(fields)
                    Logger.debug(request)

                    connection.write(request.toByteArray())

                    // Only exactly 200 counts as success; other 2xx codes such as 201 take the
                    // error branch.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Read response....
                        val responseData = connection.read() ?: ""
                        Logger.debug(responseData)
                        // callback is nullable, so a call made without one still performs the
                        // request but discards the result.
                        callback?.resume(Response(connection.getHeaders(), responseData))
                    } else {
                        // Read error response from stream and report failure....
                        val error = connection.readError()
                        Logger.debug(error)
                        // The error body text becomes the Throwable message, which
                        // normalizedMessage later returns as its localized message.
                        callback?.resumeWithException(Throwable(error))
                    }
                } catch (t: IOException) {
                    // IOException failures from the connection or its streams are reported as
                    // failures through callback.
                    callback?.resumeWithException(t)
                }
            }.start()
        }
    }

    /**
     * Joins the entries as key=value pairs with & between them, URL-encoding each side in UTF-8;
     * for example, data mapped to "a b&c" yields data=a+b%26c, and an empty map yields an empty
     * string.
     */
    @Throws(UnsupportedEncodingException::class)
    internal fun getDataString(params: Map<String, String?>): String {
        val result = StringBuilder()
        var first = true
        for ((key, value) in params) {
            if (first) {
                first = false
            } else {
                result.append("&")
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }
}

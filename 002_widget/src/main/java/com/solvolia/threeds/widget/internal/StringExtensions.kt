/*
 * Checks whether a string parses as a JSON object, and builds a request URL from a host and a
 * path. validateJsonMapWithCallback performs the same check as isValidJsonMap but also reports
 * JSON_DECODE_FAILURE through the transaction error callback on either failure path.
 * NetworkService uses formatUrlEndpoint to build the URL for every request.
 */
package com.solvolia.threeds.widget.internal

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.internal.authenticator.Authenticator

internal fun String.isValidJsonMap(): Boolean {
    return try {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        // Gson returns null for empty input or the literal null, and the check treats that result
        // as invalid.
        val jsonObject = gson.fromJson<Any>(this, type) as? Map<*, *>
        jsonObject != null
    } catch (e: JsonSyntaxException) {
        false
    }
}

internal fun String.validateJsonMapWithCallback(
    authCallbacks: ThreeDSCallbacks
): Boolean {
    return try {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        val jsonObject = gson.fromJson<Any>(this, type) as? Map<*, *>
        // A null result is reported the same way as a syntax error, so the caller needs only the
        // returned flag.
        if (jsonObject == null) {
            authCallbacks.transaction.error.accept(
                Authenticator.generateError(StatusMsg.JSON_DECODE_FAILURE)
            )
            false
        } else {
            true
        }
    } catch (e: JsonSyntaxException) {
        authCallbacks.transaction.error.accept(
            Authenticator.generateError(StatusMsg.JSON_DECODE_FAILURE)
        )
        false
    }
}

internal fun formatUrlEndpoint(host: String, apiUri: String): String {
    // Ensure the host does not end with "/"
    val sanitizedHost = if (host.endsWith("/")) host.dropLast(1) else host

    // Ensure the API URL does not start with "/"
    val sanitizedApiUrl = if (apiUri.startsWith("/")) apiUri.substring(1) else apiUri

    return "$sanitizedHost/$sanitizedApiUrl"
}

package com.solvolia.threeds.widget

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A simple holder for a response: its raw body and headers.
 * The body is decoded from JSON on demand unless a decoded body was set.
 */
class ThreeDSResponse(val encodedBody: String, val headers: Map<String, String>) {
    /**
     * Decoded again on every read while unset; an empty encoded body makes Gson return null rather
     * than an empty map.
     */
    var decodedBody: Map<String, Any>? = null
        get() = field ?: decodeMap(encodedBody)

    private fun decodeMap(map: String): Map<String, Any>? {
        return Gson().fromJson(map, object : TypeToken<Map<String, Any>>() {}.type)
    }
}

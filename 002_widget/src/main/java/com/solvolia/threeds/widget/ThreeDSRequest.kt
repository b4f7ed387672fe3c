package com.solvolia.threeds.widget

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A simple holder containing request parameters (body/headers) that will be used to initiate authentication flow.
 * It has a default constructor that takes a request body as a JSON string.
 * Its body will be marshalled into JSON when `encodedBody` is read and no encoded body was set.
 */
class ThreeDSRequest(request: String? = null) {
    /**
     * Request headers.
     */
    val headers = mutableMapOf<String, String>()

    /**
     *  Request body.
     */
    var bodyMap = mutableMapOf<String, Any>()

    private fun encodeMap(map: Map<String, Any>): String {
        return Gson().toJson(map)
    }

    /**
     * Request body but in a marshalled form (e.g. string)
     */
    var encodedBody: String? = null
        get() = field ?: encodeMap(bodyMap)

    init {
        if (!request.isNullOrEmpty()) {
            // Gson reads JSON numbers as Double, so an input of {"a":1} yields a body value of
            // 1.0; a null or empty string keeps the empty map.
            this.bodyMap = Gson().fromJson(request, object : TypeToken<MutableMap<String, Any>>() {}.type)
        }
    }
}

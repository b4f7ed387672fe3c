/*
 * Abstracts an HTTP-style connection: set headers and timeouts, write a request body, then read
 * the response code, the headers, and the body or error body as text.
 */
package com.solvolia.connectionfactory

import java.io.IOException

interface INdsConnection {

    @Throws(IOException::class)
    fun getResponseCode(): Int

    fun getResponseMessage(): String

    fun getHeaders(): Map<String, String>

    fun setHeaders(value: Map<String, String>)

    fun setConnectTimeout(timeout: Int)

    fun setReadTimeout(timeout: Int)

    @Throws(IOException::class)
    fun read(): String?

    @Throws(IOException::class)
    fun write(content: ByteArray)

    @Throws(IOException::class)
    fun readError(): String?
}

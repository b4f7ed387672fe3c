/*
 * Adapts java.net.HttpURLConnection to the INdsConnection interface. Both openConnection
 * overloads, direct or through an HTTP proxy, pass the URLConnection to createNdsConnection. That
 * method casts it, sets the method to POST and enables input and output, then wraps it in
 * NdsConnection. Callers then set headers and timeouts, write the body, and read either the
 * response stream or the error stream as one string. HttpURLConnection rejects request properties
 * once connected, so configuration must come first.
 */
package com.solvolia.connectionfactory

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

internal class HttpURLConnectionFactory : INdsConnectionFactory {

    override fun openConnection(url: URL): INdsConnection {
        val connection = url.openConnection()
        return createNdsConnection(connection)
    }

    override fun openConnection(url: URL, proxyHost: String, proxyPort: Int): INdsConnection {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, proxyPort))
        val connection = url.openConnection(proxy)
        return createNdsConnection(connection)
    }

    internal class NdsConnection constructor(
        private val mConnection: HttpURLConnection
    ) : INdsConnection {

        @Throws(IOException::class)
        override fun getResponseCode(): Int {
            return mConnection.responseCode
        }

        override fun getResponseMessage(): String {
            return mConnection.responseMessage
        }

        override fun getHeaders(): Map<String, String> {
            val ret = mutableMapOf<String, String>()
            var index = 0
            var key = mConnection.getHeaderFieldKey(index)
            var value = mConnection.getHeaderField(index)
            // Index 0 may be the status line, which has no key
            while (key != null || value != null) {
                // Entries without a key are skipped. A repeated header name keeps only its last
                // value, since each occurrence overwrites the map entry.
                if (key != null && value != null) {
                    ret[key] = value
                }

                index++
                key = mConnection.getHeaderFieldKey(index)
                value = mConnection.getHeaderField(index)
            }

            return ret
        }

        override fun setHeaders(value: Map<String, String>) {
            for (header in value) {
                mConnection.setRequestProperty(header.key, header.value)
            }
        }

        override fun setConnectTimeout(timeout: Int) {
            mConnection.connectTimeout = timeout
        }

        override fun setReadTimeout(timeout: Int) {
            mConnection.readTimeout = timeout
        }

        @Throws(IOException::class)
        override fun read(): String? {
            return readStream(mConnection.inputStream)
        }

        override fun write(content: ByteArray) {
            // use closes the output stream after the flush, which ends the request body.
            DataOutputStream(mConnection.outputStream).use {
                it.write(content)
                it.flush()
            }
        }

        @Throws(IOException::class)
        override fun readError(): String? {
            // errorStream is null when the server sent no error or nothing has connected, and then
            // this returns null.
            return readStream(mConnection.errorStream)
        }

        @Throws(IOException::class)
        private fun readStream(stream: InputStream?): String? {
            var ret: String? = null
            // Lines are joined without separators, so a two-line body arrives as one joined
            // string. A null stream yields null rather than an empty string.
            if (stream != null) {
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    val response = StringBuilder()
                    var line: String? = reader.readLine()
                    while (line != null) {
                        response.append(line)
                        line = reader.readLine()
                    }
                    ret = response.toString()
                }
            }

            return ret
        }
    }

    private fun createNdsConnection(connection: URLConnection): INdsConnection {
        // The cast throws ClassCastException if the URL's protocol does not give an
        // HttpURLConnection, for example a file URL.
        val httpConnection = connection as HttpURLConnection
        httpConnection.requestMethod = "POST"
        httpConnection.doInput = true
        httpConnection.doOutput = true
        return NdsConnection(httpConnection)
    }
}

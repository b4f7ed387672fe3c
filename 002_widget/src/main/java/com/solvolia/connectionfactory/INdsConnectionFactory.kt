/*
 * Opens a connection to a URL, either directly or through a proxy given by host and port.
 */
package com.solvolia.connectionfactory

import java.net.URL

interface INdsConnectionFactory {
    @Throws(Exception::class)
    fun openConnection(url: URL): INdsConnection

    @Throws(Exception::class)
    fun openConnection(url: URL, proxyHost: String, proxyPort: Int): INdsConnection
}

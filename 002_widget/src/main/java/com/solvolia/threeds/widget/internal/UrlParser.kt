/*
 * Splits a URL string into its named parts using one regular expression. The constructor matches
 * the whole string and copies each capture group into the field of the same name. A group that
 * took no part in the match leaves its field null. If the string does not match at all, every
 * field stays null.
 */
package com.solvolia.threeds.widget.internal

import java.util.regex.Pattern

class UrlParser(urlToParse: String) {

    // Ordinals match the capture group numbers of PATTERN (0 is the whole match)
    enum class Parts {
        HREF, WITHOUT_HASH, URL, ORIGIN, PROTOCOL, PROTOCOL_SEPARATOR, CRED_HOST, CRED, USER, PASS, HOST, HOST_NAME, PORT, PATH_NAME, SEGMENT1, SEGMENT2, SEARCH, HASH
    }

    var href: String? = null
    var withoutHash: String? = null
    var url: String? = null
    var origin: String? = null
    var protocol: String? = null
    var protocolseparator: String? = null
    var credhost: String? = null
    var cred: String? = null
    var user: String? = null
    var pass: String? = null
    var host: String? = null
    var hostname: String? = null
    var port: String? = null
    var pathname: String? = null
    var segment1: String? = null
    var segment2: String? = null
    var search: String? = null
    var hash: String? = null

    /**
     * False only when both hostname and protocol are null or empty. For example, "/path" matches
     * with neither, and so does "example.com", because a host is captured only after "//".
     */
    val isValidAddress : Boolean
        get() = !(this.hostname.isNullOrEmpty() && this.protocol.isNullOrEmpty())

    init {
        val m = PATTERN.matcher(urlToParse)
        // matches() must consume the whole input, not just a prefix.
        if (m.matches()) {
            this.href = m.group(Parts.HREF.ordinal)
            this.withoutHash = m.group(Parts.WITHOUT_HASH.ordinal)
            this.url = m.group(Parts.URL.ordinal)
            this.origin = m.group(Parts.ORIGIN.ordinal)
            this.protocol = m.group(Parts.PROTOCOL.ordinal)
            this.protocolseparator = m.group(Parts.PROTOCOL_SEPARATOR.ordinal)
            this.credhost = m.group(Parts.CRED_HOST.ordinal)
            this.cred = m.group(Parts.CRED.ordinal)
            this.user = m.group(Parts.USER.ordinal)
            this.pass = m.group(Parts.PASS.ordinal)
            this.host = m.group(Parts.HOST.ordinal)
            this.hostname = m.group(Parts.HOST_NAME.ordinal)
            this.port = m.group(Parts.PORT.ordinal)
            this.pathname = m.group(Parts.PATH_NAME.ordinal)
            this.segment1 = m.group(Parts.SEGMENT1.ordinal)
            this.segment2 = m.group(Parts.SEGMENT2.ordinal)
            this.search = m.group(Parts.SEARCH.ordinal)
            this.hash = m.group(Parts.HASH.ordinal)
        }
    }

    companion object {
        /**
         * The host part accepts either a name without brackets or a bracketed literal such as
         * "[::1]". Credentials are captured only when followed by "@".
         */
        val PATTERN = Pattern.compile("^(((([^:/#?]+:)?(?:(//)((?:(([^:@/#?]+)(?::([^:@/#?]+))?)@)?(([^:/#?\\]\\[]+|\\[[^/\\]@#?]+])(?::([0-9]+))?))?)?)?((/?(?:[^/?#]+/+)*)([^?#]*)))?(\\?[^#]+)?)(#.*)?")
    }
}

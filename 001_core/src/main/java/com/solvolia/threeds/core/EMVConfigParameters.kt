/*
 * Wraps an EMVCo ConfigParameters and delegates each parameter call to it. The three parameter
 * methods rethrow its InvalidInputException as EMVInvalidInputException with the same message and
 * cause.
 */
package com.solvolia.threeds.core

import org.emvco.threeds.core.ConfigParameters
import org.emvco.threeds.core.DirectoryServer
import org.emvco.threeds.core.exceptions.InvalidInputException

/**
 * The wrapped object is internal, so other classes in this module can reach it, while public
 * callers can only build an empty one.
 */
class EMVConfigParameters private constructor(internal val configParams : ConfigParameters) {

    constructor() : this(ConfigParameters())

    fun addParam(group: String, paramName: String, paramValue: String) {
        try {
            configParams.addParam(group, paramName, paramValue)
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        }
    }

    fun getParamValue(group: String, paramName: String): String {
        try {
            return configParams.getParamValue(group, paramName)
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        }
    }

    fun removeParam(group: String, paramName: String): String {
        try {
            return configParams.removeParam(group, paramName)
        } catch (e: InvalidInputException) {
            throw EMVInvalidInputException(e.message, e.cause)
        }
    }

    /**
     * Copies the wrapper's fields into a new DirectoryServer. The argument order differs from the
     * wrapper's constructor, with kId second. Exceptions from this call are not translated.
     */
    fun addDirectoryServer(directoryServer: EMVDirectoryServer) {
        configParams.addDirectoryServer(
            DirectoryServer(
                directoryServer.dsId,
                directoryServer.kId,
                directoryServer.publicKey,
                directoryServer.caCert,
                directoryServer.dsLogo,
                directoryServer.fallbackCert
                )
        )
    }
}

/*
 * Holds one directory server's key material, which EMVConfigParameters copies into an EMVCo
 * DirectoryServer.
 */
package com.solvolia.threeds.core

import android.graphics.Bitmap

class EMVDirectoryServer @JvmOverloads constructor (
    val dsId: String?,
    val publicKey: String?,
    val caCert: String?,
    val kId: String? = null,         /* Optional */
    val dsLogo: Bitmap? = null,      /* Optional */
    val fallbackCert: String? = null /* Optional */
) {
    /**
     * True only when publicKey and caCert are both non-null and non-empty. The optional fields are
     * not checked.
     */
    fun isDsKeyValid() : Boolean {
        return isPublicKeyValid() && isCaCertValid()
    }

    private fun isPublicKeyValid() : Boolean {
        return !publicKey.isNullOrEmpty()
    }

    private fun isCaCertValid() : Boolean {
        return !caCert.isNullOrEmpty()
    }
}

package com.solvolia.threeds.widget

import com.solvolia.threeds.core.EMVDirectoryServer

/**
 * The Directory Server configuration POJO
 * @property directoryServers The initial list of [EMVDirectoryServer] details
 */
data class DsConfig(val directoryServers: List<EMVDirectoryServer>? = null)

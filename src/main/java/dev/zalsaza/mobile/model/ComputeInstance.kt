/*
 * Serializable instance record with transport details, resource sizes and status; the companion
 * holds string constants for transport values and a key prefix.
 */
package dev.zalsaza.mobile.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, activeLeases is the only property with a default, so it may be
 * absent from input and then decodes as 0.
 */
@Serializable
data class ComputeInstance(
    val instanceId: String,
    val name: String,
    val kind: String,
    val transport: String,
    val tailcatEndpoint: String?,
    val tailcatConnectionBlob: String?,
    val directToken: String?,
    val cpuMillis: Long,
    val memoryBytes: Long,
    val diskBytes: Long,
    val status: String,
    val lastSeenAt: Long,
    val activeLeases: Int = 0,
) {
    companion object {
        /** Prefix of the per-instance key under which a direct token is stored. */
        const val ID_PREFIX = "instance:"
        const val TRANSPORT_TAILCAT = "tailcat"
        const val TRANSPORT_DESKTOP = "desktop"
    }
}

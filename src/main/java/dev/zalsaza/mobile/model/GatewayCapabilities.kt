/*
 * Records a gateway's schema version and its streaming, pull and push flags.
 */
package dev.zalsaza.mobile.model

data class GatewayCapabilities(
    val schemaVersion: Int,
    val streaming: Boolean,
    val syncPull: Boolean,
    val syncPush: Boolean
)

package dev.zalsaza.mobile.model

/**
 * Flags a gateway reports; all four fields have no defaults, so each must be given.
 */
data class GatewayCapabilities(
    val protocolVersion: Int,
    val supportsTerminal: Boolean,
    val supportsScheduling: Boolean,
    val supportsLiveEvents: Boolean
)

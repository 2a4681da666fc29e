/*
 * Serializable signed-in account holding its access token, device, granted scopes and expiry.
 */
package dev.zalsaza.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudAccount(
    val userId: String,
    val displayName: String,
    val email: String,
    val accessToken: String,
    val deviceId: String,
    val scopes: List<String>,
    val expiresAt: Long,
)

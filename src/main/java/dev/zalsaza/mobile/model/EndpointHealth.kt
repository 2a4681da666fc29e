/*
 * Holds the result of checking one endpoint; statusCode, latencyMs and details stay null unless
 * supplied.
 */
package dev.zalsaza.mobile.model

data class EndpointHealth(
    val name: String,
    val endpoint: String,
    val isOnline: Boolean,
    val statusCode: Int? = null,
    val latencyMs: Long? = null,
    val message: String,
    val details: String? = null,
    val isAuthError: Boolean = false
)

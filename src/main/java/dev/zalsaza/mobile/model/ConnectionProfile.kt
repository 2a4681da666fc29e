/*
 * Immutable connection settings holding a name, target kind and base URL; pairing, instance, token
 * and fallback fields are optional.
 */
package dev.zalsaza.mobile.model

data class ConnectionProfile(
    val name: String,
    val target: ConnectionTarget,
    val baseUrl: String,
    val paired: Boolean = false,
    val instanceId: String? = null,
    val directToken: String? = null,
    val fallbackBaseUrl: String? = null,
    val cloudToken: String? = null,
)

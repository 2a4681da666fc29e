/*
 * Takes the host from an endpoint URL and appends it to an instance name for display.
 */
package dev.zalsaza.mobile.model

import android.net.Uri

/**
 * Returns null when the endpoint is null, when parsing throws, or when the host is missing or
 * blank.
 */
fun hostOfEndpoint(endpoint: String?): String? =
    endpoint?.let { runCatching { Uri.parse(it).host }.getOrNull() }?.takeIf { it.isNotBlank() }

fun instanceDisplayName(name: String, endpoint: String?): String {
    val host = hostOfEndpoint(endpoint)
    return if (host != null) "$name em $host" else name
}

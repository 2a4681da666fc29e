/*
 * Value type summarizing one instance; lastSeenAt and lease counts default to zero.
 */
package dev.zalsaza.mobile.model

data class CloudInstanceInfo(
    val instanceId: String,
    val name: String,
    val kind: String,
    val online: Boolean,
    val lastSeenAt: Long = 0,
    val totalLeases: Int = 0,
    val activeLeases: Int = 0,
)

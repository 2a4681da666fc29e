/*
 * Serializable job record tied to a workspace; its status and next-run time stay plain strings.
 */
package dev.zalsaza.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledJob(
    val id: String,
    val workspaceId: String,
    val description: String,
    val status: String,
    val nextRunAt: String,
)

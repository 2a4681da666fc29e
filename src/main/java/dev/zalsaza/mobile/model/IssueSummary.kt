/*
 * Holds one issue as an immutable value.
 */
package dev.zalsaza.mobile.model

/**
 * Only id, simpleId, title and status lack defaults.
 */
data class IssueSummary(
    val id: String,
    val simpleId: String,
    val title: String,
    val status: String,
    val priority: String? = null,
    val projectId: String = "",
    val statusId: String = "",
    val sortOrder: Double = 0.0,
    val tagIds: List<String> = emptyList(),
    val description: String = "",
)

/*
 * Holds a project's id, name, color string and optional, nullable prompt texts.
 */
package dev.zalsaza.mobile.model

data class ProjectSummary(
    val id: String,
    val name: String,
    val color: String = "#9B8CFF",
    val prePrompt: String? = null,
    val postPrompt: String? = null,
)

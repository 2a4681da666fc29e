/*
 * Summary of a workspace with its project and state; activeAgent defaults to null.
 */
package dev.zalsaza.mobile.model

data class WorkspaceSummary(
    val id: String,
    val name: String,
    val projectName: String,
    val state: String,
    val activeAgent: String? = null,
)

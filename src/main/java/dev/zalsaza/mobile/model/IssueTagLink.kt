/*
 * Pairs one issue id with one tag id, under its own id.
 */
package dev.zalsaza.mobile.model

data class IssueTagLink(
    val id: String,
    val issueId: String,
    val tagId: String,
)

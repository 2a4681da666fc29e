/*
 * Value type holding four string identifiers for a created issue.
 */
package dev.zalsaza.mobile.model

data class CreatedIssue(
    val id: String,
    val simpleId: String,
    val projectId: String,
    val statusId: String,
)

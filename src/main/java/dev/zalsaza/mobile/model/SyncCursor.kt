/*
 * Ties one account id to a revision number held as a Long.
 */
package dev.zalsaza.mobile.model

data class SyncCursor(
    val accountId: String,
    val revision: Long,
)

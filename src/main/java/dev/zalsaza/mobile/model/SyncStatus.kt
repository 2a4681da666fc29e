/*
 * Per-account sync state; by default every SyncEntity kind is enabled.
 */
package dev.zalsaza.mobile.model

data class SyncStatus(
  val accountId: String,
  val revision: Long,
  val pendingChanges: Int,
  val connected: Boolean,
  val enabledEntities: Set<SyncEntity> = SyncEntity.entries.toSet(),
)

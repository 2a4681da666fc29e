/*
 * Declares the closed set of gateway events as a sealed interface, so a `when` over GatewayEvent
 * can cover every variant without an else branch; each variant carries either ids with a revision
 * or a whole model object.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.ChatEvent
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.ScheduledJob
import dev.zalsaza.mobile.model.WorkspaceSummary

sealed interface GatewayEvent {
    data class IssueDelta(val issueId: String, val statusId: String, val revision: Long) : GatewayEvent
    data class ChatTurn(val workspaceId: String, val sessionId: String) : GatewayEvent
    data class SyncReceived(val entityType: String, val entityId: String, val revision: Long) : GatewayEvent
    /**
     * These four variants wrap a complete model object rather than ids.
     */
    data class ChatReceived(val event: ChatEvent) : GatewayEvent
    data class IssueChanged(val issue: IssueSummary) : GatewayEvent
    data class WorkspaceChanged(val workspace: WorkspaceSummary) : GatewayEvent
    data class JobChanged(val job: ScheduledJob) : GatewayEvent
    data class WorkspaceCreated(val workspaceId: String, val issueId: String, val revision: Long) : GatewayEvent
}

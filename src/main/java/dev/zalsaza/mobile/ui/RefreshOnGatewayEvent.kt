package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableIntState

import dev.zalsaza.mobile.data.GatewayEvent
import dev.zalsaza.mobile.model.WorkspaceSummary

/** Bumps the refresh trigger for every gateway event except chat turns of other workspaces. */
internal suspend fun refreshOnGatewayEvent(
    event: GatewayEvent,
    workspace: WorkspaceSummary,
    refreshTrigger: MutableIntState,
) {
    // Non-chat events always refresh; chat turns refresh only for this workspace, so other
    // workspaces' chats cause no reload.
    val matchesWorkspace = event !is GatewayEvent.ChatTurn || event.workspaceId == workspace.id
    if (matchesWorkspace) {
        // The new value is unused; only the change matters to observers.
        setRefreshTrigger(refreshTrigger, readRefreshTrigger(refreshTrigger) + 1)
    }
}

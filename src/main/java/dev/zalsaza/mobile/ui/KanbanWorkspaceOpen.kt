/*
 * Binds one issue and workspace to onOpenWorkspace as a no-argument function object. Each invoke
 * passes that same pair.
 */
package dev.zalsaza.mobile.ui

import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.WorkspaceSummary

internal class KanbanWorkspaceOpen(
    private val onOpenWorkspace: (IssueSummary, WorkspaceSummary) -> Unit,
    private val issue: IssueSummary,
    private val workspace: WorkspaceSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenWorkspace(issue, workspace)
    }
}

/*
 * Sends one issue's move to a target column to the server. On failure it restores the previous
 * board and reports a localized error. On success it changes nothing itself.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.KanbanStatus

internal suspend fun moveKanbanIssue(
    directInstance: ComputeInstance?,
    account: CloudAccount?,
    context: Context,
    issue: IssueSummary,
    target: KanbanStatus,
    onBoardChanged: (KanbanBoard) -> Unit,
    previous: KanbanBoard,
    onMessageChanged: (String) -> Unit,
) {
    // A direct instance's token wins, and the account token is only a fallback. If both are
    // missing, token stays null.
    val token = directInstance?.directToken ?: account?.accessToken
    val profile = profileForInstance(directInstance, account?.accessToken)
    val move = HttpZalsaZaGateway(profile, token, resources = context.resources).moveIssue(issue.id, target.id)
    if (move.isSuccess) return

    // The board goes back to previous before the message is sent, because the move failed.
    onBoardChanged(previous)
    // A failure with no message falls back to overview_unknown_error.
    val error = move.exceptionOrNull()?.message ?: context.getString(R.string.overview_unknown_error)
    onMessageChanged(context.getString(R.string.kanban_move_failed, issue.simpleId, error))
}

/*
 * Closes one console session as a no-argument callback: it disconnects the session's handle, then
 * removes the session from the shared list and its draft from the map, and finally fixes the
 * selection.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ConsoleScreenCloseSession(
    private val session: TermSession,
    private val sessions: SnapshotStateList<TermSession>,
    private val drafts: SnapshotStateMap<String?, String?>,
    private val handles: MutableMap<String?, TerminalSessionHandle?>,
    private val selectedId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        consoleScreenDisconnectSession(handles, session)
        sessions.remove(session)
        drafts.remove(session.id)
        // A closed selected session hands the selection to the last remaining one.
        if (consoleScreenSelectedId(selectedId) == session.id) {
            // Because this runs after the removal, the closed session can never be picked again,
            // and an empty list sets the selection to null.
            setConsoleScreenSelectedId(
                selectedId,
                sessions.lastOrNull()?.id
            )
        }
    }
}

/*
 * Holds one terminal session: its target, label, optional workspace, screen buffer and connection
 * state.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.zalsaza.mobile.model.TerminalTargetKind

internal class TermSession(
    val id: String,
    val target: TerminalTargetKind,
    val label: String,
    val workspaceId: String? = null,
) {
    var tmuxSession: String? = null
    val vt = VtScreen()
    /**
     * Compose state, so any UI reading connected or error recomposes when they change.
     */
    var connected by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
}

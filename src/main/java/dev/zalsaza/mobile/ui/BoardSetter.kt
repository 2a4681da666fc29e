/*
 * Callback that writes a received board into the shared nullable board state; it never sets it
 * back to null.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.model.KanbanBoard

internal class BoardSetter(
    private val boardState: MutableState<KanbanBoard?>
) : (KanbanBoard) -> Unit {
    override fun invoke(board: KanbanBoard) {
        boardState.value = board
    }
}

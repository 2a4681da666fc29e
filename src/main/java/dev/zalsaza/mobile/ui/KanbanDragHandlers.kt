/*
 * Four function objects handle one card's long-press drag, and all of them share a single
 * MutableState that holds the lifted card. The start handler creates that state, each drag step
 * shifts its position by the step's amount, and both end and cancel clear it. Every change is also
 * passed to onDragStateChanged so the screen can redraw its hover highlight. Only the end handler
 * turns the last position into a column, and it calls onMove only when that column differs from
 * the card's own.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanStatus

// The phases of a card's long-press drag. Positions are in root coordinates: the card's bounds
// plus the touch offset inside it, moved by every drag step.

internal class KanbanDragStart(
    private val issue: IssueSummary,
    private val status: KanbanStatus,
    private val onDragStateChanged: (MobileDragState?) -> Unit,
    private val cardBounds: MutableState<Rect?>,
    private val activeDrag: MutableState<MobileDragState?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // If the card was never measured, the origin is zero and the touch offset is used as it
        // is. For example, top-left (40, 300) plus a touch at (10, 20) gives (50, 320).
        val origin = cardBounds.value?.topLeft ?: Offset.Zero
        val drag = MobileDragState(issue.id, status.id, origin + offset)
        activeDrag.value = drag
        onDragStateChanged(drag)
    }
}

internal class KanbanDrag(
    private val onDragStateChanged: (MobileDragState?) -> Unit,
    private val activeDrag: MutableState<MobileDragState?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // A step that arrives with no drag started is ignored and left unconsumed.
        val drag = activeDrag.value ?: return
        change.consume()
        val moved = drag.copy(position = drag.position + dragAmount)
        activeDrag.value = moved
        onDragStateChanged(moved)
    }
}

/** Drops the card on the column under the finger; dropping it on its own column does nothing. */
internal class KanbanDragEnd(
    private val onDragStateChanged: (MobileDragState?) -> Unit,
    private val status: KanbanStatus,
    private val onMove: (IssueSummary, KanbanStatus) -> Unit,
    private val issue: IssueSummary,
    private val activeDrag: MutableState<MobileDragState?>,
    private val targetForPosition: (Offset) -> KanbanStatus?,
) : () -> Unit {
    override fun invoke() {
        val drag = activeDrag.value
        // The state is cleared and reported before the target is looked up, so the hover highlight
        // goes away even when the drop misses every column.
        activeDrag.value = null
        onDragStateChanged(null)
        // A missing drag, or a position outside every column, ends here without a move.
        val target = drag?.let { targetForPosition(it.position) } ?: return
        if (target.id != status.id) onMove(issue, target)
    }
}

internal class KanbanDragCancel(
    private val onDragStateChanged: (MobileDragState?) -> Unit,
    private val activeDrag: MutableState<MobileDragState?>,
) : () -> Unit {
    override fun invoke() {
        // Cancel only clears the state and never calls onMove, so the card stays in its column.
        activeDrag.value = null
        onDragStateChanged(null)
    }
}

/*
 * Attaches a long-press drag to one kanban card and splits its stages among four handler objects.
 * They share the cardBounds and activeDrag states and report through onDragStateChanged. Nothing
 * starts until the long press is recognized. After that comes the start, then moves, then either
 * the end or the cancel.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanStatus

/**
 * Must run inside a pointer input scope and suspends while gestures are handled. The issue and
 * status passed here stay fixed for the handlers built in this call.
 */
internal suspend fun PointerInputScope.kanbanDragGesture(
    issue: IssueSummary,
    status: KanbanStatus,
    onDragStateChanged: (MobileDragState?) -> Unit,
    cardBounds: MutableState<Rect?>,
    activeDrag: MutableState<MobileDragState?>,
    onMove: (IssueSummary, KanbanStatus) -> Unit,
    targetForPosition: (Offset) -> KanbanStatus?,
) {
    // Only the start and end handlers receive issue and status. onDrag and onDragCancel work from
    // activeDrag and the callback alone.
    detectDragGesturesAfterLongPress(
        onDragStart = KanbanDragStart(
            issue = issue,
            status = status,
            onDragStateChanged = onDragStateChanged,
            cardBounds = cardBounds,
            activeDrag = activeDrag,
        ),
        onDragEnd = KanbanDragEnd(
            onDragStateChanged = onDragStateChanged,
            status = status,
            onMove = onMove,
            issue = issue,
            activeDrag = activeDrag,
            targetForPosition = targetForPosition,
        ),
        onDragCancel = KanbanDragCancel(
            onDragStateChanged = onDragStateChanged,
            activeDrag = activeDrag,
        ),
        onDrag = KanbanDrag(
            onDragStateChanged = onDragStateChanged,
            activeDrag = activeDrag,
        ),
    )
}

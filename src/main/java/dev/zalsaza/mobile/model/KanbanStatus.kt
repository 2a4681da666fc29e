/*
 * Holds one project's kanban status with a display color, a sort order and hidden and terminal
 * flags, all defaulted when omitted.
 */
package dev.zalsaza.mobile.model

data class KanbanStatus(
    val id: String,
    val projectId: String,
    val name: String,
    val color: String = "#9B8CFF",
    val sortOrder: Long = 0L,
    val hidden: Boolean = false,
    val isTerminal: Boolean = false,
)

/*
 * Lists the app's sections, each carrying its user-facing display title.
 */
package dev.zalsaza.mobile.ui

internal enum class Section(val title: String) {
    OVERVIEW("Início"),
    KANBAN("Kanban"),
    ACTIVITY("Atividade"),
    CONSOLE("Console"),
    DEVICE("Dispositivo"),
}

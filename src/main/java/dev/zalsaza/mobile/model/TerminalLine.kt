/*
 * One line of terminal text, tagged with the name of its stream.
 */
package dev.zalsaza.mobile.model

data class TerminalLine(val stream: String, val text: String)

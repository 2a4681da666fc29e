/*
 * One screen cell: a character together with its color and bold flag.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.ui.graphics.Color

data class VtCell(val ch: Char, val color: Color, val bold: Boolean)

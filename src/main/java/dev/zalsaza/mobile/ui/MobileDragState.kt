package dev.zalsaza.mobile.ui

import androidx.compose.ui.geometry.Offset

/**
 * Estado do drag de uma issue no mobile: a issue arrastada, a coluna de origem
 * e a posição atual.
 */
internal data class MobileDragState(
    val issueId: String,
    val sourceStatusId: String,
    val position: Offset,
)

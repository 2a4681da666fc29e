/*
 * Defines the shared colour palette and small helpers for the workspace chat and card views.
 * statusColor parses a hex string and falls back to the accent when parsing throws.
 * cardPreviewText strips markdown images and marks into one line. StatusPill and FilterChip draw
 * pill-shaped labels from these same colours.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Also the text colour of an active FilterChip, so its label contrasts with the Accent fill.
 */
internal val Background = Color(0xFF0B0B14)
internal val Surface = Color(0xFF161624)
/**
 * Also the fallback of statusColor, so any unreadable hex still draws in a visible colour.
 */
internal val Accent = Color(0xFF9B8CFF)
/**
 * Also the border of an inactive FilterChip.
 */
internal val Muted = Color(0xFF9CA3AF)
internal val Green = Color(0xFF34D399)
internal val Amber = Color(0xFFFBBF24)
internal val Red = Color(0xFFEF4444)

/** A "#RRGGBB" (or "#AARRGGBB") colour; anything unreadable gives the accent. */
internal fun statusColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }.getOrDefault(Accent)

/** A card's description as one plain line: markdown images and marks dropped, blanks folded. */
internal fun cardPreviewText(description: String): String =
    description
        .replace(Regex("!\\[[^]]*]\\([^)]*\\)"), " ")
        .replace(Regex("[#*_`>]+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()

/** A small coloured label. */
@Composable
internal fun StatusPill(text: String, color: Color) {
    // The fill is the label's own colour at 15% alpha. RoundedCornerShape(50) means 50 percent, so
    // both ends are fully round at any width.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** A toggle chip: filled with the accent when active, outlined otherwise. */
@Composable
internal fun FilterChip(label: String, active: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: background and border come before clickable, and padding comes
    // after it, so the tappable area includes the padding.
    Text(
        label,
        color = if (active) Background else Color.White,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .background(if (active) Accent else Color.Transparent, RoundedCornerShape(50))
            .border(1.dp, if (active) Accent else Muted, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

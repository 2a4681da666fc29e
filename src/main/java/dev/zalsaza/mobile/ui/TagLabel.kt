/*
 * Shows a tag's name as a small, medium-weight label in the color the caller passes, padded like
 * the id and priority labels.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.model.TagOption

@Composable
internal fun TagLabel(
    tag: TagOption,
    tagColor: Color,
) {
    // Unlike those labels it keeps to one line, and a long name ends in an ellipsis instead of
    // wrapping.
    Text(
        text = tag.name,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        color = tagColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/*
 * Shows the priority string as a small, medium-weight label in Amber, with the same 6dp by 2dp
 * padding as the issue id label.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PriorityLabel(prio: String) {
    // The string is shown exactly as given. An empty prio still yields a padded, empty Text.
    Text(
        text = prio,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        color = Amber,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

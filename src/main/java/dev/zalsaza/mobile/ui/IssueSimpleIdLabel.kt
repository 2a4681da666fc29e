/*
 * Shows an issue's simpleId as a small, medium-weight label in Accent, padded 6dp across and 2dp
 * vertically, and reads no other field of the summary.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.model.IssueSummary

@Composable
internal fun IssueSimpleIdLabel(issue: IssueSummary) {
    // No maxLines or overflow is set, so a long id can wrap onto more lines.
    Text(
        text = issue.simpleId,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        color = Accent,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

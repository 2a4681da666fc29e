/*
 * Renders the body of an issue card on the Kanban board as a stack of rows. The rows are a title
 * with an optional running dot, a description preview, chips for id, priority and chat, at most
 * two tag chips, and a workspace footer. Tags and workspace context come from lookup functions
 * passed in by the caller, and each is called once per composition. The footer's status puts
 * "running" ahead of the outcome of the latest execution.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.IssuePriorities
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.TagOption
import dev.zalsaza.mobile.model.WorkspaceContextSummary
import dev.zalsaza.mobile.model.WorkspaceSummary

/** Conteúdo do card de issue renderizado dentro do card do quadro Kanban. */
@Composable
internal fun ColumnScope.IssueCardContent(
    tagsForIssue: (IssueSummary) -> List<TagOption>,
    issue: IssueSummary,
    workspace: WorkspaceSummary?,
    contextForWorkspace: (WorkspaceSummary) -> WorkspaceContextSummary?,
) {
    // Computed once per composition so the emptiness check, the two visible chips and the overflow
    // count all read the same list.
    val issueTags = tagsForIssue(issue)
    // The context lookup is only invoked when a workspace exists; with no workspace the context
    // stays null and the footer is skipped entirely.
    val workspaceContext = workspace?.let(contextForWorkspace)
    // The minimum height keeps cards with no description or tags from collapsing below 118dp.
    Column(
        modifier = Modifier.padding(12.dp).heightIn(min = 118.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank title falls back to the issue's simple id, so the title row never renders
            // empty.
            Text(
                issue.title.ifBlank { issue.simpleId },
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Dot âmbar apenas quando o workspace está executando
            if (workspace?.state == "Executando") {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(Amber, RoundedCornerShape(50)),
                )
            }
        }
        // The preview row is omitted when the derived preview text is blank rather than leaving an
        // empty three-line slot.
        cardPreviewText(issue.description).takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Accent.copy(alpha = 0.15f),
            ) { IssueSimpleIdLabel(issue) }
            // A null or blank priority produces no chip; otherwise the raw value is mapped through
            // IssuePriorities.label before display.
            issue.priority?.takeIf { it.isNotBlank() }?.let {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Amber.copy(alpha = 0.15f),
                ) { PriorityLabel(IssuePriorities.label(it)) }
            }
            // The chat chip only depends on a workspace being present, not on its state.
            if (workspace != null) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFF10B981).copy(alpha = 0.15f),
                ) {
                    Text(
                        stringResource(R.string.kanban_chat),
                        color = Color(0xFF10B981),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
        if (issueTags.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Only the first two tags get chips; with five tags, two chips are drawn and the
                // text "+3" follows.
                issueTags.take(2).forEach { tag ->
                    val tagColor = statusColor(tag.color)
                    Surface(shape = RoundedCornerShape(4.dp), color = tagColor.copy(alpha = 0.15f)) {
                        TagLabel(tag, tagColor)
                    }
                }
                if (issueTags.size > 2) {
                    Text(
                        "+${issueTags.size - 2}",
                        color = Muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        workspace?.let { ws ->
            val execs = workspaceContext?.executions ?: emptyList()
            // Status matching ignores case, so "Running" and "RUNNING" both count.
            val hasRunningExec = execs.any {
                it.status.equals("running", ignoreCase = true)
            }
            val isRunning = ws.state == "Executando" || hasRunningExec
            // startedAt is compared as a string, and a null startedAt is treated as "" so it sorts
            // lowest. An empty list yields null, which sends the label to the fallback branch.
            val latestExec = execs.maxByOrNull { it.startedAt ?: "" }
            val statusFromExec = latestExec?.status?.lowercase()
            // Branch order sets precedence: running beats any finished status. An unrecognised or
            // missing latest status shows the raw workspace state in Accent.
            val (runLabel, runColor) = when {
                isRunning -> stringResource(R.string.kanban_ws_running) to Amber
                statusFromExec == "completed" -> stringResource(R.string.kanban_ws_done) to Green
                statusFromExec == "failed" -> stringResource(R.string.kanban_ws_failed) to Red
                statusFromExec == "killed" -> stringResource(R.string.kanban_ws_interrupted) to Muted
                else -> ws.state to Accent
            }
            // Only the first repository is shown. A blank branch becomes null so it is dropped
            // instead of leaving a dangling separator.
            val wsLabel = workspaceContext?.repositories?.firstOrNull()?.displayName
            val branch = workspaceContext?.branch?.ifBlank { null }
            // With repository "api" and branch "main" this gives "api · main". With neither
            // present the empty join becomes null.
            val wsDisplay = listOfNotNull(wsLabel, branch)
                .joinToString(" · ")
                .ifBlank { null }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (wsDisplay != null) {
                    Text(
                        wsDisplay,
                        color = Muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    // The weighted spacer takes the text's place, so the status pill stays pushed
                    // to the end of the row.
                    Spacer(Modifier.weight(1f))
                }
                StatusPill(runLabel, runColor)
            }
        }
    }
}

/*
 * Submits the new-issue dialog's form by reading the field states and sending one create request
 * on the IO dispatcher. It then turns the outcome into UI updates. On success it clears the
 * creating flag and builds a local issue summary from the response and the form values. It then
 * dismisses the dialog and reports the result along with the workspace choice. On failure it
 * clears the creating flag and sends the same error text to the dialog and to the message
 * callback.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.data.createIssue
import dev.zalsaza.mobile.model.CreatedIssue
import dev.zalsaza.mobile.model.IssueCreateOptions
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanStatus
import dev.zalsaza.mobile.model.ProjectSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createIssueDialogSubmit(
    gatewayFactory: () -> HttpZalsaZaGateway,
    project: ProjectSummary?,
    trimmedTitle: String,
    descriptionState: MutableState<String>,
    statusIdState: MutableState<String?>,
    priorityState: MutableState<String?>,
    selectedTagIdsState: MutableState<Set<String>>,
    selectedPipelineIdState: MutableState<String?>,
    selectedStageIdsState: MutableState<Set<String>>,
    projectStatuses: List<KanbanStatus>,
    context: Context,
    onDismiss: () -> Unit,
    onCreated: (CreatedIssue?, IssueSummary?, ProjectSummary?, Boolean) -> Unit,
    isCreatingState: MutableState<Boolean>,
    createWorkspaceState: MutableState<Boolean>,
    onMessageChanged: (String?) -> Unit,
    errorMessageState: MutableState<String?>
) {
    // runCatching wraps both the gateway call and getOrThrow, so a failed result and a thrown
    // exception both reach onFailure. A null project makes the !! throw inside that same wrapper.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A description that is blank after trimming is sent as null, and the tag and stage
            // sets are sent as lists.
            gatewayFactory().createIssue(
                options = IssueCreateOptions(
                    projectId = project!!.id,
                    title = trimmedTitle,
                    description = createIssueDialogDescription(descriptionState).trim()
                        .takeIf { it.isNotEmpty() },
                    statusId = createIssueDialogStatusId(statusIdState),
                    priority = createIssueDialogPriority(priorityState),
                    tagIds = createIssueDialogTagIds(selectedTagIdsState).toList(),
                    pipelineId = createIssueDialogPipelineId(selectedPipelineIdState),
                    pipelineStageIds = createIssueDialogStageIds(selectedStageIdsState).toList()
                )
            ).getOrThrow()
        }
    }
    // The status name is looked up by id in the project's statuses, with a generic text as the
    // fallback. A blank or missing simpleId falls back to the first 8 characters of the id, so
    // "abc123def9" gives "abc123de". A sortOrder of Double.MAX_VALUE ranks the summary above every
    // finite order.
    result.fold(
        onSuccess = { created ->
            setCreateIssueDialogCreating(isCreatingState, false)
            val statusName = projectStatuses
                .firstOrNull { it.id == created.statusId }
                ?.name
                ?: context.getString(R.string.misc_updated)
            val issue = IssueSummary(
                id = created.id,
                simpleId = created.simpleId?.takeIf { it.isNotBlank() } ?: created.id.take(8),
                title = trimmedTitle,
                status = statusName,
                priority = createIssueDialogPriority(priorityState),
                projectId = created.projectId,
                statusId = created.statusId,
                sortOrder = Double.MAX_VALUE,
                tagIds = createIssueDialogTagIds(selectedTagIdsState).toList()
            )
            onDismiss()
            onCreated(
                created,
                issue,
                project,
                createIssueDialogCreateWorkspace(createWorkspaceState)
            )
        },
        onFailure = { error ->
            setCreateIssueDialogCreating(isCreatingState, false)
            val reason = error.message
                ?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.overview_unknown_error)
            setCreateIssueDialogError(
                errorMessageState,
                context.getString(R.string.newcard_failed, reason)
            )
            onMessageChanged(context.getString(R.string.newcard_failed, reason))
        }
    )
}

/*
 * Fills a pipeline dropdown menu. A "default" entry comes first, then one entry per board
 * pipeline. Every entry writes the chosen id into the caller's selection state and closes the menu
 * by clearing the expanded flag.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.KanbanBoard

@Composable
internal fun ColumnScope.DefaultPipelineDropdownContent(
    board: KanbanBoard,
    selectedPipelineId: MutableState<String?>,
    pipelineMenuExpanded: MutableState<Boolean>,
) {
    // Picking the default entry stores null, so null in selectedPipelineId stands for "no specific
    // pipeline".
    DropdownMenuItem(
        text = { Text(stringResource(R.string.pipeline_default)) },
        onClick = {
            selectedPipelineId.value = null
            pipelineMenuExpanded.value = false
        },
    )
    // Entries follow the order of board.pipelines, and an empty list leaves only the default
    // entry.
    for (pipeline in board.pipelines) {
        DropdownMenuItem(
            text = { Text(pipeline.name) },
            onClick = {
                selectedPipelineId.value = pipeline.id
                pipelineMenuExpanded.value = false
            },
        )
    }
}

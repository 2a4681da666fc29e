/*
 * Shows one pipeline stage as a labelled row with a switch that reflects and edits whether its id
 * is in the shared set of selected stage ids.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.zalsaza.mobile.model.PipelineStage

@Composable
internal fun StageToggle(
    stage: PipelineStage,
    selectedStageIds: MutableState<Set<String>>,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stage.label, modifier = Modifier.weight(1f))
        // The switch is on exactly when the stage id is in the set.
        Switch(
            checked = selectedStageIds.value.contains(stage.id),
            onCheckedChange = { checked ->
                selectedStageIds.value =
                    if (checked) selectedStageIds.value + stage.id
                    else selectedStageIds.value - stage.id
            },
        )
    }
}

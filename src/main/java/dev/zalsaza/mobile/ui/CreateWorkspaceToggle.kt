/*
 * Renders one full-width row with a title and subtitle on the left and a switch on the right,
 * bound to a boolean state the caller passes in. The caller owns that state and reads it
 * elsewhere. This row only displays the state and overwrites it.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.zalsaza.mobile.R

@Composable
internal fun CreateWorkspaceToggle(createWorkspace: MutableState<Boolean>) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take all the width the switch leaves over, which pushes
        // the switch to the row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(R.string.workspace_create_toggle),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(R.string.workspace_create_toggle_subtitle),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
        }
        // The new value is written straight into the shared state, so the caller and every other
        // reader recompose with it.
        Switch(
            checked = createWorkspace.value,
            onCheckedChange = { createWorkspace.value = it },
        )
    }
}

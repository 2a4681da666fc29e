/*
 * Draws the inside of a refresh button from a shared loading flag. It shows a small spinner while
 * devices load and a refresh icon otherwise, so each recomposition shows exactly one of them.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R

@Composable
internal fun RowScope.RefreshButtonLabel(loadingDevices: MutableState<Boolean>) {
    // Reading .value here subscribes this composable, so flipping the flag swaps the spinner and
    // the icon.
    if (loadingDevices.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = Accent,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Outlined.Refresh, stringResource(R.string.device_refresh), Modifier.size(16.dp), tint = Accent)
    }
}

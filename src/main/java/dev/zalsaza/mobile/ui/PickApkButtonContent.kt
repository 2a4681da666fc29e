/*
 * Fills a button row with a play icon, an 8 dp gap and a label. The label reads the shared
 * selected-APK state, so it updates once a file is picked.
 */
package dev.zalsaza.mobile.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R

@Composable
fun RowScope.PickApkButtonContent(selectedApk: MutableState<Uri?>) {
    // The icon is decorative, and the text label carries the button's meaning for accessibility.
    Icon(imageVector = Icons.Outlined.PlayArrow, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    // Reading the state's value here makes this composable recompose on each change: null shows
    // the pick label, and any Uri shows the change label.
    val buttonLabelRes =
        if (selectedApk.value == null) {
            R.string.device_pick_apk
        } else {
            R.string.device_change_apk
        }
    Text(text = stringResource(buttonLabelRes))
}

/*
 * Acts as a click handler that launches the given picker with the APK MIME type as its only
 * filter. The picked Uri, or null, goes to that launcher's own result callback.
 */
package dev.zalsaza.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickApkAction(
    private val apkPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        apkPicker.launch(
            arrayOf(
                "application/vnd.android.package-archive",
            ),
        )
    }
}

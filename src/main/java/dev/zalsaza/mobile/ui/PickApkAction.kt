package dev.zalsaza.mobile.ui

import android.net.Uri

/**
 * Opens the system picker limited to the APK MIME type.
 */
internal class PickApkAction(
    private val apkPicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The launcher yields a null Uri when the user cancels.
        apkPicker.launch(
            arrayOf(
                "application/vnd.android.package-archive",
            ),
        )
    }
}

/*
 * Acts as a click handler that hands the chosen APK to the system installer. It reads the shared
 * selected-APK state and writes the outcome into the shared notice state.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.R

internal class InstallApkAction(
    private val scope: RowScope,
    private val selectedApk: MutableState<Uri?>,
    private val context: Context,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no APK chosen it returns at once and leaves the notice unchanged.
        val apkUri = selectedApk.value ?: return
        // A failing startActivity, for example when no app handles the intent, becomes a failure
        // notice with its message instead of a crash.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // NEW_TASK lets a non-Activity context start the screen, and the read grant
                    // lets the installer open the content Uri.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            notice.value = context.getString(R.string.device_install_open)
        }.onFailure {
            notice.value = context.getString(R.string.device_install_failed, it.message)
        }
    }
}

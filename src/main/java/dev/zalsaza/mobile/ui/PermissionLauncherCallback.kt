/*
 * Permission-result callback that ignores whether the permission was granted.
 */
package dev.zalsaza.mobile.ui

internal object PermissionLauncherCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Unit
}

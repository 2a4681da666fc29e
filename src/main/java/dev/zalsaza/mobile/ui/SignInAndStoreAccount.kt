/*
 * Signs in through the auth client. On success it stores the account and bumps the refresh
 * counter.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.model.CloudAccount

internal suspend fun signInAndStoreAccount(
    authClient: CloudAuthClient,
    accountState: MutableState<CloudAccount?>,
    refreshTriggerState: MutableIntState
) {
    // getOrNull turns a failed Result into null, so on failure neither state changes and the error
    // is not reported here.
    authClient.signIn().getOrNull()
        ?.also {
            accountState.value = it
            refreshTriggerState.value++
        }
}

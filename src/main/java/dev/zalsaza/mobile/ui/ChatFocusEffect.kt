package dev.zalsaza.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Marks the chat as open while it is on screen. */
internal object ChatFocusEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Set on entering composition and reset on dispose, so the flag is true only while the
        // chat is shown.
        ChatFocus.isOpen.value = true
        return scope.onDispose { ChatFocus.isOpen.value = false }
    }
}

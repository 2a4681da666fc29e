package dev.zalsaza.mobile.ui

/**
 * Function object that overwrites the shown sync message with the given text.
 */
internal class SyncMessageSetter(
    private val syncMessageState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(message: String) {
        syncMessageState.value = message
    }
}

package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState

import dev.zalsaza.mobile.model.ChatAttachment

/**
 * Route a picked file into the composer: an attachment is added to the pending attachments,
 * otherwise the returned text is appended to the draft. The error is cleared either way.
 */
internal suspend fun applyFilePickerResult(
    result: Pair<ChatAttachment?, String?>,
    attachments: MutableState<List<ChatAttachment>>,
    draft: MutableState<String>,
    error: MutableState<String?>,
) {
    val (attachment, text) = result
    // An attachment takes priority; returned text is then ignored.
    if (attachment != null) {
        setAttachments(attachments, readAttachments(attachments) + attachment)
    } else if (text != null) {
        val existing = readDraft(draft)
        // Text joins an existing draft on a new line, e.g. "hi" plus "x" gives "hi\nx"; a blank
        // draft is replaced.
        setDraft(draft, if (existing.isBlank()) text else "$existing\n$text")
    }
    // Cleared even when both values are null.
    setError(error, null)
}

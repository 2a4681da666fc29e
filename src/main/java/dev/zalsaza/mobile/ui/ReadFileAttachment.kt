/*
 * Turns a picked file into either an image attachment or text for the message draft, then reports
 * the outcome into the caller's Compose state. Reading and checks run inside runCatching, so every
 * thrown error, including failed require checks, ends in the failure branch. The success value is
 * a pair with exactly one non-null side, and it is handed to applyFilePickerResult on the main
 * dispatcher. Failures go to setChatError.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ChatAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lê um anexo escolhido no file picker de forma contextual ao tipo: imagens
 * viram anexo real (base64, limite 350 kB), texto é embutido no texto da
 * mensagem (limite 100 kB, corta em 8000 chars); qualquer outro tipo (binário)
 * não é aceito.
 */
suspend fun readFileAttachment(
    context: Context,
    uri: Uri,
    attachments: MutableState<List<ChatAttachment>>,
    draft: MutableState<String>,
    error: MutableState<String?>,
) {
    runCatching {
        // If the resolver returns no stream, this throws, and the failure is reported like any
        // other.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error(context.getString(R.string.chat_file_unreadable))
        // When the provider reports no type, the fallback value sends the file down the text
        // branch, where the content checks decide whether it is accepted.
        val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // Keeps only the part after the last slash, so a segment "docs/a.txt" gives "a.txt". A
        // blank or missing name uses the localized default.
        val displayName = uri.lastPathSegment?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.chat_default_file)
        when {
            mimeType.startsWith("image/") -> {
                require(bytes.size <= 350_000) { context.getString(R.string.chat_image_too_big) }
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                ChatAttachment(name = displayName, mimeType = mimeType, base64 = base64) to null
            }
            else -> {
                require(bytes.size <= 100_000) { context.getString(R.string.chat_file_too_big) }
                val text = bytes.toString(Charsets.UTF_8)
                // Any control character other than whitespace, such as tab or newline, marks the
                // content as binary, and the file is rejected.
                val looksLikeBinary = text.any { it.isISOControl() && !it.isWhitespace() }
                require(text.isNotBlank() && !looksLikeBinary) {
                    context.getString(R.string.chat_file_unsupported)
                }
                // Builds the block that goes into the message: a header line with the file name,
                // then the content fenced as a code block.
                val asContext = buildString {
                    append("Anexo: ").append(displayName).append("\n")
                    append("```\n").append(text.take(8000)).append("\n```\n")
                }
                null to asContext
            }
        }
    }.onSuccess { result ->
        withContext(Dispatchers.Main) {
            // Applies the result on the main dispatcher so that the Compose state is written from
            // the main thread.
            applyFilePickerResult(result, attachments, draft, error)
        }
    }.onFailure { failure ->
        withContext(Dispatchers.Main) {
            // Shows the thrown message, such as the localized size-limit text from require. The
            // generic localized message is used only when the failure has no message.
            setChatError(error, failure.message ?: context.getString(R.string.chat_failed_attach))
        }
    }
}

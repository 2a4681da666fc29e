package dev.zalsaza.mobile.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An image sent along with a chat message, as base64 of its raw bytes. */
@Serializable
data class ChatAttachment(
    val name: String,
    @SerialName("mime_type") val mimeType: String,
    val base64: String,
)

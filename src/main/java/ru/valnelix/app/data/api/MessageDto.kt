/*
 * Describes one message with its ids, kind, text and created_at string; status and the four media
 * fields default to null.
 */
package ru.valnelix.app.data.api

data class MessageDto(
    val message_id: Long,
    val chat_id: Long,
    val sender_user_id: Long,
    val client_msg_id: String,
    val kind: String,
    val text: String?,
    val created_at: String,
    val status: String? = null,

    // media attachment
    val media_url: String? = null,
    val mime: String? = null,
    val file_name: String? = null,
    val file_size: Long? = null,
)

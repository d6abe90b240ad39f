/*
 * Carries a dialog id, a client message id and non-null message text.
 */
package ru.valnelix.app.data.api

data class SendMessageRequest(
    val dialog_id: Long,
    val client_msg_id: String,
    val text: String
)

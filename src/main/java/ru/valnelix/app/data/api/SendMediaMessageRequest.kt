/*
 * Pairs a dialog id, a client message id and a file id with optional text that defaults to null.
 */
package ru.valnelix.app.data.api

data class SendMediaMessageRequest(
    val dialog_id: Int,
    val client_msg_id: String,
    val file_id: String,
    val text: String? = null
)

/*
 * Pairs one MessageDto with a status string.
 */
package ru.valnelix.app.data.api

data class SendMessageResponse(
    val message: MessageDto,
    val status: String
)

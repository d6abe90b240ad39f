/*
 * Holds one page of messages together with next_before, which may be null.
 */
package ru.valnelix.app.data.api

data class ListMessagesResponse(
    val messages: List<MessageDto>,
    val next_before: Long?,
)

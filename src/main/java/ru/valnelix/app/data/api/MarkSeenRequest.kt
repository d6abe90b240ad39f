/*
 * Built without arguments, it has scope "single" and a null last_message_id.
 */
package ru.valnelix.app.data.api

data class MarkSeenRequest(
    val scope: String = "single",
    val last_message_id: Long? = null,
)

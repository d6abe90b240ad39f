/*
 * Holds one sync event: its id, type, time and a free-form payload map.
 */
package ru.valnelix.app.data.api

data class EventDto(
    val event_id: Long,
    val type: String,
    val at: String,
    val payload: Map<String, Any?>,
)

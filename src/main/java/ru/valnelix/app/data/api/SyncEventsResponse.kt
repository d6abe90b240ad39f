/*
 * Carries a list of EventDto entries and a last event id that may be null.
 */
package ru.valnelix.app.data.api

data class SyncEventsResponse(
    val events: List<EventDto>,
    val last_event_id: Long?
)

/*
 * Holds one dialog as the server lists it. Peer details and the last message time may be missing.
 */
package ru.valnelix.app.data.api

data class DialogDto(
    val dialog_id: Long,
    val peer_id: Long,
    val peer_phone: String? = null,
    val peer_display_name: String? = null,
    val peer_avatar_url: String? = null,
    val has_unread: Boolean = false,
    val last_message_at: String? = null,
)

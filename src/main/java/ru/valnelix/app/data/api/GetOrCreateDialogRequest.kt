/*
 * Request body naming the peer whose dialog should be found or created.
 */
package ru.valnelix.app.data.api

data class GetOrCreateDialogRequest(val peer_id: Long)

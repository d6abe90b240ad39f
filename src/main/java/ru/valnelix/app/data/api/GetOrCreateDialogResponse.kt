/*
 * Response carrying the id of the dialog found or created for a peer.
 */
package ru.valnelix.app.data.api

data class GetOrCreateDialogResponse(val dialog_id: Long)

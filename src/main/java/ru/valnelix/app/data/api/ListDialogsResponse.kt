/*
 * Wraps the list of dialogs returned by the list-dialogs call.
 */
package ru.valnelix.app.data.api

data class ListDialogsResponse(val dialogs: List<DialogDto>)

/*
 * No-argument callback that passes its stored dialog to the open-dialog handler.
 */
package ru.valnelix.app

import ru.valnelix.app.data.api.DialogDto

internal class OpenDialogAction(
    private val onOpenDialog: (DialogDto) -> Unit,
    private val d: DialogDto
) : () -> Unit {
    override fun invoke() = onOpenDialog(d)
}

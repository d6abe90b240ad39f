/*
 * Composes a dialog avatar from the title and an absolute URL built from the base URL and the
 * peer's avatar path.
 */
package ru.valnelix.app

import androidx.compose.runtime.Composable

import ru.valnelix.app.data.api.DialogDto

internal class DialogAvatarContent(
    private val title: String,
    private val baseUrl: String,
    private val d: DialogDto
) {
    @Composable
    operator fun invoke() {
        DialogAvatar(title, buildAbsoluteUrl(baseUrl, d.peer_avatar_url))
    }
}

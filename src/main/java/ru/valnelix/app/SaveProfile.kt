/*
 * Sends the edited display name and bio to the profile API, stores the returned profile in shared
 * state and calls onBack only on success. On any failure it shows a toast and stays put, and
 * isSaving is cleared in finally either way.
 */
package ru.valnelix.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.valnelix.app.data.api.ProfileMeResponse
import ru.valnelix.app.data.api.ProfileUpdateRequest
import ru.valnelix.app.data.api.VintiApi

internal suspend fun saveProfile(
    api: VintiApi,
    p: ProfileMeResponse,
    profile: MutableState<ProfileMeResponse?>,
    displayName: MutableState<String>,
    bio: MutableState<String>,
    isSaving: MutableState<Boolean>,
    context: Context,
    onBack: () -> Unit
) {
    try {
        isSaving.value = true
        // A blank or whitespace-only name falls back to p's current display_name, and a blank bio
        // is sent as null.
        val name = displayName.value.trim().ifBlank { p.display_name }
        val b = bio.value.trim().ifBlank { null }

        val updated = api.updateProfileMe(
            ProfileUpdateRequest(
                display_name = name,
                bio = b
            )
        )
        profile.value = updated
        Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
        onBack()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Ошибка сохранения", Toast.LENGTH_SHORT).show()
    } finally {
        isSaving.value = false
    }
}

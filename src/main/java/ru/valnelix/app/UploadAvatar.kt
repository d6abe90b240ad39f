/*
 * Copies the image behind a content Uri into a cache file, uploads it as a multipart "file" part,
 * and copies the returned profile into the profile, name and bio states. Setting
 * avatarRefreshKeyState to a new timestamp changes a key other code can watch to reload the
 * avatar. The temp file is deleted and isSaving cleared whether or not the upload succeeds.
 */
package ru.valnelix.app

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import ru.valnelix.app.data.api.ProfileMeResponse
import ru.valnelix.app.data.api.VintiApi

internal suspend fun uploadAvatar(
    context: Context,
    uri: Uri,
    api: VintiApi,
    profile: MutableState<ProfileMeResponse?>,
    displayName: MutableState<String>,
    bio: MutableState<String>,
    isSaving: MutableState<Boolean>,
    avatarRefreshKeyState: MutableState<Long>
) {
    // The timestamped name gives each upload its own cache file, deleted once the upload is over.
    val tempFile = File(context.cacheDir, "avatar_upload_${System.currentTimeMillis()}.bin")
    try {
        isSaving.value = true
        context.contentResolver.openInputStream(uri)?.use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        }
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val body = tempFile.asRequestBody(mime.toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData(
            "file",
            "avatar.${mime.substringAfter('/', "png")}",
            body
        )
        val updated = api.uploadAvatar(filePart)
        profile.value = updated
        // The edit fields are reset from the server's copy, with a null bio shown as an empty
        // string.
        displayName.value = updated.display_name
        bio.value = updated.bio ?: ""
        avatarRefreshKeyState.value = System.currentTimeMillis()
        Toast.makeText(context, "Аватар обновлён", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Ошибка загрузки аватара", Toast.LENGTH_SHORT).show()
    } finally {
        tempFile.delete()
        isSaving.value = false
    }
}

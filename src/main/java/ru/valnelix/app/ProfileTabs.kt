/*
 * Two tab screens: the user's profile and the settings. The profile screen fetches the profile
 * once on entry and keeps it in profile, while displayName and bio act as edit buffers seeded from
 * it. Saving and avatar upload run on the screen's coroutine scope and share isSaving, which
 * disables their buttons while it is set. The settings screen flips a dark theme flag owned by the
 * caller and stores it in shared preferences.
 */
package ru.valnelix.app

import android.content.SharedPreferences
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.valnelix.app.data.api.ProfileMeResponse
import ru.valnelix.app.data.api.VintiApi

/** My profile from the server: the avatar (tap to upload a new one), the name and bio, and their editor. */
@Composable
internal fun ProfileTab(api: VintiApi, baseUrl: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds; everything below the loading text depends on it.
    val profile = remember { mutableStateOf<ProfileMeResponse?>(null) }
    val displayName = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    // Passed to uploadAvatar; the avatar is composed under key(this value), so any change rebuilds
    // it from scratch.
    val avatarRefreshKey = remember { mutableStateOf(0L) }
    var editing by remember { mutableStateOf(false) }
    // GetContent returns null when the picker is closed without a choice, and then nothing is
    // uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { uploadAvatar(context, uri, api, profile, displayName, bio, isSaving, avatarRefreshKey) }
        }
    }
    // Keyed on Unit, so the profile is fetched once each time this screen enters composition. A
    // failure is only logged, and the screen keeps showing the loading text.
    LaunchedEffect(Unit) {
        try {
            val p = api.getProfileMe()
            profile.value = p
            displayName.value = p.display_name
            bio.value = p.bio ?: ""
        } catch (e: Exception) {
            Log.e("PROFILE", "profile/me failed", e)
        }
    }

    val p = profile.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (p == null) {
            Text("Загрузка профиля…")
            // Leaves the column early, so no avatar or buttons appear before the profile exists.
            return@Column
        }
        // buildAbsoluteUrl turns a missing avatar_url into "", which DialogAvatar receives as is,
        // along with the name.
        key(avatarRefreshKey.value) { DialogAvatar(p.display_name, buildAbsoluteUrl(baseUrl, p.avatar_url)) }
        TextButton(onClick = { avatarPicker.launch("image/*") }, enabled = !isSaving.value) { Text("Сменить фото") }
        Spacer(Modifier.height(12.dp))
        if (editing) {
            OutlinedTextField(displayName.value, { displayName.value = it }, label = { Text("Имя") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(bio.value, { bio.value = it }, label = { Text("О себе") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cancel copies the last loaded values back into the buffers, dropping unsaved
                // edits, and leaves edit mode.
                OutlinedButton(onClick = {
                    displayName.value = p.display_name
                    bio.value = p.bio ?: ""
                    editing = false
                }) { Text("Отмена") }
                Button(
                    onClick = { scope.launch { saveProfile(api, p, profile, displayName, bio, isSaving, context) { editing = false } } },
                    enabled = !isSaving.value
                ) { Text("Сохранить") }
            }
        } else {
            Text(p.display_name, style = MaterialTheme.typography.headlineSmall)
            Text(p.phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (!p.bio.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(p.bio)
            }
            Spacer(Modifier.height(16.dp))
            Button(onClick = { editing = true }) { Text("Редактировать") }
        }
    }
}

/** The dark theme switch, kept in valnelix_settings / dark_theme, and signing out. */
@Composable
internal fun SettingsTab(isDark: MutableState<Boolean>, prefs: SharedPreferences, onSignOut: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Настройки", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth().toggleable(value = isDark.value, role = Role.Switch) {
                isDark.value = it
                prefs.edit().putBoolean("dark_theme", it).apply()
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Тёмная тема", Modifier.weight(1f))
            Switch(checked = isDark.value, onCheckedChange = null)
        }
        Spacer(Modifier.height(24.dp))
        OutlinedButton(onClick = onSignOut) { Text("Выйти из аккаунта") }
    }
}

/*
 * On disposal, removes the "open_chat_id" entry from the given preferences, with an asynchronous
 * apply.
 */
package ru.valnelix.app

import androidx.compose.runtime.DisposableEffectResult

internal class ChatPrefsDisposable(private val prefs: android.content.SharedPreferences) : DisposableEffectResult {
    override fun dispose() {
        prefs.edit().remove("open_chat_id").apply()
    }
}

/*
 * Persists the signed-in user id in private shared preferences; isAuthorized is derived from
 * getUserId, so it holds only while a positive id is stored.
 */
package ru.valnelix.app.auth

import android.content.Context

class AuthPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    fun getUserId(): Long? = prefs.getLong("user_id", -1L).takeIf { it > 0L }

    fun setUserId(userId: Long) {
        prefs.edit().putLong("user_id", userId).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun isAuthorized(): Boolean = getUserId() != null
}

/*
 * Carries a user's id, phone and display name, plus a bio and avatar URL that default to null.
 */
package ru.valnelix.app.data.api

data class ProfileMeResponse(
    val user_id: Long,
    val phone: String,
    val display_name: String,
    val bio: String? = null,
    val avatar_url: String? = null
)

/*
 * Carries a required display name and an optional bio that defaults to null.
 */
package ru.valnelix.app.data.api

data class ProfileUpdateRequest(
    val display_name: String,
    val bio: String? = null
)

/*
 * Holds one non-null status string that has no default value.
 */
package ru.valnelix.app.data.api

data class OtpResponse(
    val status: String,
)

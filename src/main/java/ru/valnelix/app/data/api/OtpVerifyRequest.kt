/*
 * Pairs a phone with a code, the same shape as Login2Request.
 */
package ru.valnelix.app.data.api

data class OtpVerifyRequest(
    val phone: String,
    val code: String,
)

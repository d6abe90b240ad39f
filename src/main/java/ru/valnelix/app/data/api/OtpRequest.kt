/*
 * Wraps only a phone string, unlike OtpVerifyRequest, which also carries a code.
 */
package ru.valnelix.app.data.api

data class OtpRequest(
    val phone: String,
)

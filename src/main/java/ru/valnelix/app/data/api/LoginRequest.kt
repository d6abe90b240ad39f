/*
 * Wraps a single phone string, the same shape as LookupRequest and OtpRequest.
 */
package ru.valnelix.app.data.api

data class LoginRequest(val phone: String)

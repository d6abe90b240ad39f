/*
 * Carries one Long user id under the field name user_id.
 */
package ru.valnelix.app.data.api

data class LoginResponse(val user_id: Long)

/*
 * Holds a phone string and a code string as one immutable value.
 */
package ru.valnelix.app.data.api

data class Login2Request(val phone: String, val code: String)

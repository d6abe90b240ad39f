/*
 * Wraps one phone string; equality and hashing compare only that field.
 */
package ru.valnelix.app.data.api

data class LookupRequest(val phone: String)

/*
 * Holds a single Long user_id, so two instances are equal when their ids match.
 */
package ru.valnelix.app.data.api

data class LookupResponse(val user_id: Long)

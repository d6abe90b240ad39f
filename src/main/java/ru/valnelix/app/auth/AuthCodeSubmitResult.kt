/*
 * Lists the possible outcomes of submitting an authorization code.
 */
package ru.valnelix.app.auth

enum class AuthCodeSubmitResult {
    SUCCESS,
    INVALID_CODE,
    APPROVAL_REQUIRED,
    ERROR
}

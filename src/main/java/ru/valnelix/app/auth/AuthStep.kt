/*
 * Names the authorization flow stages held in the view model's step.
 */
package ru.valnelix.app.auth

enum class AuthStep {
    WELCOME,
    PHONE,
    CODE,
    REQUEST
}

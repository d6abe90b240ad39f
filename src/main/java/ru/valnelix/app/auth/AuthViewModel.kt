/*
 * Keeps the current authorization step as Compose state, so screens that read it recompose, along
 * with the entered phone; the go-to methods switch steps in any order.
 */
package ru.valnelix.app.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class AuthViewModel : ViewModel() {
    val step: MutableState<AuthStep> = mutableStateOf(AuthStep.WELCOME)

    var phone: String = ""
        private set

    fun goToPhone() {
        step.value = AuthStep.PHONE
    }

    /**
     * This only records the number; moving on to another step needs a separate goToCode or
     * goToRequest call.
     */
    fun submitPhone(value: String) {
        phone = value
    }

    fun reset() {
        phone = ""
        step.value = AuthStep.WELCOME
    }

    fun goToCode() {
        step.value = AuthStep.CODE
    }

    fun goToRequest() {
        step.value = AuthStep.REQUEST
    }
}

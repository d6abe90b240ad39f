/*
 * Draws a full-screen centered column with a title and two buttons, each passing a hard-coded user
 * id to the caller's onLogin callback.
 */
package ru.valnelix.app.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Fake auth screen: each button logs in with a fixed user id. */
@Composable
fun AuthScreen(onLogin: (Long) -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Фейковый вход", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(24.dp))
            // The screen keeps no state, so whatever follows a tap, such as navigation or storing
            // the id, is left entirely to onLogin.
            Button(onClick = { onLogin(501L) }) { Text(text = "Успешный вход") }
            Spacer(Modifier.height(12.dp))
            // This button uses the same callback as the first and differs only in the id passed,
            // so both taps go through identical caller code.
            Button(onClick = { onLogin(777L) }) { Text(text = "Ошибка входа") }
        }
    }
}

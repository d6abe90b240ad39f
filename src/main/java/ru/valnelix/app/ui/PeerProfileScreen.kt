/*
 * Shows a read-only profile of another user, with a back arrow, message and call buttons, and
 * labelled phone, name and bio fields. All data comes in as parameters, and every action goes back
 * out through the three callbacks. The only state kept here is whether the call confirmation
 * dialog is open. Tapping the call button opens that dialog, and onCall runs only after the user
 * confirms.
 */
package ru.valnelix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerProfileScreen(
    name: String?,
    phone: String?,
    avatarUrl: String?,
    bio: String?,
    onBack: () -> Unit,
    onMessage: () -> Unit,
    onCall: () -> Unit
) {
    // Kept with remember, so the flag survives recomposition but starts again as false whenever
    // the screen re-enters the composition.
    var showCallDialog by remember { mutableStateOf(false) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Профиль") }, navigationIcon = { IconButton(onClick = onBack, content = { Text("←") }) }) },
        content = { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // A null contentDescription marks the avatar as decorative, so accessibility
                // services skip it.
                AsyncImage(model = avatarUrl, contentDescription = null, modifier = Modifier.size(120.dp))
                Spacer(Modifier.height(16.dp))
                // A null name shows "Unknown" here but "-" in the name field further down.
                Text(text = name ?: "Unknown", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Both buttons take weight(1f), so they split the row width left after the
                    // 12.dp spacer equally. Messaging runs at once, with no confirmation.
                    Button(onClick = onMessage, modifier = Modifier.weight(1f), content = { Text("Написать") })
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = { showCallDialog = true }, modifier = Modifier.weight(1f), content = { Text("Позвонить") })
                }
                Spacer(Modifier.height(28.dp))
                // Only null hides the phone block. An empty string still shows the "mobile" label
                // above a blank line.
                if (phone != null) {
                    Text(text = "mobile", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(text = phone)
                    Spacer(Modifier.height(20.dp))
                }
                Text(text = "Имя", style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(4.dp))
                Text(text = name ?: "-")
                Spacer(Modifier.height(20.dp))
                // Unlike phone, a blank or whitespace-only bio is hidden too. The smart cast lets
                // Text take bio as non-null.
                if (!bio.isNullOrBlank()) {
                    Text(text = "bio", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(text = bio)
                }
            }
        }
    )
    // Every way out of the dialog clears the flag: tapping outside, Cancel, or confirming.
    // Confirming clears it before calling onCall.
    if (showCallDialog) AlertDialog(
        onDismissRequest = { showCallDialog = false },
        confirmButton = { TextButton(onClick = { showCallDialog = false; onCall() }, content = { Text("Вызов") }) },
        dismissButton = { TextButton(onClick = { showCallDialog = false }, content = { Text("Отмена") }) },
        title = { Text("Вызов") },
        text = { Text("Позвонить пользователю?") }
    )
}

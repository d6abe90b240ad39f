package ru.valnelix.app.call

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

private const val ACTION_CALL_ACCEPT = "ru.valnelix.app.CALL_ACCEPT"
private const val ACTION_CALL_STARTED = "ru.valnelix.app.CALL_STARTED"
private const val ACTION_CALL_FINISH = "ru.valnelix.app.CALL_FINISH"
private const val VINTI_HOST = "api.messenger.example"
private const val REQ_AUDIO = 1001

private const val ACTION_WEBRTC_OFFER = "ru.valnelix.app.WEBRTC_OFFER"
private const val ACTION_WEBRTC_ANSWER = "ru.valnelix.app.WEBRTC_ANSWER"
private const val ACTION_WEBRTC_ICE = "ru.valnelix.app.WEBRTC_ICE"

@Composable
private fun CallScreen(
    meId: Long,
    peerId: Long,
    callId: String?,
    incoming: Boolean,
    peerName: String?,
    subtitle: String?,
    avatarUrl: String?,
    connected: MutableState<Boolean>,
    callInProgress: MutableState<Boolean>,
    speakerOnState: State<Boolean>,
    speakerActive: State<Boolean>,
    statusText: State<String?>,
    mutedState: State<Boolean>,
    onMuteClick: () -> Unit,
    onDurationTick: (Int) -> Unit,
    onSpeakerClick: () -> Unit,
    onAuxClick: () -> Unit,
    onRejectCall: () -> Unit,
    onFinished: () -> Unit,
) {
    // таймер
    var seconds by remember { mutableStateOf(0) }

    // Keyed on callInProgress, so each flip cancels the running loop and starts over. A false
    // value resets the counter to 0. A true value shows 00:00 for the first second, then passes 1,
    // 2, 3… to onDurationTick until the key changes or the screen leaves composition.
    LaunchedEffect(callInProgress.value) {
        if (!callInProgress.value) {
            seconds = 0
            return@LaunchedEffect
        }
        // старт только когда звонок реально начался
        delay(1000)
        while (true) {
            seconds++
            onDurationTick(seconds)
            delay(1000)
        }
    }


    // Minutes are not wrapped into hours: 125 s shows "02:05", and 6000 s shows "100:00".
    val minutesPart = (seconds / 60).toString().padStart(2, '0')
    val secondsPart = (seconds % 60).toString().padStart(2, '0')

    val displayName =
        peerName ?: "Пользователь $peerId"

    // Инициалы для аватарки: первые буквы слов, максимум 2 символа
    val initials = remember(displayName) {
        // Up to the first two whitespace-separated words, one uppercase letter each: "  anna
        // maria ivanova" gives "AM". An empty peerName is not null, so it stays as the name,
        // splits to a single empty word, and falls back to "?".
        displayName
            .trim()
            .split(Regex("\\s+"))
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar()?.toString() }
            .joinToString("")
            .ifBlank { "?" }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With 0.7 below, the free height splits 65/35, so the block sits above the vertical
        // centre.
        Spacer(Modifier.weight(1.3f))

        // Аватар / фото
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // A blank URL counts as missing, so initials show instead of an empty image.
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "avatar",
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    text = initials,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Имя
        Text(
            text = displayName,
            style = MaterialTheme.typography.headlineSmall
        )

        // описание (если есть)
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Spacer(Modifier.height(20.dp))

        // Статусная строка
                val statusLabel = when {
            // если есть явный статус (например, причина), показываем его
            statusText.value != null -> statusText.value!!
            // если говорят, показываем "Разговор"
            callInProgress.value && connected.value -> "Разговор"
            // соединение есть, разговор ещё не начался
            connected.value -> "Соединение..."
            else -> "Идёт звонок"
        }

        // An explicit statusText always wins. After it, "Разговор" needs both callInProgress and
        // connected. callInProgress alone, without connected, falls through to "Идёт звонок" while
        // the timer still shows.
        Text(
            text = statusLabel,
            style = MaterialTheme.typography.headlineMedium
        )

        // таймер только когда реально пошёл разговор
        if (callInProgress.value) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "$minutesPart:$secondsPart",
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Spacer(Modifier.height(32.dp))

        // Кнопки
        if (incoming) {
            // Входящий звонок: принять / завершить (сбросить)
            Button(onClick = {
                Log.d("CALL_UI", "CLICK ACCEPT incoming=$incoming meId=$meId peerId=$peerId callId=$callId accepted=${connected.value}")
                if (callId != null && peerId > 0 && meId > 0) {
                    // Acceptance is sent only with a callId and both ids positive. Otherwise
                    // nothing is sent and connected stays false, so the button can be tapped
                    // again.
                    CallSignaling.sendCallAccept(meId = meId, peerId = peerId, callId = callId)
                    // Setting this locally disables the accept button and makes the red button
                    // send an end instead of a reject, whatever the peer answers.
                    connected.value = true
                } else {
                    Log.w("CALL_UI", "ACCEPT SKIP (bad args) incoming=$incoming meId=$meId peerId=$peerId callId=$callId")
                }
            },
                enabled = !connected.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (!connected.value) Color(0xFF2ECC71) else Color.Gray,
                    disabledContainerColor = Color.Gray,
                    disabledContentColor = Color.White
                ),
                modifier = Modifier
                    .height(40.dp)
                    .width(120.dp),
                shape = RoundedCornerShape(30.dp),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = if (!connected.value) 10.dp else 0.dp,
                    pressedElevation = 2.dp
                )
            ) {Text(text = "Принять") }

            Spacer(Modifier.height(16.dp))

            Button(
                onClick = {

                Log.d("CALL_UI", "CLICK END/REJECT incoming=$incoming meId=$meId peerId=$peerId callId=$callId accepted=${connected.value}")


                if (connected.value) {
                    // уже было connected=true → то есть входящий приняли, звонок идёт → реально завершаем
                    CallSignaling.sendCallEnd(
                        meId = meId,
                        peerId = peerId,
                        callId = callId
                    )
                    Log.d("CALL_UI", "sendCallEnd() sent, waiting CALL_FINISH broadcast")
                    // onFinished runs straight after the end is sent, in the same click. Nothing
                    // here waits for a reply.
                    onFinished()
                } else {
                    // ещё не принимали звонок. значит это отклонение входящего ДО начала разговора
                    onRejectCall()
                    // onRejectCall runs before the reject is sent. The reject carries no callId,
                    // only the two user ids.
                    CallSignaling.sendCallReject(
                        meId = meId,
                        peerId = peerId
                    )
                    Log.d("CALL_UI", "sendCallReject() sent, closing activity immediately")
                    onFinished()
                }
            },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE74C3C)
                ),
                modifier = Modifier
                    .height(40.dp)
                    .width(120.dp),
                shape = RoundedCornerShape(30.dp),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 10.dp,
                    pressedElevation = 2.dp
                )
            ) {
                Text("Сбросить")
            }

        } else {
                // исходящий звонок
            Button(
                onClick = {
                    Log.d("CALL_UI", "CLICK END outgoing incoming=$incoming meId=$meId peerId=$peerId callId=$callId")

                    // Всегда шлём END
                    CallSignaling.sendCallEnd(meId = meId, peerId = peerId, callId = callId)
                    Log.d("CALL_UI", "sendCallEnd() sent, closing activity now")
                    onFinished()
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE74C3C)
                ),
                modifier = Modifier
                    .height(40.dp)
                    .width(120.dp),
                shape = RoundedCornerShape(30.dp),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 10.dp,
                    pressedElevation = 2.dp
                )
            ) {
                Text("Завершить")
            }
        }
        Spacer(Modifier.weight(0.7f))

        // низ с “динвкл” и “mute”
        Row(
            modifier = Modifier
                .padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(onClick = onSpeakerClick) {
                // The label names the mode a tap switches to, not the current one. When
                // speakerOnState is true it offers the earpiece.
                Text(if (speakerOnState.value) "Ухо" else "Громкая")
            }
            Button(onClick = onMuteClick) {
                // Same pattern: while muted, the button offers to turn sound back on.
                Text(if (mutedState.value) "Вкл.звук" else "Выкл.звук")
            }

            // доп. тумблер (3-я кнопка)
            Button(
                onClick = onAuxClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor =
                        if (speakerActive.value) Color(0xFF1976D2)
                        else MaterialTheme.colorScheme.primary
                )
            ) {
                // This button is coloured by speakerActive, which is separate from speakerOnState
                // used for the speaker label.
                Text("Доп")
            }
        }

    }

}

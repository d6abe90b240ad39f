/*
 * Shows the full-screen call UI for a CallActivity. It feeds CallScreen with the activity's peer
 * data and state holders, and sends every button press back to activity methods. The reject and
 * end callbacks share the activity's missedCallEventSent flag when reporting a missed call event.
 * The end path then stops both tones, marks the end as user-driven and finishes the activity.
 */
package ru.valnelix.app.call

import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class CallActivityContent(
    private val activity: CallActivity
) {
    @Composable
    operator fun invoke()= Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Peer name, phone and avatar are unwrapped to plain values here. Call, speaker, mute
            // and status states are passed as holders for CallScreen to read itself. The duration
            // tick writes the elapsed seconds back to the activity.
            CallScreen(
                meId = activity.meId,
                peerId = activity.peerId,
                callId = activity.callId,
                incoming = activity.incoming,
                peerName = activity.peerNameState.value,
                subtitle = activity.peerPhoneState.value,
                avatarUrl = activity.peerAvatarUrlState.value,
                connected = activity.acceptedState,
                callInProgress = activity.callInProgressState,
                speakerOnState = activity.speakerOnState,
                speakerActive = activity.bluetoothOnState,
                statusText = activity.finishReasonState,
                mutedState = activity.mutedState,
                onMuteClick = { activity.toggleMute() },
                onDurationTick = { seconds: Int -> activity.callDurationSeconds = seconds },
                onSpeakerClick = { activity.toggleSpeaker() },
                onAuxClick = { activity.toggleBluetooth() },
                onRejectCall = {
                    activity.missedCallEventSent = true
                    activity.sendCallEventAsync(
                        durationSec = 0,
                        result = "missed",
                        reason = "rejected"
                    )
                },
                onFinished = {
                    Log.w("CALL_UI", "onEndCall() -> finish()")

                    activity.stopIncomingRingtone()
                    activity.stopRingbackTone()

                    // если нажали "Отбой" до accept — считаем пропущенным
                    if (!activity.incoming && !activity.acceptedState.value && !activity.missedCallEventSent) {
                        // This branch runs only for an outgoing call that was never accepted. The
                        // flag is set before sending so that a repeated end, which checks it,
                        // cannot report a second "no_answer" event.
                        activity.missedCallEventSent = true
                        activity.sendCallEventAsync(
                            durationSec = 0,
                            result = "missed",
                            reason = "no_answer"
                        )
                    }

                    activity.userPressedEnd = true
                    activity.callEndedExplicitly = true
                    activity.finish()
                }
            )
        }
}

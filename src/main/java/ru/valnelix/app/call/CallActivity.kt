package ru.valnelix.app.call

import android.Manifest
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import ru.valnelix.app.MainActivity
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.data.api.VintiApi
import ru.valnelix.app.serverBaseUrl
import ru.valnelix.app.serverWsUrl
import ru.valnelix.app.ui.theme.VintiTheme
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.delay

/**
 * All call state lives in fields and Compose states of this one instance. The receiver, the
 * Handler runnables and the button lambdas run on the main thread. The socket listener and the
 * PeerConnection observer run on library threads, which is why the listener only re-broadcasts and
 * the ICE-connected change is posted with runOnUiThread.
 */
class CallActivity : ComponentActivity() {

    /**
     * The one PeerConnection for this call, created on first use by ensurePeerConnection from the
     * mic-init, offer or answer path. onRemoteIce reads it directly and drops candidates while it
     * is still null. onDestroy closes it, disposes it and clears it.
     */
    private var peerConnection: PeerConnection? = null

    /**
     * Guards the process-level PeerConnectionFactory.initialize, so repeated CallActivity
     * instances in one process call it only once, while each instance still builds and disposes
     * its own factory.
     */
    companion object {
        /**
         * Volatile, so the unlocked fast-path read in ensureWebRtcInitializedOnce sees a true that
         * another thread wrote inside the lock.
         */
        @Volatile private var webrtcInitializedProcess = false
        private val webrtcInitLock = Any()

        /**
         * Double-checked locking. After the first success, callers return without taking the lock;
         * racing first callers queue on webrtcInitLock, and the inner check lets only one of them
         * initialize. If initialize throws, the flag stays false and the exception reaches
         * onCreate, which logs it and finishes; the next activity then tries again.
         */
        private fun ensureWebRtcInitializedOnce(appContext: Context) {
            if (webrtcInitializedProcess) return
            synchronized(webrtcInitLock) {
                if (!webrtcInitializedProcess) {
                    Log.d("CALL_WEBRTC", "PeerConnectionFactory.initialize (process-level) START")
                    // Takes the application context rather than the activity, because this
                    // initialization lasts for the whole process and not just this screen; the
                    // internal tracer is switched on here for the whole process.
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions
                            .builder(appContext.applicationContext)
                            .setEnableInternalTracer(true)
                            .createInitializationOptions()
                    )
                    // Set only after initialize returned normally, so an attempt that threw is not
                    // recorded as done.
                    webrtcInitializedProcess = true
                    Log.d("CALL_WEBRTC", "PeerConnectionFactory.initialize (process-level) OK")
                }
            }
        }
    }


    /**
     * Server call id. It starts from the intent extra and is replaced by any non-blank call_id in
     * a CALL_STARTED, CALL_ACCEPT, WEBRTC_OFFER or WEBRTC_ANSWER broadcast, and by onNewIntent
     * even when that gives null. Accept, reject and end signaling, call_event, SDP and ICE sends,
     * and the notification id all key on it.
     */
    var callId: String? = null
        private set

    /**
     * Assigned in onCreate only after process initialization succeeded. On the early-return path
     * it stays unset, and the dispose call in onDestroy then throws inside its try and is ignored.
     */
    private lateinit var peerConnectionFactory: PeerConnectionFactory
    private var eglBase: EglBase? = null

    // --- Прогресс ---
    var callDurationSeconds by mutableIntStateOf(0)
    /**
     * Keeps a call to one missed or cancelled call_event. The ring timeout, ОТМЕНИТЬ and onDestroy
     * each set it before they send, and the cancel link and onDestroy's outgoing-not-connected
     * branch check it first.
     */
    var missedCallEventSent = false
    /**
     * Set by every reject, end and cancel control. onDestroy sends the closing call_event and
     * CALL_END in its explicit-end branch only when this is true and the ids are valid.
     */
    var userPressedEnd = false
    /**
     * True when this side chose to close: buttons, both timeouts, or a remote finish. onDestroy's
     * system-destroy branch sends a fallback CALL_END only while this is false, so the peer is
     * still told when the system kills the screen mid-call.
     */
    var callEndedExplicitly = false

    // --- Аудио ---
    private var localMediaStream: MediaStream? = null
    /**
     * Non-null means call audio mode is on. enableCallAudioMode sets it and restoreAudioMode nulls
     * it, and the focus, speaker and Bluetooth methods do nothing while it is null.
     */
    private var audioManager: AudioManager? = null
    /**
     * Audio mode and speaker state captured before the first enableCallAudioMode, and put back by
     * restoreAudioMode.
     */
    private var prevAudioMode: Int = AudioManager.MODE_NORMAL
    private var prevSpeakerOn: Boolean = false
    /**
     * Partial wake lock that keeps the CPU running during the call. It is acquired without a
     * timeout, so only disableCpuWakeLock releases it.
     */
    private var cpuWakeLock: PowerManager.WakeLock? = null
    /**
     * Lets the proximity sensor blank the screen near the ear. It is acquired whenever the route
     * goes to the earpiece and released for speaker or Bluetooth.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Window brightness saved by enableProximity and restored by disableProximity; null falls back
     * to the system setting.
     */
    private var prevScreenBrightness: Float? = null
    /**
     * Kept so that abandonAudioFocus can release the same request object that was granted.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Sets the Bluetooth button colour and decides which way toggleBluetooth goes. The Bluetooth
     * enable and disable paths, enableCallAudioMode and restoreAudioMode write it.
     */
    internal var bluetoothOnState = mutableStateOf(false)

    /**
     * Audio module handed to this activity's factory; onDestroy releases it before disposing the
     * factory.
     */
    private var audioDeviceModule: org.webrtc.audio.JavaAudioDeviceModule? = null

    // --- Входящий звонок: рингтон + вибрация ---
    private var incomingRingtone: android.media.Ringtone? = null
    /**
     * True from a successful play() until stopIncomingRingtone. Together with vibrationActive and
     * ringtoneAudioForced, it lets stopIncomingRingtone return early when nothing is running.
     */
    private var incomingRingtoneActive: Boolean = false
    /**
     * Mode and speaker state saved before the ringtone forced MODE_NORMAL with the speaker on;
     * ringtoneAudioForced says they still have to be put back.
     */
    private var ringtonePrevAudioMode: Int = AudioManager.MODE_NORMAL
    private var ringtonePrevSpeakerOn: Boolean = false
    private var ringtoneAudioForced: Boolean = false
    /**
     * Shared by the ringtone fallback and startIncomingVibration, so one cancel() in
     * stopIncomingRingtone stops either. vibrationActive keeps a second waveform from starting.
     */
    private var vibrator: Vibrator? = null
    private var vibrationActive: Boolean = false

    /**
     * Install-once flag, the handler that was installed, and the default handler it replaced.
     * onDestroy puts the previous one back only if this handler is still the default.
     */
    private var crashHandlerInstalled = false
    private var crashHandler: Thread.UncaughtExceptionHandler? = null
    private var crashHandlerPrev: Thread.UncaughtExceptionHandler? = null

    /**
     * Marks the end as chosen here, so onDestroy does not treat it as a system kill, then
     * finishes. The caller has to send any signaling before calling this.
     */
    private fun endCallExplicitly() {
        callEndedExplicitly = true
        Log.w("CALL_GUARD", "endCallExplicitly() called")
        finish()
    }

    /**
     * Pending ring and connect timeouts, kept so they can be removed from finishHandler. Each
     * schedule method cancels its own previous one first.
     */
    private var ringTimeoutRunnable: Runnable? = null
    private var connectTimeoutRunnable: Runnable? = null
    /**
     * The ring timeout counts from onCreate in both directions. If the call is unanswered after 30
     * s the reason shows, and 2.5 s later the call closes, 32.5 s in all.
     */
    private val ringTimeoutMs = 30_000L
    /**
     * Counts from acceptance. If ICE has not connected 20 s after accept, the screen shows a
     * failure and closes 2.5 s later.
     */
    private val connectTimeoutMs = 20_000L
    /**
     * Outgoing ringback. The generator is created lazily, the flag gates the repeat loop, and the
     * runnable is kept so it can be removed on stop.
     */
    private var ringbackToneGen: android.media.ToneGenerator? = null
    private var ringbackActive = false
    private var ringbackRunnable: Runnable? = null
    /**
     * Main-looper handler shared by the timeouts, the ringback loop, the delayed closes and the
     * pending finish, so all of them run on the UI thread alongside the Compose states.
     */
    private val finishHandler = Handler(Looper.getMainLooper())
    private var pendingFinishRunnable: Runnable? = null
    /**
     * Non-null text replaces the status line and hides the incoming accept/reject row. The
     * timeouts and CALL_FINISH set it just before their delayed close.
     */
    internal var finishReasonState = mutableStateOf<String?>(null)
    /**
     * True once either side accepted. Both timeouts, the Bluetooth receiver and the UI branches
     * read it. The accept button and the CALL_ACCEPT broadcast set it, and onCreate resets it to
     * false.
     */
    internal val acceptedState = mutableStateOf(false)
    /**
     * Set when ICE reports CONNECTED or COMPLETED. It starts the duration timer, cancels the
     * connect timeout, switches to the in-call buttons and makes onDestroy send the completed
     * call_event.
     */
    internal val callInProgressState = mutableStateOf(false) // соединение пошло
    // --- WS звонков (CallActivity отдельный клиент /ws) ---
    private val callWsClient = okhttp3.OkHttpClient()
    /**
     * The open socket, or null. onClosed and onFailure also null it from the listener thread, and
     * finish or destroy close it with code 1000.
     */
    private var callWs: okhttp3.WebSocket? = null
    private val callWsUrl = serverWsUrl

    /**
     * Removes the queued runnable, if any, and forgets it; does nothing when nothing is scheduled.
     * cancelConnectTimeout below works the same way for the connect timeout.
     */
    private fun cancelRingTimeout() {
        ringTimeoutRunnable?.let { finishHandler.removeCallbacks(it) }
        ringTimeoutRunnable = null
    }

    private fun cancelConnectTimeout() {
        connectTimeoutRunnable?.let { finishHandler.removeCallbacks(it) }
        connectTimeoutRunnable = null
    }

    /**
     * Loops the supervisory ringtone tone for an outgoing call. Each run plays 2000 ms and reposts
     * itself 3000 ms later, so a tone starts at 0 s, 3 s, 6 s and so on until stopRingbackTone
     * clears the flag. The ToneGenerator uses STREAM_VOICE_CALL at volume 80 of 100.
     */
    private fun startRingbackTone() {
        // рингбек только для исходящего
        if (incoming || ringbackActive) return
        // The flag is set before the generator exists, so a second call returns early. It is reset
        // if creation fails, so a later call can retry.
        ringbackActive = true

        try {
            if (ringbackToneGen == null) {
                // STREAM_VOICE_CALL — то, что слышно в телефоне
                ringbackToneGen = android.media.ToneGenerator(
                    AudioManager.STREAM_VOICE_CALL,
                    80 // громкость 0..100
                )
            }
        } catch (e: Throwable) {
            Log.e("CALL_AUDIO", "Failed to create ToneGenerator", e)
            ringbackActive = false
            return
        }

        // The runnable checks the flag first, so a run that was already dequeued when stop
        // happened plays nothing and does not repost.
        ringbackRunnable = object : Runnable {
            override fun run() {
                if (!ringbackActive) return
                try {
                    // TONE_SUP_RINGTONE — классический "гудок ожидания"
                    ringbackToneGen?.startTone(android.media.ToneGenerator.TONE_SUP_RINGTONE, 2000)
                } catch (e: Throwable) {
                    Log.e("CALL_AUDIO", "startTone failed", e)
                }
                // Reposts even after a startTone failure, which keeps the cadence until stop.
                finishHandler.postDelayed(this, 3000)
            }
        }

        finishHandler.post(ringbackRunnable!!)
        Log.d("CALL_AUDIO", "Ringback START")
    }

    /**
     * Does nothing once stopped. Otherwise it clears the flag and removes the loop before stopping
     * and releasing, so no queued run touches the released generator. Accept, CALL_FINISH and
     * onDestroy call it.
     */
    internal fun stopRingbackTone() {
        if (!ringbackActive && ringbackToneGen == null) return
        ringbackActive = false

        ringbackRunnable?.let { finishHandler.removeCallbacks(it) }
        ringbackRunnable = null

        try {
            ringbackToneGen?.stopTone()
        } catch (e: Throwable) {
            Log.e("CALL_AUDIO", "stopTone failed", e)
        }

        try {
            ringbackToneGen?.release()
        } catch (e: Throwable) {
            Log.e("CALL_AUDIO", "ToneGenerator release failed", e)
        }
        // Nulled so that a later startRingbackTone builds a fresh generator.
        ringbackToneGen = null

        Log.d("CALL_AUDIO", "Ringback STOP")
    }

    /**
     * Repeating vibration for incoming calls. Repeat index 0 gives a cycle of off 0 ms, on 600 ms,
     * off 800 ms, 1.4 s in all, until vibrator.cancel(). It is called just after
     * startIncomingRingtone, so if the ringtone's fallback vibration is already running, the flag
     * makes this return.
     */
    private fun startIncomingVibration() {
        try {
            if (vibrationActive) return

            // Stored in the field so stopIncomingRingtone can cancel it.
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            // Паттерн: ждём 0мс → 600мс вибро → 800мс пауза → повтор
            val pattern = longArrayOf(0L, 600L, 800L)

            val effect = VibrationEffect.createWaveform(
                pattern,
                0 // repeat с индекса 0
            )

            vibrator?.vibrate(effect)
            // Set only after vibrate() returned without throwing.
            vibrationActive = true

            Log.d("CALL_AUDIO", "Incoming vibration START")

        } catch (e: Throwable) {
            Log.e("CALL_AUDIO", "Incoming vibration FAILED", e)
        }
    }

    /**
     * Plays the default ringtone for an incoming call. It first saves the audio mode and speaker
     * state and forces MODE_NORMAL with the speaker on; if playback throws, it starts a 500/1000
     * ms vibration instead. It returns at once for an outgoing call or when the ringtone is
     * already playing.
     */
    private fun startIncomingRingtone() {
        // рингтон только для входящего
        if (!incoming || incomingRingtoneActive) return

        // --- Принудительно включаем обычный аудио-режим для рингтона ---
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Сохраняем текущие настройки (чтобы потом вернуть)
        ringtonePrevAudioMode = am.mode
        ringtonePrevSpeakerOn = am.isSpeakerphoneOn
        // Set before the route changes, so the restore still runs if playback below throws.
        ringtoneAudioForced = true

        // Для обычного воспроизведения (не call routing)
        am.mode = AudioManager.MODE_NORMAL
        // The speaker is forced on so the ringtone is heard out loud; on accept,
        // enableCallAudioMode switches to the earpiece.
        am.isSpeakerphoneOn = true

        try {
            // 1) Рингтон телефона (системная мелодия)
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // Asks RingtoneManager for the user's default ringtone URI and keeps the resulting
            // Ringtone so it can be stopped later.
            incomingRingtone = RingtoneManager.getRingtone(this, uri)

            incomingRingtone?.play()
            incomingRingtoneActive = true
            Log.d("CALL_AUDIO", "Incoming ringtone START")
        } catch (e: Throwable) {
            Log.e("CALL_AUDIO", "Failed to start incoming ringtone", e)

            // 2) Fallback: вибрация, если рингтон не сыграл
            try {
                // Fallback vibration, started only when none is running yet: off 0 ms, on 500 ms,
                // off 1000 ms, repeated from index 0.
                if (!vibrationActive) {
                    vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                    // Паттерн вибрации: подождать 0мс, вибрировать 500мс, пауза 1000мс, повтор
                    val pattern = longArrayOf(0L, 500L, 1000L)

                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
                    vibrationActive = true
                    Log.d("CALL_AUDIO", "Incoming vibration START")
                }
            } catch (e2: Throwable) {
                Log.e("CALL_AUDIO",  "Failed to start vibration", e2)
            }
        }
    }

    /**
     * Puts back the mode and speaker state saved by startIncomingRingtone, speaker first and then
     * mode. It runs once per forcing, because the flag is cleared even if the restore threw.
     */
    private fun restoreIncomingRingtoneAudioRouteIfNeeded() {
        if (!ringtoneAudioForced) return
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.isSpeakerphoneOn = ringtonePrevSpeakerOn
            am.mode = ringtonePrevAudioMode
            Log.d("CALL_AUDIO", "Incoming ringtone audio route RESTORED: mode=${am.mode} speaker=${am.isSpeakerphoneOn}")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "restoreIncomingRingtoneAudioRouteIfNeeded FAILED", t)
        }
        ringtoneAudioForced = false
    }

    /**
     * Stops the ringtone and vibration and restores the ringtone route. It returns early when none
     * of the three is active, so repeat calls from accept, finish and destroy do nothing.
     */
    internal fun stopIncomingRingtone() {
        // если уже всё остановлено — просто выходим
        if (!incomingRingtoneActive && !vibrationActive && !ringtoneAudioForced) return

        // 1) Останавливаем рингтон
        try {
            incomingRingtone?.stop()
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "Failed to stop incoming ringtone", t)
        }

        // Cleared even if stop() threw, so the flag does not stay set for a ringtone that is gone.
        incomingRingtone = null
        incomingRingtoneActive = false
        Log.d("CALL_AUDIO", "Incoming ringtone STOP")

        // 2) Останавливаем вибрацию
        try {
            vibrator?.cancel()
            vibrationActive = false
            Log.d("CALL_AUDIO", "Incoming vibration STOP")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "Failed to stop vibration", t)
        }

        // 3) Восстанавливаем аудио-режим: mode + speaker
        restoreIncomingRingtoneAudioRouteIfNeeded()
    }

    /**
     * Arms the 30 s no-answer timeout and replaces any earlier one. When it fires, it shows the
     * reason, waits 2.5 s, sends a missed call_event and, when the ids are known, CALL_END, then
     * closes. The inner 2.5 s block is posted directly and has no handle, so cancelRingTimeout
     * cannot stop it once the outer runnable has run.
     */
    private fun scheduleRingTimeout() {
        cancelRingTimeout()
        ringTimeoutRunnable = Runnable {
            // если уже принят — не трогаем
            if (acceptedState.value) return@Runnable

            Log.w("CALL_UI", "RING TIMEOUT")
            finishReasonState.value = "Не ответили"

            finishHandler.postDelayed({
                // Set before sending, so onDestroy's outgoing branch does not send a second missed
                // event.
                missedCallEventSent = true
                sendCallEventAsync(
                    durationSec = 0,
                    result = "missed",
                    reason = "no_answer"
                )

                // если call_id ещё не пришёл — signaling отправить нельзя
                if (callId != null && peerId > 0 && meId > 0) {
                    Log.w("CALL_UI", "Ring timeout -> sending CALL_END")
                    CallSignaling.sendCallEnd(meId, peerId, callId)
                } else {
                    Log.w("CALL_UI", "Ring timeout -> CALL_END skipped (bad ids)")
                }

                // Marks the end as chosen here, so onDestroy's fallback branch does not send
                // CALL_END again.
                callEndedExplicitly = true
                finish()
            }, 2500)
        }
        finishHandler.postDelayed(ringTimeoutRunnable!!, ringTimeoutMs)
    }

    /**
     * Arms the 20 s connect timeout after acceptance and replaces any earlier one. It acts only if
     * the call was accepted and ICE still has not connected, then shows the failure and closes 2.5
     * s later.
     */
    private fun scheduleConnectTimeout() {
        cancelConnectTimeout()
        connectTimeoutRunnable = Runnable {
            // если соединение уже установлено — не трогаем
            if (callInProgressState.value) return@Runnable
            // если не принято — это другой таймаут
            if (!acceptedState.value) return@Runnable

            Log.w("CALL_UI", "CONNECT TIMEOUT")
            finishReasonState.value = "Не удалось подключиться"

            finishHandler.postDelayed({
                callEndedExplicitly = true
                finish()
            }, 2500)
        }
        finishHandler.postDelayed(connectTimeoutRunnable!!, connectTimeoutMs)
    }

    /**
     * Removes whatever scheduleFinish posted. The accept paths and the remote SDP paths call it.
     */
    private fun cancelPendingFinish() {
        pendingFinishRunnable?.let { finishHandler.removeCallbacks(it) }
        pendingFinishRunnable = null
    }

    private fun scheduleFinish(reason: String) {
        cancelPendingFinish()
        pendingFinishRunnable = Runnable {
            Log.w(
                "CALL_UI",
                "scheduleFinish IGNORED -> auto finish disabled reason=$reason accepted=${acceptedState.value} inProgress=${callInProgressState.value} webrtcStarted=$webrtcStarted"
            )
        }

        finishHandler.postDelayed(pendingFinishRunnable!!, 1200)
        Log.w(
            "CALL_UI",
            "scheduleFinish posted (1200ms) reason=$reason accepted=${acceptedState.value} inProgress=${callInProgressState.value} webrtcStarted=$webrtcStarted"
        )
    }

    // входящий ли звонок
    var incoming: Boolean = false
        /**
         * Set only by onCreate and onNewIntent, from the "incoming" extra, which is false when
         * missing. It decides between ringtone and ringback, which side sends the SDP offer, which
         * button layout shows, and who counts as caller in call_event.
         */
        private set

    /**
     * Single dispatch point for in-app call broadcasts, including those re-sent by this activity's
     * socket listener. It runs on the main thread, so it can touch Compose state and finishHandler
     * directly.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val act = intent?.action
            val reason = intent?.getStringExtra("reason")
            val extras = intent?.extras
            // Renders every extra as key=value, for the log line only.
            val extrasStr = extras?.keySet()?.joinToString { "$it=${extras.get(it)}" }

            Log.d(
                "CALL_UI",
                "CallActivity onReceive act=$act reason=$reason extras=[$extrasStr] accepted=${acceptedState.value} webrtcStarted=$webrtcStarted"
            )

            // A null intent is logged above and otherwise ignored.
            if (intent == null) return

            when (act) {
                // Takes the server-assigned call id and peer. Blank ids and non-positive peers are
                // ignored, so values already known are not wiped.
                ACTION_CALL_STARTED -> {
                    val cid = intent.getStringExtra("call_id")
                    val pid = intent.getLongExtra("peer_id", -1L)
                    if (!cid.isNullOrBlank()) callId = cid
                    if (pid > 0) peerId = pid
                    Log.d("CALL_UI", "CALL_STARTED captured callId=$callId peerId=$peerId incoming=$incoming")
                }
                // A remote end of any kind stops all ringing, shows a reason and closes after 2.5
                // s, reopening MainActivity when needed. For example, the socket's call_reject
                // gives reason call_reject and shows "Отклонён", while its call_end matches no
                // case and shows "Звонок завершён".
                ACTION_CALL_FINISH -> {
                    Log.w("CALL_UI", "CALL_FINISH received reason=$reason")
                    stopIncomingRingtone()
                    stopRingbackTone()
                    cancelIncomingCallNotification()

                    val text = when (reason) {
                        "no_answer" -> "Не ответили"
                        "rejected", "call_reject" -> "Отклонён"
                        "busy" -> "Занято"
                        else -> "Звонок завершён"
                    }

                    finishReasonState.value = text

                    finishHandler.postDelayed({
                        callEndedExplicitly = true
                        finishWithNavigationIfNeeded()
                    }, 2500)
                }

                // Acceptance from the server, for caller and callee alike. It marks the call
                // accepted, stops ringing, switches to call audio on the earpiece, prepares the
                // mic when allowed, and swaps the ring timeout for the connect timeout.
                ACTION_CALL_ACCEPT -> {
                    val cid = intent.getStringExtra("call_id")
                    val pid = intent.getLongExtra("peer_id", -1L)
                    if (!cid.isNullOrBlank()) callId = cid
                    if (pid > 0) peerId = pid
                    acceptedState.value = true
                    cancelIncomingCallNotification()
                    stopIncomingRingtone()
                    stopRingbackTone()
                    cancelPendingFinish()

                    // stopIncomingRingtone ran just above, so on the incoming side the ringtone
                    // route is already undone when enableCallAudioMode takes its first snapshot,
                    // and restoreAudioMode later returns to the state from before the ringtone.
                    enableCallAudioMode()

                    val audioManager =
                        getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    // 🔹 ЗВОНОК НАЧИНАЕТСЯ ВСЕГДА НА ТЕЛЕФОН
                    audioManager.isSpeakerphoneOn = false

                    // мик можно переинициализировать если нужно
                    if (ensureMicPermission()) {
                        // The mic track is created here without waiting; if permission is missing,
                        // onRequestPermissionsResult creates it later.
                        initMicAudioIfPossible()
                    }
                    // The ring timeout is removed before the connect timeout is armed; both use
                    // finishHandler.
                    cancelRingTimeout()
                    scheduleConnectTimeout()

                    Log.d("CALL_UI", "CALL_ACCEPT captured callId=$callId peerId=$peerId incoming=$incoming")

                    // только инициатор шлёт OFFER
                    if (!incoming) {
                        // The caller starts the SDP offer. startOfferIfPossible needs callId, so a
                        // CALL_ACCEPT without one only logs there.
                        startOfferIfPossible()
                    }
                }

                // Remote SDP offer, which reaches the callee; from_user_id is used only in the
                // log.
                ACTION_WEBRTC_OFFER -> {
                    // A missing sdp becomes an empty string and is still passed on, so the problem
                    // shows up in setRemoteDescription's error log.
                    val sdp = intent.getStringExtra("sdp").orEmpty()
                    val fromUserId = intent.getLongExtra("from_user_id", -1L)
                    val cid = intent.getStringExtra("call_id")
                    if (!cid.isNullOrBlank()) callId = cid
                    Log.d("CALL_WEBRTC", "WEBRTC_OFFER broadcast received callId=$callId fromUser=$fromUserId sdpLen=${sdp.length}")

                    cancelPendingFinish()
                    onRemoteOffer(sdp)
                }

                // Remote SDP answer, which reaches the caller after its offer.
                ACTION_WEBRTC_ANSWER -> {
                    val sdp = intent.getStringExtra("sdp").orEmpty()
                    val cid = intent.getStringExtra("call_id")
                    if (!cid.isNullOrBlank()) callId = cid
                    Log.d("CALL_WEBRTC", "WEBRTC_ANSWER broadcast received callId=$callId sdpLen=${sdp.length}")

                    cancelPendingFinish()
                    onRemoteAnswer(sdp)
                }

                // Remote ICE candidate. A missing sdpMLineIndex arrives as -1, and onRemoteIce
                // drops it.
                ACTION_WEBRTC_ICE -> {
                    val cand = intent.getStringExtra("candidate").orEmpty()
                    val mid = intent.getStringExtra("sdpMid")
                    val mline = intent.getIntExtra("sdpMLineIndex", -1)

                    Log.d("CALL_WEBRTC", "WEBRTC_ICE broadcast received mid=$mid mLine=$mline candLen=${cand.length}")
                    onRemoteIce(cand, mid, mline)
                }
            }
        }
    }

    /**
     * -1 means unknown; every signaling, event and ICE send requires a positive value.
     */
    internal var peerId: Long = -1L
    /**
     * 0 when AuthPrefs has no user; the socket and every send require a positive value.
     */
    internal var meId: Long = 0L
    /**
     * Blank until onCreate copies serverBaseUrl into it; sendCallEventAsync and
     * refreshPeerFromDialogs skip their work while it is blank.
     */
    private var baseUrl: String = ""

    /**
     * Peer display state read by the UI. It is seeded from the intent extras and can later be
     * replaced by refreshPeerFromDialogs or onNewIntent.
     */
    val peerNameState = mutableStateOf<String?>(null)
    val peerPhoneState = mutableStateOf<String?>(null)
    val peerAvatarUrlState = mutableStateOf<String?>(null)

    /**
     * Intent values kept as received, with the avatar already normalized, before they are copied
     * into the states.
     */
    private var peerNameExtra: String? = null
    private var peerPhoneExtra: String? = null
    private var peerAvatarUrlExtra: String? = null
    /**
     * Read by the duplicate-offer guard, by the cancel path's CALL_END and in logs. Nothing in
     * this class assigns it, so it changes only through its public setter.
     */
    var webrtcStarted = false
    /**
     * Local mic track and its source. Both stay null until initMicAudioIfPossible, which treats
     * either one being set as done; toggleMute enables or disables the track.
     */
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null

    /**
     * Setup order matters: crash handler first, then ids from the intent, ringing, the socket,
     * WebRTC initialization (finishing on failure), the factory and the receivers, then the
     * outgoing offer and the ring timeout, and the UI last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the call show over the lock screen and wake the display, using the API 27 methods
        // or the older window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Keeps the screen on until call audio mode clears the flag, and asks for the keyguard to
        // be dismissed.
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        // Installed before the rest of setup, so a crash during setup is also written to the crash
        // file.
        installCrashHandlerOnce()

        // KEEP_SCREEN_ON is added again here, together with NOT_TOUCH_MODAL, which lets touches
        // outside the window pass to the windows behind it.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )

        val auth = AuthPrefs(this)
        // 0 when no user is stored, which blocks the socket, the signaling and the events.
        meId = auth.getUserId() ?: 0L
        peerId = intent.getLongExtra("peer_id", -1L)
        incoming = intent.getBooleanExtra("incoming", false)
        callId = intent.getStringExtra("call_id")
        // An outgoing call enters call audio mode at once: earpiece, focus, and the wake and
        // proximity locks. An incoming call stays in the ringtone's MODE_NORMAL with the speaker
        // on until acceptance runs this.
        if (!incoming) {
            enableCallAudioMode()
        }

        peerNameExtra = intent.getStringExtra("peer_name")
        peerPhoneExtra = intent.getStringExtra("peer_phone")
        // Relative avatar paths become absolute URLs against serverBaseUrl before the image loader
        // sees them.
        peerAvatarUrlExtra = normalizeAvatarUrl(intent.getStringExtra("peer_avatar_url"))

        Log.d(
            "CALL_DEBUG",
            "incoming=$incoming peerId=$peerId callId=$callId peerNameExtra='$peerNameExtra' peerPhoneExtra='$peerPhoneExtra'"
        )

        peerNameState.value = peerNameExtra
        peerPhoneState.value = peerPhoneExtra
        peerAvatarUrlState.value = peerAvatarUrlExtra

        baseUrl = serverBaseUrl

        // True when the activity was launched through an action starting with the INCOMING_CALL_
        // prefix or through a valnelix: URI.
        val routedAsIncoming =
            intent.action?.startsWith("ru.valnelix.app.INCOMING_CALL_") == true ||
                    intent.data?.scheme == "valnelix"

        // The notification is cancelled here and again a few lines below; cancelling it twice has
        // no further effect.
        if (incoming) {
            startIncomingRingtone()
            startIncomingVibration()
            cancelIncomingCallNotification()
        }

        // Name, phone and avatar are fetched from the dialogs list only for incoming calls started
        // through that route.
        if (incoming && routedAsIncoming) {
            refreshPeerFromDialogs()
        }

        // --- Open call WS ---
        connectCallWsIfNeeded()
        // --- /Open call WS ---

        Log.d("CALL_UI", "CallActivity onCreate incoming=$incoming meId=$meId peerId=$peerId callId=$callId intentExtras=${intent.extras?.keySet()}")

        // На всякий случай подчистим уведомление
        cancelIncomingCallNotification()

        // If process initialization throws, the screen closes before the factory and the receivers
        // exist, and onDestroy's cleanup then meets these unset objects inside its try blocks.
        try {
            ensureWebRtcInitializedOnce(applicationContext)
        } catch (e: Throwable) {
            Log.e("CALL_WEBRTC", "PeerConnectionFactory.initialize FAILED", e)
            finish()
            return
        }
        // Audio module with the hardware echo canceller and noise suppressor turned off, so
        // WebRTC's software processing applies instead of the device's. Record and playback errors
        // go to the two callback classes.
        audioDeviceModule = org.webrtc.audio.JavaAudioDeviceModule.builder(this)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setAudioRecordErrorCallback(CallAudioRecordErrorCallback())
            .setAudioTrackErrorCallback(CallAudioTrackErrorCallback())
            .createAudioDeviceModule()

        // A factory bound to this module; it is created for each activity and disposed in
        // onDestroy.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()
        Log.d("CALL_WEBRTC", "PeerConnectionFactory obtained (AUDIO-ONLY)")

        val filter = IntentFilter().apply {
            addAction(ACTION_CALL_FINISH)
            addAction(ACTION_CALL_ACCEPT)
            addAction(ACTION_CALL_STARTED)

            addAction(ACTION_WEBRTC_OFFER)
            addAction(ACTION_WEBRTC_ANSWER)
            addAction(ACTION_WEBRTC_ICE)
        }

        val bluetoothFilter = IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        }

        // Registered as not exported, so it receives broadcasts from this app; the socket listener
        // addresses each intent to its own package.
        try {
            ContextCompat.registerReceiver(
                this,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            Log.d("CALL_UI", "receiver REGISTERED in onCreate")
        } catch (e: Exception) {
            Log.e("CALL_UI", "receiver REGISTER FAILED: ${e.message}")
        }

        // Headset connection changes move the audio to or from Bluetooth while a call is accepted.
        try {
            ContextCompat.registerReceiver(
                this,
                bluetoothReceiver,
                bluetoothFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            Log.d("CALL_BT", "bluetoothReceiver REGISTERED in onCreate")
        } catch (e: Exception) {
            Log.e("CALL_BT", "bluetoothReceiver REGISTER FAILED: ${e.message}")
        }

        // The caller announces the call through CallSignaling and starts ringback, but only when
        // both ids are positive; without them the screen still waits and the ring timeout closes
        // it.
        if (!incoming && peerId > 0 && meId > 0) {
            CallSignaling.sendCallOffer(meId, peerId)
            startRingbackTone()

        }
        // Reset before the ring timeout is armed, because the timeout checks it when it fires.
        acceptedState.value = false
        // Armed for incoming and outgoing calls alike.
        scheduleRingTimeout()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }


        setContent {

            // 🎨 THEME FROM SETTINGS (SharedPreferences)
            val prefs = remember {
                getSharedPreferences("valnelix_settings", Context.MODE_PRIVATE)
            }

            // Read once and remembered, so a theme change in settings shows only after the
            // activity is recreated.
            val isDarkTheme = remember {
                prefs.getBoolean("dark_theme", true)
            }

            VintiTheme(
                darkTheme = isDarkTheme,
                dynamicColor = true
            ) {

                val peerName by peerNameState
                val peerPhone by peerPhoneState
                val peerAvatarUrl by peerAvatarUrlState

                // Reading .value here subscribes the theme block to these states, so any change to
                // them recomposes the screen.
                val finishReason = finishReasonState.value
                val accepted = acceptedState.value
                val inProgress = callInProgressState.value

                // the in-call timer: a tick a second while the talk is on
                LaunchedEffect(inProgress) {
                    // inProgress is fixed for one run of the effect, and when it turns false the
                    // key change cancels the loop. The counter is not reset, so a later reconnect
                    // continues from the same number.
                    while (inProgress) {
                        delay(1000)
                        callDurationSeconds++
                    }
                }

                val speaker by speakerOnState
                val muted by mutedState
                val bluetoothOn by bluetoothOnState

                // Recomputed only when the seconds or inProgress change. For example, 125 s gives
                // 2 and 5, shown as "02:05"; the text is empty while the call is not in progress.
                val durationText = remember(callDurationSeconds, inProgress) {
                    if (!inProgress) ""
                    else {
                        val m = callDurationSeconds / 60
                        val s = callDurationSeconds % 60
                        "%02d:%02d".format(m, s)
                    }
                }

                // A blank URL counts as no avatar, so the initial letter shows instead.
                val hasAvatar = !peerAvatarUrl.isNullOrBlank()

                // Local toggle. Tapping the avatar swaps the photo for "▶" and also removes the
                // blurred background; with no avatar, the tap changes nothing visible.
                var isPlayingAvatar by remember { mutableStateOf(true) }

                Scaffold { padding ->

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .background(MaterialTheme.colorScheme.background)
                    ) {

                        // 🔥 Размытый фон
                        if (hasAvatar && isPlayingAvatar) {
                            // The same image, cropped to fill the screen and blurred by 35 dp,
                            // serves as the backdrop.
                            AsyncImage(
                                model = peerAvatarUrl,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .blur(35.dp)
                            )
                        }

                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {

                            // 🔊 Аватар / видео
                            Box(
                                modifier = Modifier
                                    .size(180.dp)
                                    .clickable {
                                        isPlayingAvatar = !isPlayingAvatar
                                    }
                            ) {

                                Card(
                                    shape = CircleShape,
                                    elevation = CardDefaults.cardElevation(10.dp),
                                    modifier = Modifier.fillMaxSize()
                                ) {

                                    // Shows the photo, the paused placeholder, or the first letter
                                    // of the name.
                                    when {
                                        hasAvatar && isPlayingAvatar -> {
                                            AsyncImage(
                                                model = peerAvatarUrl,
                                                contentDescription = null,
                                                contentScale = ContentScale.Crop,
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }

                                        hasAvatar && !isPlayingAvatar -> {
                                            Box(
                                                modifier = Modifier.fillMaxSize(),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text("▶", fontSize = 36.sp)
                                            }
                                        }

                                        else -> {
                                            Box(
                                                modifier = Modifier.fillMaxSize(),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // First non-space letter, upper-cased: "  anna"
                                                // gives "A", and a null or blank name gives "?".
                                                Text(
                                                    text = peerName.orEmpty()
                                                        .trim()
                                                        .firstOrNull()
                                                        ?.uppercase()
                                                        ?: "?",
                                                    fontSize = 40.sp
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.height(16.dp))

                            // Имя собеседника
                            Text(
                                text = peerName?.takeIf { it.isNotBlank() } ?: "Собеседник"
                            )

                            Spacer(Modifier.height(6.dp))

                            // телефон собеседника (если пришёл)
                            val phone = peerPhone?.takeIf { it.isNotBlank() }
                            if (phone != null) {
                                Text(
                                    text = phone,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.alpha(0.75f)
                                )
                            }

                            Spacer(Modifier.height(8.dp))

                            // Статус
                            Text(
                                text = when {
                                    // The first match wins: a finish reason beats the running
                                    // timer, which beats the waiting texts. For example, an
                                    // outgoing call that is accepted but whose ICE has not yet
                                    // connected shows "Соединение…".
                                    finishReason != null -> finishReason
                                    inProgress -> durationText
                                    !incoming && !accepted -> "Ожидание ответа…"
                                    incoming && !accepted -> "Входящий звонок…"
                                    accepted && !inProgress -> "Соединение…"
                                    else -> ""
                                },
                                modifier = Modifier.alpha(0.75f)
                                )

                            Spacer(Modifier.height(32.dp))

                            // 🔘 Кнопки
                            when {
                                // ===== INCOMING screen =====
                                incoming && !accepted && finishReason == null -> {

                                    // Shown while an incoming call is neither accepted nor
                                    // finished.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceEvenly
                                    ) {

                                        // ❌ Отклонить
                                        IconButton(
                                            onClick = {
                                                Log.w("CALL_UI", "INCOMING REJECT pressed")

                                                userPressedEnd = true

                                                if (peerId > 0 && meId > 0) {
                                                    // The reject goes out only with valid ids and a
                                                    // known callId; the screen closes either way.
                                                    if (!callId.isNullOrBlank()) {
                                                        CallSignaling.sendCallReject(
                                                            meId,
                                                            peerId,
                                                            callId
                                                        )
                                                    }
                                                }

                                                endCallExplicitly()
                                            },
                                            modifier = Modifier
                                                .size(72.dp)
                                                .background(Color.Red, shape = CircleShape)
                                        ) {
                                            Icon(
                                                Icons.Default.CallEnd,
                                                contentDescription = "Reject",
                                                tint = Color.White
                                            )
                                        }

                                        // ✅ Принять — только если есть id
                                        if (peerId > 0 && meId > 0 && !callId.isNullOrBlank()) {
                                            // Accept is drawn only once both ids and callId are
                                            // known; until then, only reject shows.
                                            IconButton(
                                                onClick = {
                                                    stopIncomingRingtone()
                                                    Log.w("CALL_UI", "INCOMING ACCEPT pressed")

                                                    acceptedState.value = true
                                                    cancelPendingFinish()
                                                    cancelRingTimeout()

                                                    // сигнализация уже есть
                                                    scheduleConnectTimeout()

                                                    if (ensureMicPermission()) {
                                                        // The accept is sent only when the mic is already
                                                        // allowed. Otherwise the permission request is
                                                        // raised and onRequestPermissionsResult sends the
                                                        // accept after a grant. acceptedState is set first
                                                        // either way, so the UI leaves the ringing layout at
                                                        // once.
                                                        CallSignaling.sendCallAccept(
                                                            meId,
                                                            peerId,
                                                            callId ?: return@IconButton
                                                        )
                                                    }
                                                },
                                                modifier = Modifier
                                                    .size(72.dp)
                                                    .background(
                                                        Color(0xFF2ECC71),
                                                        shape = CircleShape
                                                    )
                                            ) {
                                                Icon(
                                                    Icons.Default.Call,
                                                    contentDescription = "Accept",
                                                    tint = Color.White
                                                )
                                            }
                                        }
                                    }
                                }

                                // ===== IN CALL screen =====
                                inProgress -> {

                                    // Shown once ICE has connected. The mute, speaker and
                                    // Bluetooth buttons turn red, orange and blue while their
                                    // state is on, and call the toggle methods.
                                    Column(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Center
                                    ) {

                                        //  СРЕДНИЙ РЯД
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(bottom = 16.dp),
                                            horizontalArrangement = Arrangement.Center
                                        ) {

                                            // ОБНОВИТЬ (пока заглушка)
                                            IconButton(
                                                onClick = {
                                                    // здесь потом обновим экран звонка
                                                },
                                                modifier = Modifier
                                                    .size(64.dp)
                                                    .background(
                                                        MaterialTheme.colorScheme.secondary,
                                                        shape = CircleShape
                                                    )
                                            ) {
                                                Icon(
                                                    Icons.Default.Refresh,
                                                    contentDescription = "Refresh",
                                                    tint = Color.White
                                                )
                                            }
                                        }

                                        //  НИЖНИЙ РЯД
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceEvenly
                                        ) {

                                            // МИКРОФОН
                                            IconButton(
                                                onClick = { toggleMute() },
                                                modifier = Modifier
                                                    .size(64.dp)
                                                    .background(
                                                        if (muted) Color.Red else MaterialTheme.colorScheme.primary,
                                                        shape = CircleShape
                                                    )
                                            ) {
                                                Icon(
                                                    Icons.Default.MicOff,
                                                    contentDescription = "Mute",
                                                    tint = Color.White
                                                )
                                            }

                                            // ГРОМКАЯ
                                            IconButton(
                                                onClick = { toggleSpeaker() },
                                                modifier = Modifier
                                                    .size(64.dp)
                                                    .background(
                                                        if (speaker) Color(0xFFF39C12) else MaterialTheme.colorScheme.primary,
                                                        shape = CircleShape
                                                    )
                                            ) {
                                                Icon(
                                                    Icons.Default.VolumeUp,
                                                    contentDescription = "Speaker",
                                                    tint = Color.White
                                                )
                                            }

                                            // BLUETOOTH ✅
                                            IconButton(
                                                onClick = { toggleBluetooth() },
                                                modifier = Modifier
                                                    .size(64.dp)
                                                    .background(
                                                        if (bluetoothOn) Color(0xFF3498DB) else MaterialTheme.colorScheme.primary,
                                                        shape = CircleShape
                                                    )
                                            ) {
                                                Icon(
                                                    Icons.Default.Bluetooth,
                                                    contentDescription = "Bluetooth",
                                                    tint = Color.White
                                                )
                                            }

                                            // ПОЛОЖИТЬ ТРУБКУ
                                            IconButton(
                                                onClick = {
                                                    Log.w("CALL_UI", "END CALL pressed")

                                                    userPressedEnd = true

                                                    if (peerId > 0 && meId > 0 && !callId.isNullOrBlank()) {
                                                        // CALL_END is sent here. Because userPressedEnd is
                                                        // set, onDestroy then sends the completed call_event
                                                        // with the measured duration.
                                                        CallSignaling.sendCallEnd(
                                                            meId,
                                                            peerId,
                                                            callId
                                                        )
                                                    }

                                                    endCallExplicitly()
                                                },
                                                modifier = Modifier
                                                    .size(64.dp)
                                                    .background(
                                                        Color.Red,
                                                        shape = CircleShape
                                                    )
                                            ) {
                                                Icon(
                                                    Icons.Default.CallEnd,
                                                    contentDescription = "End",
                                                    tint = Color.White
                                                )
                                            }
                                        }
                                    }
                                }

                                // ===== OTHER (ring / connecting / end) =====
                                else -> {

                                    // INCOMING до ACCEPT: только "Отклонить"
                                    if (incoming && !accepted && finishReason == null) {
                                        IconButton(
                                            onClick = {
                                                Log.w("CALL_UI", "INCOMING REJECT pressed")

                                                userPressedEnd = true

                                                // ✅ отправляем reject, если знаем куда
                                                if (peerId > 0 && meId > 0 && !callId.isNullOrBlank()) {
                                                    CallSignaling.sendCallReject(meId, peerId, callId)
                                                }

                                                endCallExplicitly()
                                            },
                                            modifier = Modifier
                                                .size(72.dp)
                                                .background(Color.Red, shape = CircleShape)
                                        ) {
                                            Icon(
                                                Icons.Default.CallEnd,
                                                contentDescription = "Reject",
                                                tint = Color.White
                                            )
                                        }
                                    }

                                    // OUTGOING / CONNECTING: кнопка "Завершить" (до начала разговора)
                                    if (!(incoming && !accepted)) {
                                        // Shown for an outgoing call in any state before ICE
                                        // connects, a finish reason included, and for an accepted
                                        // incoming call that is still connecting.
                                        IconButton(
                                            onClick = {
                                                Log.w("CALL_UI", "END button pressed")

                                                userPressedEnd = true

                                                if (peerId > 0 && meId > 0 && !callId.isNullOrBlank()) {
                                                    CallSignaling.sendCallEnd(meId, peerId, callId)
                                                }

                                                endCallExplicitly()
                                            },
                                            modifier = Modifier
                                                .size(72.dp)
                                                .background(Color.Red, shape = CircleShape)
                                        ) {
                                            Icon(
                                                Icons.Default.CallEnd,
                                                contentDescription = "End",
                                                tint = Color.White
                                            )
                                        }
                                    }
                                }
                            }

                            // Cancel link, shown only for an outgoing call that is not yet
                            // accepted, not finished, and has no missed event sent.
                            if (!incoming && !missedCallEventSent && !accepted && finishReason == null) {

                                Text(
                                    text = "ОТМЕНИТЬ",
                                    modifier = Modifier
                                        .padding(top = 24.dp)
                                        .clickable {

                                            // Guards against a second tap landing between the
                                            // first tap and the recomposition.
                                            if (missedCallEventSent) return@clickable

                                            Log.w("CALL_CANCEL", "Cancel pressed BEFORE accept")

                                            userPressedEnd = true
                                            // Set before finish, so onDestroy does not also send a
                                            // missed event.
                                            missedCallEventSent = true

                                            // завершаем activity
                                            callEndedExplicitly = true
                                            finish()

                                            // отправляем событие ПОСЛЕ finish
                                            Handler(Looper.getMainLooper()).post {

                                                // Posted to the main looper, so it runs after this
                                                // click handler has returned and finish() was
                                                // requested. It sends the cancelled event, then
                                                // CALL_END while no WebRTC session is marked
                                                // started.
                                                sendCallEventAsync(
                                                    durationSec = 0,
                                                    result = "cancelled",
                                                    reason = "caller_cancelled"
                                                )

                                                if (peerId > 0 && meId > 0 && !webrtcStarted) {
                                                    CallSignaling.sendCallEnd(
                                                        meId,
                                                        peerId,
                                                        callId
                                                    )
                                                }
                                            }
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The lock is not reference counted, so one release frees it however many times acquire ran,
     * and the isHeld check skips a second acquire. It is created once and reused until
     * disableCpuWakeLock drops it.
     */
    private fun enableCpuWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (cpuWakeLock == null) {
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vinti:call_cpu")
                cpuWakeLock?.setReferenceCounted(false)
            }
            if (cpuWakeLock?.isHeld == true) return

            cpuWakeLock?.acquire()
            Log.d("CALL_POWER", "CPU wake lock ACQUIRED")
        } catch (t: Throwable) {
            Log.e("CALL_POWER", "enableCpuWakeLock FAILED", t)
        }
    }

    /**
     * Releases the lock if held and always drops the reference, so the next enable builds a new
     * lock.
     */
    private fun disableCpuWakeLock() {
        try {
            if (cpuWakeLock?.isHeld == true) {
                cpuWakeLock?.release()
                Log.d("CALL_POWER", "CPU wake lock RELEASED")
            }
        } catch (t: Throwable) {
            Log.e("CALL_POWER", "disableCpuWakeLock FAILED", t)
        } finally {
            cpuWakeLock = null
        }
    }

    /**
     * Earpiece mode. It holds the proximity lock so the sensor turns the screen off near the ear,
     * and sets the window brightness to 0.5 after saving the old value. enableCallAudioMode calls
     * it, as do leaving the speaker or Bluetooth and a headset disconnect.
     */
    private fun enableProximity() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

            // требуется устройство поддерживает proximity (большинство — да)
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                // The return leaves the whole method, so on devices without the sensor the
                // brightness is not changed either.
                Log.w("CALL_PROXIMITY", "Proximity wake lock NOT supported")
                return
            }

            if (proximityWakeLock == null) {
                proximityWakeLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "vinti:call_proximity"
                )
                proximityWakeLock?.setReferenceCounted(false)
            }

            if (proximityWakeLock?.isHeld != true) {
                proximityWakeLock?.acquire()
                Log.d("CALL_PROXIMITY", "Proximity wake lock ACQUIRED")
            }
        } catch (t: Throwable) {
            Log.e("CALL_PROXIMITY", "enableProximity FAILED", t)
        }

        // экран (в главном потоке, но НЕ через setFlags)
        runOnUiThread {
            // runOnUiThread runs the block at once when already on the main thread, and posts it
            // otherwise.
            val lp = window.attributes
            prevScreenBrightness = lp.screenBrightness
            lp.screenBrightness = 0.5f
            window.attributes = lp
            Log.d("CALL_PROXIMITY", "Screen brightness forced to 0")
        }
    }

    /**
     * Releases the proximity lock, drops it, then restores the saved brightness. It is used when
     * leaving the earpiece and in onDestroy.
     */
    private fun disableProximity() {
        try {
            if (proximityWakeLock?.isHeld == true) {
                proximityWakeLock?.release()
                Log.d("CALL_PROXIMITY", "Proximity wake lock RELEASED")
            }
        } catch (t: Throwable) {
            Log.e("CALL_PROXIMITY", "disableProximity FAILED", t)
        } finally {
            proximityWakeLock = null
        }

        // экран (в главном потоке, но НЕ через clearFlags)
        runOnUiThread {
            val lp = window.attributes
            // With nothing saved, BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system
            // setting.
            lp.screenBrightness = prevScreenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            window.attributes = lp
            Log.d("CALL_PROXIMITY", "Screen brightness restored")
        }
    }

    /**
     * Asks for exclusive transient focus for voice communication, so other apps pause playback
     * during the call. It needs audioManager, so it works only after enableCallAudioMode has
     * stored it. The listener only logs, so losing focus changes nothing here.
     */
    private fun requestAudioFocus() {
        try {
            val am = audioManager ?: run {
                Log.w("CALL_AUDIO", "requestAudioFocus: audioManager is null")
                return
            }

            val usage = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(usage)
                .setOnAudioFocusChangeListener { focusChange ->
                    Log.d("CALL_AUDIO", "AudioFocus change=$focusChange")
                }
                .build()

            val result = if (req != null) {
                // The request is stored before asking, so abandonAudioFocus can release it later.
                audioFocusRequest = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }

            Log.d("CALL_AUDIO", "AudioFocus request result=$result")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "requestAudioFocus FAILED", t)
        }
    }

    /**
     * Releases the stored request and forgets it; with no audioManager, it does nothing.
     */
    private fun abandonAudioFocus() {
        try {
            val am = audioManager ?: return
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
            Log.d("CALL_AUDIO", "AudioFocus abandoned")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "abandonAudioFocus FAILED", t)
        }
    }
    /**
     * Enters call audio: MODE_IN_COMMUNICATION, earpiece, SCO off, focus, and the CPU and
     * proximity locks. It runs from several paths (outgoing onCreate, CALL_ACCEPT, offer start,
     * remote offer), and only the first captures the pre-call mode and speaker, because
     * audioManager is null just then. Each call routes back to the earpiece.
     */
    private fun enableCallAudioMode() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // запоминаем исходные настройки (чтобы вернуть их назад) при первом включении, не режим звонка
            if (audioManager == null) {
                prevAudioMode = am.mode
                prevSpeakerOn = am.isSpeakerphoneOn
            }
            audioManager = am

            // Режим связи: WebRTC обычно ожидает MODE_IN_COMMUNICATION
            am.mode = AudioManager.MODE_IN_COMMUNICATION

            // По умолчанию в трубку, громкая управляется через toggleSpeaker()
            am.isSpeakerphoneOn = false
            am.setBluetoothScoOn(false)

            bluetoothOnState.value = false

            // Focus is requested after audioManager is stored, because requestAudioFocus reads
            // that field.
            requestAudioFocus()

            enableCpuWakeLock()
            enableProximity()

            // снимаем KEEP_SCREEN_ON, экраном управляет proximity
            runOnUiThread {
                // KEEP_SCREEN_ON is cleared so the proximity lock can switch the screen off.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            Log.d("CALL_AUDIO", "Audio mode ENABLED: mode=${am.mode} speaker=${am.isSpeakerphoneOn}")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "enableCallAudioMode FAILED", t)
        }
    }

    /**
     * Routes audio to a Bluetooth headset over SCO: communication mode, speaker off, SCO started,
     * then the UI states updated. The screen stays on and proximity is released, because the phone
     * is not held at the ear.
     */
    private fun enableBluetoothAudio() {
        try {
            val am = audioManager ?: run {
                Log.w("CALL_AUDIO", "enableBluetoothAudio: audioManager is null")
                return
            }

            am.mode = AudioManager.MODE_IN_COMMUNICATION

            // когда включаем bluetooth — громкая всегда выключается
            am.isSpeakerphoneOn = false

            am.startBluetoothSco()
            am.setBluetoothScoOn(true)

            bluetoothOnState.value = true
            speakerOnState.value = false

            disableProximity()

            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )

            Log.d(
                "CALL_AUDIO",
                "Bluetooth ENABLED: sco=${am.isBluetoothScoOn} speaker=${am.isSpeakerphoneOn}"
            )
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "enableBluetoothAudio FAILED", t)
        }
    }

    /**
     * Stops SCO and clears the state, but does not choose the next route. toggleBluetooth,
     * toggleSpeaker and the headset receiver each set that after calling it.
     */
    private fun disableBluetoothAudio() {
        try {
            val am = audioManager ?: run {
                Log.w("CALL_AUDIO", "disableBluetoothAudio: audioManager is null")
                return
            }

            am.stopBluetoothSco()
            am.setBluetoothScoOn(false)

            bluetoothOnState.value = false

            Log.d("CALL_AUDIO", "Bluetooth DISABLED: sco=${am.isBluetoothScoOn}")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "disableBluetoothAudio FAILED", t)
        }
    }

    /**
     * Switches between Bluetooth and the earpiece. For example, with bluetoothOnState false and
     * SCO available, it calls enableBluetoothAudio; pressed again, it stops SCO, forces the
     * earpiece and re-arms proximity.
     */
    fun toggleBluetooth() {
        val am = audioManager ?: run {
            Log.w("CALL_AUDIO", "toggleBluetooth: audioManager is null")
            return
        }

        // There is no route when the device offers no SCO outside a call and SCO is not already
        // on.
        if (!am.isBluetoothScoAvailableOffCall && !am.isBluetoothScoOn) {
            Log.w("CALL_AUDIO", "toggleBluetooth: no bluetooth audio route available")
            return
        }

        if (bluetoothOnState.value) {
            // very important: polite exit from Bluetooth
            disableBluetoothAudio()
            am.isSpeakerphoneOn = false
            speakerOnState.value = false

            enableProximity()
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )

            Log.d("CALL_AUDIO", "Bluetooth -> EARPIECE")
        } else {
            // Bluetooth becomes main output, speaker turns off automatically
            enableBluetoothAudio()
        }
    }

    /**
     * Follows headset connect and disconnect. A newly connected headset takes the audio only once
     * the call is accepted or connected; a lost headset hands the audio back to the earpiece if
     * Bluetooth was in use.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action ==
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
            ) {

                // A missing state extra counts as disconnected.
                val state = intent.getIntExtra(
                    BluetoothHeadset.EXTRA_STATE,
                    BluetoothHeadset.STATE_DISCONNECTED
                )

                Log.d("CALL_BT", "Bluetooth headset state=$state")

                when (state) {

                    BluetoothHeadset.STATE_CONNECTED -> {
                        // ТОЛЬКО если звонок активен
                        if (callInProgressState.value || acceptedState.value) {
                            enableBluetoothAudio()
                        }
                    }

                    BluetoothHeadset.STATE_DISCONNECTED -> {
                        // Acts only when this screen had switched the audio to Bluetooth.
                        if (bluetoothOnState.value) {
                            disableBluetoothAudio()

                            // возвращаем трубку
                            speakerOnState.value = false
                            enableProximity()
                            window.clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips the UI state and enables or disables the local track; with no track yet, only the
     * state flips.
     */
    fun toggleMute() {
        try {
            val nowMuted = !mutedState.value
            mutedState.value = nowMuted

            // на WebRTC реальная пауза делается через track.setEnabled(false)
            audioTrack?.setEnabled(!nowMuted)

            Log.d("CALL_AUDIO", "Mute toggled -> muted=$nowMuted trackEnabled=${audioTrack?.enabled()}")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "toggleMute FAILED", t)
        }
    }

    /**
     * Leaves Bluetooth first if it was on, then flips the speakerphone. Earpiece holds proximity
     * and lets the screen turn off; speaker releases proximity and keeps the screen on.
     */
    fun toggleSpeaker() {
        try {
            val am = audioManager ?: run {
                Log.w("CALL_AUDIO", "toggleSpeaker: audioManager is null")
                return
            }

            // если был bluetooth — с него сначала выходим
            if (bluetoothOnState.value) {
                disableBluetoothAudio()
            }

            val nowOn = !speakerOnState.value
            am.isSpeakerphoneOn = nowOn
            speakerOnState.value = nowOn

            if (nowOn) {
                // громкая — выключаем proximity
                disableProximity()
            } else {
                // TALK — ухо включаем и чёрный экран
                enableProximity()
            }

            if (nowOn) {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            } else {
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }

            Log.d("CALL_AUDIO", "Speaker toggled -> speaker=$nowOn")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "toggleSpeaker FAILED", t)
        }
    }

    /**
     * Undoes call audio: SCO off, then speaker and mode back to the saved values, then the screen
     * kept on again and the CPU lock released. Clearing audioManager makes the next
     * enableCallAudioMode take a fresh snapshot.
     */
    private fun restoreAudioMode() {
        try {
            val am = audioManager ?: return

            // A separate try, so a failing SCO stop does not block restoring the mode and speaker.
            try {
                am.stopBluetoothSco()
                am.setBluetoothScoOn(false)
            } catch (_: Throwable) {
            }

            bluetoothOnState.value = false

            am.isSpeakerphoneOn = prevSpeakerOn
            am.mode = prevAudioMode

            Log.d(
                "CALL_AUDIO",
                "Audio mode RESTORED: mode=${am.mode} speaker=${am.isSpeakerphoneOn}"
            )
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "restoreAudioMode FAILED", t)
        }

        // 🔓 ВОЗВРАЩАЕМ ЭКРАН
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        disableCpuWakeLock()

        audioManager = null
    }

    // состояние кнопок звонка

    val speakerOnState = mutableStateOf(false)
    /**
     * Speaker and mute states behind the in-call buttons. mutedState is written only by
     * toggleMute; speakerOnState is written by toggleSpeaker and the Bluetooth paths.
     */
    val mutedState = mutableStateOf(false)

    /**
     * Creates the local mic track once and attaches it to the PeerConnection, building the
     * connection if needed. If either object already exists the method stops, so an earlier
     * half-finished attempt is not repeated.
     */
    private fun initMicAudioIfPossible() {
        // уже создано
        if (audioSource != null || audioTrack != null) {
            Log.w("CALL_AUDIO", "initMicAudioIfPossible SKIPPED (already created)")
            return
        }

        try {
            val pc = ensurePeerConnection()

            val constraints = MediaConstraints()

            // Empty constraints, so no audio processing options are set here.
            audioSource = peerConnectionFactory.createAudioSource(constraints)
            val track = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource)
            audioTrack = track

            track?.setEnabled(true)

            // The track is added under stream id "ARDAMS". With no connection, the track exists
            // but is not sent.
            val sender = pc?.addTrack(track, listOf("ARDAMS"))
            Log.d("CALL_AUDIO", "Mic AudioTrack created+enabled, addTrack ok=${sender != null}")
        } catch (t: Throwable) {
            Log.e("CALL_AUDIO", "initMicAudioIfPossible FAILED", t)
        }
    }

    /**
     * Caller side. With callId and both ids set, it builds the connection, enters call audio, adds
     * the mic if allowed, and creates an offer whose result StartOfferObserver receives.
     */
    private fun startOfferIfPossible() {
        if (webrtcStarted) {
            Log.d("CALL_WEBRTC", "startOfferIfPossible: already started")
            return
        }

        val cid = callId
        if (cid.isNullOrBlank() || peerId <= 0 || meId <= 0) {
            Log.e("CALL_WEBRTC", "startOfferIfPossible: missing ids meId=$meId peerId=$peerId callId=$cid")
            return
        }

        // PeerConnection
        val pc = ensurePeerConnection()
        if (pc == null) {
            Log.e("CALL_WEBRTC", "startOfferIfPossible: peerConnection is null")
            return
        }

        enableCallAudioMode()
        if (ensureMicPermission()) {
            initMicAudioIfPossible()
        }

        val constraints = MediaConstraints()

        Log.d("CALL_WEBRTC", "Creating SDP offer (audio=true) callId=$cid peerId=$peerId")

        pc.createOffer(StartOfferObserver(pc, this, cid), constraints)
    }

    /**
     * Callee side. It builds the connection, enters call audio and adds the mic track before
     * applying the remote offer, then creates the answer once the offer is set.
     */
    private fun onRemoteOffer(sdp: String) {
        val pc = ensurePeerConnection()
        if (pc == null) {
            Log.e("CALL_WEBRTC", "onRemoteOffer: peerConnection is null")
            return
        }
        enableCallAudioMode()

        if (ensureMicPermission()) {
            initMicAudioIfPossible()
        }

        val remote = org.webrtc.SessionDescription(
            org.webrtc.SessionDescription.Type.OFFER,
            sdp
        )

        // setRemoteDescription reports back on a WebRTC thread, and createAnswer is called from
        // there; the create callbacks have no use for a set call.
        pc.setRemoteDescription(object : org.webrtc.SdpObserver {
            override fun onCreateSuccess(desc: org.webrtc.SessionDescription) {}
            override fun onCreateFailure(err: String) {}
            override fun onSetSuccess() {
                Log.d("CALL_WEBRTC", "RemoteDescription set (offer) -> createAnswer")
                createAnswer()
            }
            override fun onSetFailure(err: String) {
                Log.e("CALL_WEBRTC", "setRemoteDescription(offer) failed: $err")
            }
        }, remote)
    }

    /**
     * Needs callId and both ids; CreateAnswerObserver receives the answer result together with
     * this call id.
     */
    private fun createAnswer() {
        val cid = callId
        if (cid.isNullOrBlank() || peerId <= 0 || meId <= 0) {
            Log.e("CALL_WEBRTC", "createAnswer: missing ids meId=$meId peerId=$peerId callId=$cid")
            return
        }

        val pc = ensurePeerConnection()
        if (pc == null) {
            Log.e("CALL_WEBRTC", "createAnswer: peerConnection is null")
            return
        }

        val constraints = MediaConstraints()

        pc.createAnswer(CreateAnswerObserver(pc, this, cid), constraints)
    }

    /**
     * Applies the answer received by the caller; the result goes to RemoteAnswerObserver.
     */
    private fun onRemoteAnswer(sdp: String) {
        val pc = ensurePeerConnection()
        if (pc == null) {
            Log.e("CALL_WEBRTC", "onRemoteAnswer: peerConnection is null")
            return
        }

        val remote = org.webrtc.SessionDescription(
            org.webrtc.SessionDescription.Type.ANSWER,
            sdp
        )

        pc.setRemoteDescription(RemoteAnswerObserver(), remote)
    }

    /**
     * Reads the field directly instead of calling ensurePeerConnection, so candidates that arrive
     * before the connection exists are dropped, not queued.
     */
    private fun onRemoteIce(candidate: String, sdpMid: String?, mLineIndex: Int) {
        val pc = peerConnection ?: run {
            Log.w("CALL_WEBRTC", "onRemoteIce: peerConnection is null yet")
            return
        }

        // защита от мусора
        if (mLineIndex < 0) {
            Log.w("CALL_WEBRTC", "onRemoteIce: bad mLine=$mLineIndex")
            return
        }

        // The candidate is built from the mid, line index and sdp string as received, and
        // addIceCandidate's result is not checked.
        val ice = IceCandidate(sdpMid, mLineIndex, candidate)
        Log.w("ICE_REMOTE", candidate)
        pc.addIceCandidate(ice)

        Log.d("CALL_WEBRTC", "ICE added to PC mid=$sdpMid mLine=$mLineIndex")
    }
    // ===== WebRTC: ensurePeerConnection() =====
    private fun ensurePeerConnection(): PeerConnection? {
        // если уже создали — не создаём повторно
        peerConnection?.let { return it }

        // One public STUN server for discovering the public address, then TURN on the signaling
        // host at port 3478, over UDP and over TCP, for relaying. The host is read from
        // serverBaseUrl each time the list is built.
        val iceServers = listOf(

            // STUN
            PeerConnection.IceServer.builder(
                "stun:stun.l.google.com:19302"
            ).createIceServer(),

            // 🔥 TURN (UDP)
            PeerConnection.IceServer.builder(
                "turn:$VINTI_HOST:3478?transport=udp"
            )
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer(),

            // 🔥 TURN (TCP fallback)
            PeerConnection.IceServer.builder(
                "turn:$VINTI_HOST:3478?transport=tcp"
            )
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer(),

        )

        // Unified Plan SDP, all media bundled on one transport, RTCP multiplexed on the RTP port,
        // and gathering kept running, so new candidates keep reaching onIceCandidate after the
        // first round.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        val pc = peerConnectionFactory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {

                override fun onSignalingChange(state: PeerConnection.SignalingState) {
                    Log.d("CALL_WEBRTC", "PC onSignalingChange=$state")
                }

                // Runs on a WebRTC thread, so the change is posted to the UI thread, because it
                // writes Compose state and touches finishHandler.
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    Log.d("CALL_WEBRTC", "PC onIceConnectionChange=$state")

                    // ✅ поддерживаем оба варианта: CONNECTED и COMPLETED
                    if (
                        state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                    ) {
                        runOnUiThread {
                            // выходим с экрана "Соединение…"
                            callInProgressState.value = true

                            // сбрасываем таймер, который бросает на "Не удалось подключиться"
                            cancelConnectTimeout()
                        }
                    }
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) {}

                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    Log.d("CALL_WEBRTC", "PC onIceGatheringChange=$state")
                }

                // Trickle ICE: each local candidate goes to the peer at once through
                // CallSignaling. Without callId or the ids, it is only logged and lost.
                override fun onIceCandidate(candidate: IceCandidate) {
                    val cid = callId
                    if (cid.isNullOrBlank() || peerId <= 0 || meId <= 0) {
                        Log.w("CALL_WEBRTC", "ICE generated but NOT sent (bad ids) meId=$meId peerId=$peerId callId=$cid")
                        return
                    }

                    Log.d("CALL_WEBRTC", "ICE candidate generated, sending to peer mid=${candidate.sdpMid} mLine=${candidate.sdpMLineIndex}")
                    // The candidate text is logged only in debuggable builds.
                    if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        Log.d("ICE_LOCAL", candidate.sdp)
                    }
                    CallSignaling.sendWebrtcIce(
                        meId,
                        peerId,
                        cid,
                        candidate.sdp,
                        candidate.sdpMid,
                        candidate.sdpMLineIndex
                    )
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

                override fun onAddStream(stream: MediaStream) {
                    Log.d("CALL_WEBRTC", "PC onAddStream")
                }

                override fun onRemoveStream(stream: MediaStream) {}

                override fun onDataChannel(dc: DataChannel) {}

                override fun onRenegotiationNeeded() {
                    Log.d("CALL_WEBRTC", "PC onRenegotiationNeeded")
                }

                // Remote audio is played by the audio module once the received track is enabled.
                override fun onAddTrack(
                    receiver: RtpReceiver,
                    mediaStreams: Array<out MediaStream>
                ) {
                    val track = receiver.track()
                    if (track is AudioTrack) {
                        Log.d("CALL_AUDIO", "REMOTE AudioTrack received, enabling playback")
                        track.setEnabled(true)
                    } else {
                        Log.d("CALL_WEBRTC", "Non-audio track received: ${track?.kind()}")
                    }
                }
            }
        )

        // Stored even when creation returned null, so the next ensurePeerConnection call tries
        // again.
        peerConnection = pc
        Log.d("CALL_WEBRTC", "PeerConnection created = ${pc != null}")
        return peerConnection
    }

    /**
     * Cancels the incoming-call notification under both ids it may have: a fixed fallback id, and
     * the call id's String.hashCode(). With no callId, only the fallback is cancelled.
     */
    private fun cancelIncomingCallNotification() {
        try {
            val nm = NotificationManagerCompat.from(this)

            val cid = callId

            // 1) Подстраховка: отмена по fallback id
            nm.cancel(9999)

            // 2) отмена по id, посчитанному из callId
            if (!cid.isNullOrBlank()) {
                val notifId = cid.hashCode()
                nm.cancel(notifId)
                Log.d("CALL_UI", "Incoming call notification canceled id=$notifId")
            }

            Log.d("CALL_UI", "Incoming call notification cancel fallback id=9999 callId=$cid")
        } catch (t: Throwable) {
            Log.e("CALL_UI", "Failed to cancel call notification", t)
        }
    }
    /**
     * Opens a socket for call signaling only when MainActivity.sharedWs is null, meId is positive
     * and no socket is open; the user id goes in the X-User-Id header.
     */
    private fun connectCallWsIfNeeded() {
        // --- If MainActivity already has WS, skip ---
        try {
            if (MainActivity.sharedWs != null) {
                Log.d("CALL_WS", "MainActivity.sharedWs exists -> CallActivity WS not needed")
                return
            }
        } catch (_: Throwable) {}
        // --- /If MainActivity already has WS ---

        if (meId <= 0 || callWs != null) return

        val wsReq = okhttp3.Request.Builder()
            .url(callWsUrl)
            .addHeader("X-User-Id", meId.toString())
            .build()

        Log.d("CALL_WS", "Creating CallActivity WS for meId=$meId url=$callWsUrl")

        callWs = callWsClient.newWebSocket(wsReq, object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                Log.d("CALL_WS", "CallActivity WS OPEN")
            }

            // Runs on OkHttp's thread. It does not touch call state itself; it only sends
            // package-scoped broadcasts, which the receiver handles on the main thread.
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                // --- Extract type safely ---
                val type = try {
                    org.json.JSONObject(text).optString("type")
                } catch (_: Exception) {
                    ""
                }
                // Text that does not parse, or a message with no type, is ignored.
                if (type.isNullOrBlank()) return
                // --- /Extract type safely ---

                when (type) {

                    "call_accept" -> {
                        val json = org.json.JSONObject(text)

                        // optString with a null fallback yields null when the key is missing, and
                        // then no call_id extra is added.
                        val cid = json.optString("call_id", null)
                        val from = json.optLong("from_user_id", -1L)
                        val to = json.optLong("to_user_id", -1L)

                        // собеседник = тот, кто НЕ я
                        val peer = when (meId) {
                            // The peer is the other end of from/to. With meId 7, from 7 and to 12,
                            // the peer is 12; if neither is 7, it is -1 and no peer_id extra is
                            // added.
                            from -> to
                            to -> from
                            else -> -1L
                        }

                        val i = Intent(ACTION_CALL_ACCEPT).apply {
                            setPackage(packageName)
                            cid?.let { putExtra("call_id", it) }
                            if (peer > 0) putExtra("peer_id", peer)

                            // можно оставить debug
                            putExtra("from_user_id", from)
                            putExtra("to_user_id", to)
                        }

                        sendBroadcast(i)
                    }

                    "call_reject" -> {
                        // Reject and end both become CALL_FINISH, told apart only by the reason
                        // text.
                        val intent = Intent(ACTION_CALL_FINISH).apply {
                            setPackage(packageName)
                            putExtra("reason", "call_reject")
                        }
                        sendBroadcast(intent)
                        return
                    }

                    "call_end" -> {
                        // broadcast в текущую Activity, которая подписана (CallActivity)
                        val intent = Intent(ACTION_CALL_FINISH).apply {
                            setPackage(packageName)
                            putExtra("reason", "call_end")
                        }
                        sendBroadcast(intent)
                        return
                    }

                    "pong" -> {
                        // ничего не делаем, просто WS жив
                    }

                    "call_started" -> {
                        val json = org.json.JSONObject(text)
                        // The peer is taken from to_user_id only.
                        val callId = json.optString("call_id", null)
                        val peerId = json.optLong("to_user_id", -1L)

                        val i = Intent(ACTION_CALL_STARTED).apply {
                            setPackage(packageName)
                            callId?.let { putExtra("call_id", it) }
                            if (peerId > 0) putExtra("peer_id", peerId)
                        }
                        sendBroadcast(i)
                        return
                    }

                    "webrtc_offer" -> {
                        val json = org.json.JSONObject(text)
                        // sdp_type and to_user_id are passed along, but the receiver reads only
                        // sdp, call_id and from_user_id.
                        val callId = json.optString("call_id", null)
                        val sdp = json.optString("sdp", "")
                        val sdpType = json.optString("sdp_type", "offer")
                        val fromUserId = json.optLong("from_user_id", -1L)
                        val toUserId = json.optLong("to_user_id", -1L)

                        val i = Intent(ACTION_WEBRTC_OFFER).apply {
                            setPackage(packageName)
                            callId?.let { putExtra("call_id", it) }
                            putExtra("sdp", sdp)
                            putExtra("sdp_type", sdpType)
                            putExtra("from_user_id", fromUserId)
                            putExtra("to_user_id", toUserId)
                        }
                        sendBroadcast(i)
                    }

                    "webrtc_ice" -> {
                        val json = org.json.JSONObject(text)
                        val callId = json.optString("call_id", null)
                        val candidate = json.optString("candidate", "")
                        val sdpMid = json.optString("sdpMid", null)
                        // -1 when the index is missing, which onRemoteIce rejects.
                        val sdpMLineIndex = json.optInt("sdpMLineIndex", -1)
                        val fromUserId = json.optLong("from_user_id", -1L)
                        val toUserId = json.optLong("to_user_id", -1L)

                        val i = Intent(ACTION_WEBRTC_ICE).apply {
                            setPackage(packageName)
                            callId?.let { putExtra("call_id", it) }
                            putExtra("candidate", candidate)
                            putExtra("sdpMid", sdpMid)
                            putExtra("sdpMLineIndex", sdpMLineIndex)
                            putExtra("from_user_id", fromUserId)
                            putExtra("to_user_id", toUserId)
                        }
                        sendBroadcast(i)
                    }

                    "webrtc_answer" -> {
                        val json = org.json.JSONObject(text)
                        val callId = json.optString("call_id", null)
                        val sdp = json.optString("sdp", "")
                        val sdpType = json.optString("sdp_type", "answer")
                        val fromUserId = json.optLong("from_user_id", -1L)
                        val toUserId = json.optLong("to_user_id", -1L)

                        val i = Intent(ACTION_WEBRTC_ANSWER).apply {
                            setPackage(packageName)
                            callId?.let { putExtra("call_id", it) }
                            putExtra("sdp", sdp)
                            putExtra("sdp_type", sdpType)
                            putExtra("from_user_id", fromUserId)
                            putExtra("to_user_id", toUserId)
                        }
                        sendBroadcast(i)
                    }

                }
            }

            // Clearing the field from the listener thread means connectCallWsIfNeeded's callWs
            // check no longer blocks a new socket; onFailure does the same.
            override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                Log.w("CALL_WS", "CallActivity WS CLOSED code=$code reason=$reason")
                callWs = null
            }

            override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.e("CALL_WS", "CallActivity WS FAILURE", t)
                callWs = null
            }
        })
    }

    /**
     * Returns true only if RECORD_AUDIO is already granted. Otherwise it starts the system request
     * and returns false, and the mic step is redone in onRequestPermissionsResult.
     */
    private fun ensureMicPermission(): Boolean {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) return true

        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQ_AUDIO
        )
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_AUDIO) {
            // An empty result array, as from an interrupted request, counts as denied.
            val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            Log.d("CALL_WEBRTC", "Mic permission result granted=$ok")
            if (ok) {
                initMicAudioIfPossible()
                // an incoming call accepted before the microphone was allowed: its accept goes out now
                if (incoming && acceptedState.value) callId?.let { CallSignaling.sendCallAccept(meId, peerId, it) }
            } else {
                // микрофон запрещён — остаёмся на экране звонка
                Log.w("CALL_WEBRTC", "Mic permission denied, stay on call screen")
            }
        }
    }

    // ===== ЛОГИ КРАШ CallActivity =====
    private fun installCrashHandlerOnce() {
        // Wraps the process's default uncaught-exception handler: a crash is dumped to a file,
        // then passed to the previous handler so the normal crash still happens. It is installed
        // once per activity instance.
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true

        val prev = Thread.getDefaultUncaughtExceptionHandler()
        crashHandlerPrev = prev
        crashHandler = Thread.UncaughtExceptionHandler { t, e ->
            val text = buildString {
                appendLine("=== CALL_CRASH ===")
                appendLine("thread=${t.name}")
                appendLine("time=${System.currentTimeMillis()}")
                appendLine(dumpThrowable(e))
            }

            Log.e("CALL_CRASH", "Unhandled exception in CallActivity")
            // writeText overwrites the file, so it holds only the latest crash.
            saveCrashToFile(text)

            // чтобы стандартный механизм (вылет) тоже отработал
            prev?.uncaughtException(t, e)
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)

        Log.d("CALL_CRASH", "UncaughtExceptionHandler installed")
    }

    /**
     * The full stack trace, causes included, as text.
     */
    private fun dumpThrowable(t: Throwable): String {
        val sw = java.io.StringWriter()
        val pw = java.io.PrintWriter(sw)
        t.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    /**
     * Uses app-specific external storage when available, and internal files otherwise.
     */
    private fun saveCrashToFile(text: String) {
        try {
            val dir = getExternalFilesDir(null) ?: filesDir
            val f = File(dir, "call_crash.txt")
            f.writeText(text)
            Log.e("CALL_CRASH", "Crash log saved to: ${f.absolutePath}")
        } catch (t: Throwable) {
            Log.e("CALL_CRASH", "Failed to save crash log", t)
        }
    }

    /**
     * Reports a call record to the server on an IO coroutine that is not tied to this activity, so
     * it can complete after the screen is gone. It skips the report when baseUrl, callId or either
     * id is missing. For example, an outgoing call with meId 7 and peerId 12 reports callerId 7,
     * while an incoming one reports callerId 12.
     */
    fun sendCallEventAsync(
        durationSec: Int,
        result: String = "completed",
        reason: String? = null
    ) {
        if (baseUrl.isBlank()) {
            Log.w("CALL_EVENT", "baseUrl is blank -> skip sendCallEvent")
            return
        }

        val cid = callId
        if (cid.isNullOrBlank()) {
            Log.w("CALL_EVENT", "callId is blank -> skip sendCallEvent")
            return
        }

        if (peerId <= 0 || meId <= 0) {
            Log.w("CALL_EVENT", "bad ids -> skip sendCallEvent peerId=$peerId meId=$meId")
            return
        }

        val callerId = if (!incoming) meId else peerId

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = VintiApi.create(baseUrl, meId)
                val resp = api.sendCallEvent(
                    peerId,
                    durationSec,
                    cid,
                    callerId,
                    result,
                    reason
                )
                Log.d(
                    "CALL_EVENT",
                    "call_event sent ok resp=$resp callId=$cid callerId=$callerId duration=$durationSec result=$result reason=$reason"
                )
            } catch (e: Exception) {
                Log.e("CALL_EVENT", "Failed to send call_event", e)
            }
        }
    }

    /**
     * Fetches the dialogs list and copies the matching peer's non-blank name, phone and avatar
     * into the UI states. It runs in lifecycleScope, so it is cancelled when the activity is
     * destroyed.
     */
    private fun refreshPeerFromDialogs() {
        if (meId <= 0 || peerId <= 0 || baseUrl.isBlank()) return

        lifecycleScope.launch {
            try {
                val api = VintiApi.create(baseUrl, meId)

                // берём список диалогов (там name/phone/avatar для peerId)
                val dialogs = api.listDialogs().dialogs
                val d = dialogs.firstOrNull { it.peer_id == peerId }

                if (d != null) {
                    val name = d.peer_display_name
                    if (!name.isNullOrBlank()) {
                        peerNameState.value = name
                    }

                    val phone = d.peer_phone
                    if (!phone.isNullOrBlank()) {
                        peerPhoneState.value = phone
                    }

                    val avatar = d.peer_avatar_url
                    if (!avatar.isNullOrBlank()) {
                        peerAvatarUrlState.value = normalizeAvatarUrl(avatar)
                    }

                    Log.d(
                        "CALL_UI",
                        "refreshPeerFromDialogs OK peerId=$peerId name='${peerNameState.value}' avatar='${peerAvatarUrlState.value}'"
                    )
                } else {
                    Log.w("CALL_UI", "refreshPeerFromDialogs: dialog not found for peerId=$peerId")
                }
            } catch (e: Exception) {
                Log.e("CALL_UI", "refreshPeerFromDialogs FAILED", e)
            }
        }
    }

    private fun normalizeAvatarUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val v = raw.trim()

        // если уже полный URL — оставляем как есть
        if (v.startsWith("http://") || v.startsWith("https://")) return v

        // если сервер прислал путь вида "/avatars/abc.png"
        if (v.startsWith("/")) return "${serverBaseUrl.trimEnd('/')}$v"

        // если сервер прислал "avatars/abc.png"
        return "$serverBaseUrl$v"
    }


    /**
     * Teardown runs in order: stop ringing, send the closing signaling and event, release the
     * screen, power and audio state, dispose the WebRTC objects, cancel the timers, close the
     * socket, restore the crash handler, and unregister the receivers last.
     */
    override fun onDestroy() {

        // --- ЗВОНОК УМЕР В CALLACTIVITY ---
        stopIncomingRingtone()
        stopRingbackTone()
        CallSignaling.closeFallbackWs("call_activity_destroy")
        Log.w(
            "CALL_LIFECYCLE",
            "onDestroy() callEndedExplicitly=$callEndedExplicitly accepted=${acceptedState.value} webrtcStarted=$webrtcStarted"
        )

        // входящее уведомление не должно остаться
        cancelIncomingCallNotification()

        // Explicit end from a button with valid ids. A connected call reports its duration as
        // completed; an outgoing call that never connected reports missed unless that was already
        // sent. CALL_END is sent in both cases.
        if (userPressedEnd && callId != null && peerId > 0 && meId > 0) {
            // Пользователь явно нажал кнопку

            Log.w(
                "CALL_LIFECYCLE",
                "Explicit end -> sending final signaling/event accepted=${acceptedState.value} inProgress=${callInProgressState.value}"
            )

            // 🔹 если звонок разговорный (был connect)
            if (callInProgressState.value) {

                sendCallEventAsync(
                    durationSec = callDurationSeconds,
                    result = "completed"
                )

                // 🔹 если звонок ещё только соединился (не было разговора)
            } else {

                // если звонок исходящий и ещё не отправили missed
                if (!incoming && !missedCallEventSent) {
                    missedCallEventSent = true

                    sendCallEventAsync(
                        durationSec = 0,
                        result = "missed",
                        reason = "no_answer"
                    )
                }
            }

            CallSignaling.sendCallEnd(meId, peerId, callId)

        } else {

            // Система грохнула Activity
            Log.w("CALL_LIFECYCLE", "System destroy -> checking if CALL_END needed")

            // Если callEndedExplicitly == false,
            // значит endCallExplicitly() не вызывался
            if (
                callId != null &&
                peerId > 0 &&
                meId > 0 &&
                !callEndedExplicitly
            ) {
                // Destroyed without an explicit end while the ids are known, so the peer still
                // gets CALL_END.
                Log.w("CALL_LIFECYCLE", "System destroy fallback -> sending CALL_END")
                CallSignaling.sendCallEnd(meId, peerId, callId)
            }
        }
        cancelPendingFinish()
        // ✅ отключаем датчик приближения и возвращаем яркость экрана
        disableProximity()

        // ✅ возвращаем wakelock CPU
        disableCpuWakeLock()

        // ✅ возвращаем аудио-фокус
        abandonAudioFocus()

        // Runs after focus is abandoned. It also re-adds KEEP_SCREEN_ON and calls
        // disableCpuWakeLock again, which finds no lock and only clears the field.
        restoreAudioMode()

        // The connection is closed before it is disposed, and it goes before the track and source
        // it used; the factory is disposed last.
        try { peerConnection?.close() } catch (_: Throwable) {}
        try { peerConnection?.dispose() } catch (_: Throwable) {}
        peerConnection = null

        try { audioTrack?.dispose() } catch (_: Throwable) {}
        audioTrack = null

        try { audioSource?.dispose() } catch (_: Throwable) {}
        audioSource = null

        try { audioDeviceModule?.release() } catch (_: Throwable) {}
        audioDeviceModule = null

        try { eglBase?.release() } catch (_: Throwable) {}
        eglBase = null

        // Fails silently if onCreate returned before the factory was assigned.
        try { peerConnectionFactory.dispose() } catch (_: Throwable) {}

        cancelRingTimeout()

        cancelConnectTimeout()

        // 1000 is the normal-closure code.
        try { callWs?.close(1000, "call activity destroy") } catch (_: Throwable) {}
        callWs = null

        cancelIncomingCallNotification()

        // the handler goes with this screen, so that it holds the screen no longer
        if (Thread.getDefaultUncaughtExceptionHandler() === crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(crashHandlerPrev)
        }

        // The receivers are unregistered after super.onDestroy, and each try tolerates a receiver
        // that was never registered.
        super.onDestroy()

        try {
            unregisterReceiver(receiver)
            Log.d("CALL_UI", "receiver UNREGISTERED in onDestroy")
        } catch (e: Exception) {
            Log.w("CALL_UI", "receiver unregister failed: ${e.message}")
        }

        try {
            unregisterReceiver(bluetoothReceiver)
            Log.d("CALL_BT", "bluetoothReceiver UNREGISTERED in onDestroy")
        } catch (e: Exception) {
            Log.w("CALL_BT", "bluetoothReceiver unregister failed: ${e.message}")
        }
    }

    /**
     * Closes the socket, reopens MainActivity in a fresh task when MainActivity.sharedWs is null
     * (taken to mean the main screen is not running), and finishes. The reopened screen gets
     * open_dialog_peer_id.
     */
    private fun finishWithNavigationIfNeeded() {
        // Открываем MainActivity только если его ещё нет в памяти

        val openPeerId = peerId // берём сразу, до finish

        try {
            callWs?.close(1000, "call finished")
            callWs = null
            Log.d("CALL_WS", "callWs closed on finish")
        } catch (t: Throwable) {
            Log.e("CALL_WS", "Failed to close callWs", t)
        }

        val alive = MainActivity.sharedWs != null

        Log.d("CALL_UI", "mainAlive=$alive")


        if (!alive) {
            Log.d("CALL_UI", "MainActivity not alive -> reopening")
            val i = Intent(this, MainActivity::class.java).apply {
                putExtra("open_dialog_peer_id", openPeerId)
                // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a cleared
                // task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(i)
        }
        finish()
    }
    /**
     * Reuses this screen for a new intent. The ids, the direction and the peer display are
     * overwritten, with missing extras becoming -1, false or null, while ringing, timers,
     * acceptance and the PeerConnection stay as they were.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // обновляем intent
        setIntent(intent)

        Log.d("CALL_DEBUG", "onNewIntent called")

        val newPeerId = intent.getLongExtra("peer_id", -1L)
        val newIncoming = intent.getBooleanExtra("incoming", false)
        val newCallId = intent.getStringExtra("call_id")

        val newPeerName = intent.getStringExtra("peer_name")
        val newPeerPhone = intent.getStringExtra("peer_phone")
        val newAvatar = intent.getStringExtra("peer_avatar_url")

        Log.d("CALL_DEBUG", "onNewIntent peerId=$newPeerId callId=$newCallId peerName='$newPeerName'")

        // обновляем поля (они НЕ val)
        peerId = newPeerId
        incoming = newIncoming
        callId = newCallId

        // обновляем UI state
        peerNameState.value = newPeerName
        peerPhoneState.value = newPeerPhone
        peerAvatarUrlState.value = normalizeAvatarUrl(newAvatar)
    }
}

/**
 * Action names private to this file, shared by the socket listener that sends them and the
 * receiver that filters on them.
 */
private const val ACTION_CALL_ACCEPT = "ru.valnelix.app.CALL_ACCEPT"
private const val ACTION_CALL_STARTED = "ru.valnelix.app.CALL_STARTED"
private const val ACTION_CALL_FINISH = "ru.valnelix.app.CALL_FINISH"
/**
 * A getter, so the host is parsed from serverBaseUrl on each read.
 */
private val VINTI_HOST get() = java.net.URI(serverBaseUrl).host
/**
 * Request code that onRequestPermissionsResult matches against.
 */
private const val REQ_AUDIO = 1001

private const val ACTION_WEBRTC_OFFER = "ru.valnelix.app.WEBRTC_OFFER"
private const val ACTION_WEBRTC_ANSWER = "ru.valnelix.app.WEBRTC_ANSWER"
private const val ACTION_WEBRTC_ICE = "ru.valnelix.app.WEBRTC_ICE"

/**
 * Call layout that takes ids, text and states from its caller and reports clicks through
 * callbacks. It also sends accept, reject and end through CallSignaling itself, and its only state
 * of its own is the seconds counter.
 */
@Composable
internal fun CallScreen(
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
        // Loops until the key changes or the composition ends; each tick updates the display and
        // reports the new count.
        while (true) {
            seconds++
            onDurationTick(seconds)
            delay(1000)
        }
    }


    // Minutes are not wrapped into hours: 125 s shows "02:05", and 6000 s shows "100:00".
    val minutesPart = (seconds / 60).toString().padStart(2, '0')
    val secondsPart = (seconds % 60).toString().padStart(2, '0')

    // A null name shows "Пользователь" followed by the id, for example "Пользователь 42".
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

    // Vertical layout: avatar, name, optional subtitle, status, timer, call buttons, and the audio
    // row at the bottom.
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
                    CallSignaling.sendCallAccept(fromUserId = meId, peerId = peerId, callId = callId)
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

            // Red button. It ends an accepted call or rejects one not yet accepted, then closes
            // through onFinished.
            Button(
                onClick = {

                Log.d("CALL_UI", "CLICK END/REJECT incoming=$incoming meId=$meId peerId=$peerId callId=$callId accepted=${connected.value}")


                if (connected.value) {
                    // уже было connected=true → то есть входящий приняли, звонок идёт → реально завершаем
                    CallSignaling.sendCallEnd(
                        fromUserId = meId,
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
                        fromUserId = meId,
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
                    CallSignaling.sendCallEnd(fromUserId = meId, peerId = peerId, callId = callId)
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
                // Label of the outgoing call's only control. That button sends CALL_END without
                // checking the ids or callId, then calls onFinished.
                Text("Завершить")
            }
        }
        // This spacer's weight is lower than the top spacer's, which keeps the audio row near the
        // bottom.
        Spacer(Modifier.weight(0.7f))

        // низ с “динвкл” и “mute”
        Row(
            modifier = Modifier
                .padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The speaker and mute labels are driven by states the caller owns; this composable
            // never changes them.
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

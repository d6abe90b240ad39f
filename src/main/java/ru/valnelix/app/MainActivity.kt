/*
 * Hosts the app's main screen and keeps one WebSocket to the server, through which chat, presence
 * and call events arrive. onMessage reads each JSON message's "type" and either updates
 * ChatViewModel (presence, delivery status, polling) or re-sends call and WebRTC signaling as
 * broadcasts limited to this package. Lifecycle callbacks own the socket: onStart opens it when
 * sharedWs is null, onStop closes it unless a call is being launched, and onDestroy tears down the
 * client, heartbeat and reconnect job. A failed or closed socket falls back to slow polling and
 * schedules a reconnect with doubling delay, unless appInBackground or wsClosedByApp is set.
 * Alongside this, the activity captures share intents, asks for runtime permissions and runs a
 * flexible in-app update check on every resume.
 */
package ru.valnelix.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.valnelix.vinti.ui.status.ConnectionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.call.CallActivity
import ru.valnelix.app.call.CallSignaling
import ru.valnelix.app.ui.ChatViewModel
import ru.valnelix.app.ui.theme.VintiTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class MainActivity : ComponentActivity() {

    /**
     * Set in onStop and cleared in onStart; while true, connectWs returns at once and
     * scheduleReconnect does nothing. Volatile because the socket callbacks read it on OkHttp's
     * threads.
     */
    @Volatile private var appInBackground: Boolean = false
    /**
     * True from the app's own close in onStop until the next onStart, so the onClosed that this
     * close triggers does not schedule a reconnect.
     */
    @Volatile private var wsClosedByApp: Boolean = false

    /**
     * Set when launching a call from inside the app, so that onStop()
     * keeps the WS open instead of sending "app_background".
     */
    private var isLaunchingCall: Boolean = false
    /**
     * Handle of the single ping loop; startHeartbeat cancels any earlier one before launching, so
     * at most one loop runs.
     */
    private var heartbeatJob: Job? = null
    /**
     * Pending delayed reconnect; while it is active, further scheduleReconnect calls are dropped,
     * so multiple failures do not stack attempts.
     */
    private var reconnectJob: Job? = null
    /**
     * True from onOpen until close, failure or onStop.
     */
    private val wsConnected = AtomicBoolean(false)
    /**
     * One client serves every socket this activity opens; its dispatcher executor is shut down in
     * onDestroy.
     */
    private val wsClient: OkHttpClient = OkHttpClient()

    private var isInCallActivity: Boolean = false

    /**
     * Set on "call_accept" and cleared on "call_end"; while true, "user_offline" events are
     * dropped so the peer does not show offline during a call.
     */
    private var callInProgress: Boolean = false

    private var navigatingToCall: Boolean = false

    /**
     * sharedWs mirrors ws for readers outside this instance; onStart treats null as "no socket,
     * connect again". It is cleared on close, failure, onStop and onDestroy.
     */
    companion object {
        @Volatile
        var sharedWs: WebSocket? = null
    }
    /**
     * Wall-clock millis of the last "pong" message; the heartbeat drops the socket once this is 25
     * s old. Reset at onOpen and at heartbeat start so a fresh socket gets a full window.
     */
    private val lastPongAt = AtomicLong(0L)
    /**
     * Current socket; the close and failure callbacks compare against it to ignore sockets that a
     * newer one has replaced.
     */
    private var ws: WebSocket? = null
    /**
     * Set elsewhere before a socket is opened: connectWs and all its callbacks use it. onDestroy
     * checks isInitialized before touching it.
     */
    internal lateinit var vm: ChatViewModel
    /**
     * Zero or less means no signed-in user, and connectWs does nothing. Otherwise it is sent as
     * the X-User-Id header and used in "call_accept" to tell which side is the peer.
     */
    internal var userId: Long = 0L
    internal var pendingOnlineSnapshot: List<Long>? = null
    /**
     * Filled together with sharedMime by handleShareIntent, only when a SEND intent carries a
     * stream.
     */
    internal var sharedFileUri: Uri? = null
    internal var sharedMime: String? = null

    /**
     * Created in onCreate; while null, checkForAppUpdate and promptCompleteDownloadedUpdate return
     * early.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Keeps a second "update ready" dialog from stacking on the first; either button or any
     * dismissal clears it.
     */
    private var appUpdateDialogShown = false

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. A cancelled or failed flow is only logged; the next onResume checks
     * again.
     */
    private val appUpdateLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            Log.w("APP_UPDATE", "Update flow finished with code=${result.resultCode}")
        }
    }

    /**
     * Tracks the flexible download that checkForAppUpdate starts. On DOWNLOADED, the install
     * prompt is posted to the UI thread because it builds a dialog; other states are only logged.
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val appUpdateListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADING -> {
                Log.d(
                    "APP_UPDATE",
                    "Downloading update: ${state.bytesDownloaded()}/${state.totalBytesToDownload()}"
                )
            }

            InstallStatus.DOWNLOADED -> {
                runOnUiThread { promptCompleteDownloadedUpdate() }
            }

            InstallStatus.INSTALLED -> {
                Log.d("APP_UPDATE", "Update installed")
            }

            else -> {
                Log.d("APP_UPDATE", "Install status=${state.installStatus()}")
            }
        }
    }


    /**
     * Turns an ISO-8601 UTC instant into local "HH:mm" with the device zone; for example, 21:30Z
     * shows as 00:30 on a UTC+3 device. Only the time is kept, not the day. Any string
     * Instant.parse rejects comes back unchanged, so callers always get something to display.
     */
    internal fun formatLastSeenUtcToLocal(lastSeen: String): String {
        return try {
            val instant = Instant.parse(lastSeen) // handles "Z"
            val local = instant.atZone(ZoneId.systemDefault()).toLocalDateTime()
            local.format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (e: Exception) {
            lastSeen
        }
    }

    /**
     * Cancels the notification with fixed id 9999, plus the one whose id is callId.hashCode() when
     * a non-blank callId is given. Errors are logged and not thrown, so the socket handlers that
     * call this carry on.
     */
    private fun cancelIncomingCallNotification(callId: String?) {
        try {
            val nm = NotificationManagerCompat.from(this)
            nm.cancel(9999)
            if (!callId.isNullOrBlank()) {
                nm.cancel(callId.hashCode())
            }
            Log.d("CALL", "call notification canceled ids=[9999, ${callId?.hashCode()}] callId=$callId")
        } catch (t: Throwable) {
            Log.w("CALL", "failed to cancel call notification", t)
        }
    }


    private fun getWsUrl(): String {
        return serverWsUrl
    }

    /**
     * Call just before starting CallActivity; the flag is consumed by the next onStop, which then
     * keeps the socket open.
     */
    fun markLaunchingCall() {
        isLaunchingCall = true
    }


    /**
     * Fire-and-forget: does nothing when ws is null, ignores send's result, and swallows
     * exceptions.
     */
    private fun sendWsJson(json: String) {
        try {
            ws?.send(json)
        } catch (_: Exception) {}
    }

    /**
     * Checks for updates on every resume, so an update that finished downloading while the app was
     * away is offered on return.
     */
    override fun onResume() {
        super.onResume()
        ChatVisibilityTracker.isAppVisible = true
        checkForAppUpdate()
    }

    override fun onPause() {
        super.onPause()
        ChatVisibilityTracker.isAppVisible = false
    }

    /**
     * Order matters here: the share intent is read before any UI is built; update listening and
     * the destroy observer are set up before setContent; permissions are requested after the
     * content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- Share target (SEND) ---
        handleShareIntent(intent)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        if (intent.getBooleanExtra("from_call", false)) {
            navigatingToCall = false
        }

        // --- persistent auth ---
        val authPrefs = AuthPrefs(this)

        // registerListener here is paired with unregisterListener in the onDestroy observer below.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager?.registerListener(appUpdateListener)

        // stop ws + heartbeat + reconnect on destroy
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Teardown: closes the socket with normal code 1000, clears sharedWs, then stops the
            // client's dispatcher threads, the heartbeat and any pending reconnect. Legacy polling
            // is stopped only if vm was set, since reading an uninitialized lateinit throws.
            override fun onDestroy(owner: LifecycleOwner) {
                try {
                    appUpdateManager?.unregisterListener(appUpdateListener)
                } catch (_: Exception) {}
                try { ws?.close(1000, "bye") } catch (_: Exception) {}
                sharedWs = null
                // Runs after close(), so the close request is issued before the dispatcher stops.
                wsClient.dispatcher.executorService.shutdown()
                stopHeartbeat()
                reconnectJob?.cancel()
                if (this@MainActivity::vm.isInitialized) {
                    vm.stopLegacySlowPolling()
                }
            }
        })

        WindowCompat.setDecorFitsSystemWindows(window, false)

        Thread.sleep(500)

        // Intent extras are read inside the composition; -1 for peer or dialog id means no chat to
        // open. prefs and isDark are remembered, so recomposition neither re-reads storage nor
        // resets a theme toggled at runtime. The theme defaults to dark when "dark_theme" was
        // never saved.
        setContent {

            val peerId = intent?.getLongExtra("open_chat_peer_id", -1L) ?: -1L
            val dialogId = intent?.getLongExtra("open_chat_dialog_id", -1L) ?: -1L
            val peerName = intent?.getStringExtra("open_chat_peer_name")
            val peerPhone = intent?.getStringExtra("open_chat_peer_phone")
            val prefs = remember {
                getSharedPreferences("valnelix_settings", MODE_PRIVATE)
            }

            val isDark = remember {
                mutableStateOf(prefs.getBoolean("dark_theme", true))
            }

            val baseUrl = serverBaseUrl

            VintiTheme(
                darkTheme = isDark.value,
                dynamicColor = true
            ) {
                this@MainActivity.onCreateContent(
                    this@MainActivity,
                    authPrefs,
                    peerId,
                    dialogId,
                    peerName,
                    peerPhone,
                    isDark,
                    baseUrl,
                    prefs
                )
            }
        }

        requestInitialPermissions()

        // Peer passed when returning from a finished call
        val peerFromCall = intent.getLongExtra("open_dialog_peer_id", -1L)
        // The peer id is only logged here.
        if (peerFromCall > 0L) {
            Log.d("MAIN", "Opening dialog from call finish, peer=$peerFromCall")
        }
    }

    /**
     * Only ACTION_SEND is handled. A send without EXTRA_STREAM, such as plain text, leaves any
     * earlier sharedFileUri and sharedMime untouched.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return

        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val mime = intent.type

        if (uri != null) {
            sharedFileUri = uri
            sharedMime = mime
        }
    }


    /**
     * Reads the whole stream into memory and closes it through use. Returns null when the resolver
     * gives no stream or when anything is thrown, including SecurityException or OutOfMemoryError,
     * since Throwable is caught.
     */
    internal fun readBytesFromUri(uri: Uri): ByteArray? {
        return try {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Throwable) {
            null
        }
    }

    private fun applyOnlineSnapshot(usersArr: org.json.JSONArray) {
        val peerId = vm.getPeerIdValue() ?: return

        var isOnline = false
        for (i in 0 until usersArr.length()) {
            val uid = usersArr.optLong(i)
            if (uid == peerId) {
                isOnline = true
                break
            }
        }

        Log.d(
            "PRESENCE",
            "applyOnlineSnapshot: peer=$peerId isOnline=$isOnline users=$usersArr"
        )

        if (isOnline) {
            vm.setPeerOnline(peerId)
        } else {
            vm.setPeerOffline(peerId, null)
        }
    }

    /**
     * Must run on the main thread; socket handlers go through runOnUiThread before showing toasts.
     */
    internal fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A finished download takes priority and is offered for install; otherwise an available update
     * starts the flexible flow. Updates that allow only the immediate type, and every other state,
     * are ignored. Download progress then arrives through appUpdateListener.
     */
    private fun checkForAppUpdate() {
        val manager = appUpdateManager ?: return
        val appUpdateInfoTask = manager.getAppUpdateInfo()
        appUpdateInfoTask
            .addOnSuccessListener { info ->
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> {
                        promptCompleteDownloadedUpdate()
                    }
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> {
                        try {
                            // The result of the confirmation screen comes back through
                            // appUpdateLauncher.
                            appUpdateManager?.startUpdateFlowForResult(
                                info,
                                appUpdateLauncher,
                                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                            )
                        } catch (t: Throwable) {
                            Log.e("APP_UPDATE", "Failed to start update flow", t)
                        }
                    }
                }
            }
            .addOnFailureListener { error ->
                Log.w("APP_UPDATE", "checkForAppUpdate failed", error)
            }
    }

    /**
     * Skips when the manager is missing, the activity is finishing or destroyed, or a dialog is
     * already up. "Обновить" calls completeUpdate, which installs the downloaded update; "Позже"
     * only closes the dialog, and the next onResume asks again because the status is still
     * DOWNLOADED.
     */
    private fun promptCompleteDownloadedUpdate() {
        if (appUpdateManager == null || isFinishing || isDestroyed || appUpdateDialogShown) return
        appUpdateDialogShown = true
        AlertDialog.Builder(this)
            .setTitle("Обновление готово")
            .setMessage("Новая версия Valnelix уже скачана. Установить сейчас?")
            .setCancelable(true)
            .setPositiveButton("Обновить") { dialog, _ ->
                appUpdateDialogShown = false
                dialog.dismiss()
                try {
                    appUpdateManager?.completeUpdate()
                } catch (t: Throwable) {
                    Log.e("APP_UPDATE", "completeUpdate failed", t)
                }
            }
            .setNegativeButton("Позже") { dialog, _ ->
                appUpdateDialogShown = false
                dialog.dismiss()
            }
            .setOnDismissListener {
                appUpdateDialogShown = false
            }
            .show()
    }

    // -------- heartbeat --------
    private fun stopHeartbeat() {
        // Cancelling the job stops the loop at its next delay.
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Sends a plain "ping", waits 20 s in one-second steps so cancellation takes effect within a
     * second, then checks pong age. Example: last pong at t=0, pings at 0 and 20, check at 40 sees
     * 40 s ≥ 25 s and cancels the socket. cancel() drops the connection at once, and the failure
     * callback then clears state and schedules a reconnect. The loop runs in lifecycleScope, so it
     * also ends with the activity.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        lastPongAt.set(System.currentTimeMillis())

        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                try {
                    ws?.send("ping")
                } catch (_: Exception) {}

                repeat(20) { // 20 × 1s = 20s
                    delay(1000)
                }

                // drop a socket that hasn't answered with a pong for 25s
                val noPongTooLong = (System.currentTimeMillis() - lastPongAt.get()) >= 25_000L
                if (noPongTooLong) {
                    try { ws?.cancel() } catch (_: Exception) {}
                }
            }
        }
    }

    /**
     * Delay before the next reconnect: 1 s, then 2, 4, 8, 16, and capped at 30 s. Reset to 1 s in
     * onOpen.
     */
    private var backoffMs = 1000L

    /**
     * Reached from the socket callbacks on OkHttp threads. The delay doubles once connectWs
     * returns, not once the attempt succeeds. So a first failure waits 1 s, and if that socket
     * fails too, the next attempt waits 2 s.
     */
    private fun scheduleReconnect() {
        if (appInBackground || wsClosedByApp) {
            Log.d("WS_LIFECYCLE", "scheduleReconnect skipped: appInBackground=$appInBackground wsClosedByApp=$wsClosedByApp")
            return
        }
        if (reconnectJob?.isActive == true) return
        reconnectJob = lifecycleScope.launch {
            delay(backoffMs)
            reconnectJob = null // a failure of the socket that connectWs opens schedules the next try
            connectWs()
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * Opens a new socket and publishes it in ws and sharedWs. It needs the app in foreground and
     * userId > 0; vm must already be set, because it is used right after those checks. The outcome
     * arrives asynchronously through the listener.
     */
    internal fun connectWs() {
        if (appInBackground) {
            Log.d("WS_LIFECYCLE", "connectWs() blocked: appInBackground=true")
            return
        }

        if (userId <= 0L) return

        // The server identifies the user only by the X-User-Id header here.
        val req = Request.Builder()
            .url(getWsUrl())
            .addHeader("X-User-Id", userId.toString())
            .build()

        // CONNECTING stays shown until onOpen sets CONNECTED, or until close or failure sets
        // OFFLINE.
        vm.setConnectionStatus(ConnectionStatus.CONNECTING)
        ws = null // the new socket's callbacks can come before newWebSocket returns: not taken for a replaced one's
        ws = wsClient.newWebSocket(req, object : WebSocketListener() {

            // Order on open: mark connected, force a poll to catch messages missed while offline,
            // close CallSignaling's fallback socket because this one takes over signaling, stop
            // slow polling, reset backoff, then start the heartbeat with a fresh pong time.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                vm.setConnectionStatus(ConnectionStatus.CONNECTED)
                vm.pollOnce(force = true)
                wsConnected.set(true)
                CallSignaling.closeFallbackWs(reason = "main_ws_open")
                vm.setOnline(true)
                vm.stopLegacySlowPolling()
                backoffMs = 1000L
                lastPongAt.set(System.currentTimeMillis())
                startHeartbeat()
            }

            // The type is parsed once to pick a branch, and each branch parses the text again for
            // its fields. Text that is not JSON gets type "" and falls to the else branch.
            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = try {
                    JSONObject(text).optString("type")
                } catch (_: Exception) {
                    ""
                }

                when (type) {
                    "user_snapshot", "online_snapshot" -> {
                        Log.d("PRESENCE", "online_snapshot received RAW: $text")

                        val obj = JSONObject(text)
                        val usersArr = obj.optJSONArray("user_ids") ?: return

                        val ids = ArrayList<Long>()
                        for (i in 0 until usersArr.length()) {
                            ids.add(usersArr.optLong(i))
                        }

                        Log.d("PRESENCE", "online_snapshot parsed ids=$ids")

                        vm.applyOnlineSnapshot(ids)
                    }

                    "user_online" -> {
                        // Missing or non-positive ids are dropped; the same rule applies to the
                        // message ids below.
                        val uid = JSONObject(text).optLong("user_id", -1L)
                        if (uid > 0) {
                            Log.d("PRESENCE", "user_online event uid=$uid")
                            vm.setPeerOnline(uid)
                        }
                    }

                    "user_offline" -> {
                        if (callInProgress) {
                            Log.w("CALL", "user_offline ignored: callInProgress=true")
                            return
                        }

                        val obj = JSONObject(text)
                        val uid = obj.optLong("user_id", -1L)
                        // With a null fallback, a missing "last_seen" gives null, which is passed
                        // on raw.
                        val lastSeen = obj.optString("last_seen", null)

                        if (uid > 0) {
                            Log.d("PRESENCE", "user_offline event uid=$uid lastSeen=$lastSeen")
                            vm.setPeerOffline(uid, lastSeen)
                        }
                    }
                    "new_message" -> {
                        // The message body is not parsed; a normal poll fetches it.
                        vm.pollOnce()
                    }
                    "message_delivered" -> {
                        val mid = JSONObject(text).optLong("message_id", -1L)
                        if (mid > 0) vm.applyDelivered(mid)
                    }

                    "message_seen" -> {
                        val mid = JSONObject(text).optLong("message_id", -1L)
                        if (mid > 0) vm.applySeen(mid)
                    }

                    "ack" -> {
                        val obj = JSONObject(text)
                        // Both ids must be positive, otherwise the ack is dropped.
                        val tempId = obj.optLong("temp_id", -1L)
                        val messageId = obj.optLong("message_id", -1L)
                        if (tempId > 0 && messageId > 0) vm.applyAck(tempId, messageId)
                    }

                    "nack" -> {
                        val tempId = JSONObject(text).optLong("temp_id", -1L)
                        if (tempId > 0) vm.applyNack(tempId)
                    }

                    "pong" -> {
                        // Only this updates lastPongAt; any other traffic does not count as
                        // liveness for the heartbeat.
                        lastPongAt.set(System.currentTimeMillis())
                    }

                    "message.status_changed" -> {
                        val obj = JSONObject(text)

                        // fields come either inside "payload" or at the top level
                        val src = obj.optJSONObject("payload") ?: obj

                        val messageId = src.optLong("message_id", -1L)
                        val status = src.optString("status", "")

                        // A message without a positive id or with a blank status is dropped.
                        if (messageId > 0 && status.isNotBlank()) {
                            vm.applyStatusChanged(messageId, status)
                        }
                    }

                    "call_offer" -> {
                        // All UI work, including the lookups and startActivity, runs on the main
                        // thread. markLaunchingCall comes before startActivity, so the onStop
                        // caused by CallActivity keeps the socket open. The name comes from the
                        // device contact, else the dialog's phone, else "Пользователь <id>"; the
                        // photo comes from the contact, else the server avatar made absolute. When
                        // from_user_id is missing, only the toast appears.
                        Log.d("CALL", "Incoming call offer: $text")

                        val obj = JSONObject(text)
                        val fromUserId = obj.optLong("from_user_id", -1L)

                        // A missing call_id gives null, and CallActivity then gets no "call_id"
                        // extra.
                        val callId = obj.optString("call_id", null)

                        val ctx = this@MainActivity

                        ctx.runOnUiThread {
                            Toast.makeText(ctx, "Входящий звонок", Toast.LENGTH_SHORT).show()
                            if (fromUserId > 0) {
                                ctx.markLaunchingCall()

                                val dialogDto = ctx.vm.dialogs.value
                                    .firstOrNull { it.peer_id == fromUserId }
                                val peerPhone = dialogDto?.peer_phone
                                val serverAvatar = buildAbsoluteUrl(
                                    serverBaseUrl,
                                    dialogDto?.peer_avatar_url
                                )

                                val (contactName, contactPhoto) =
                                    lookupContactNameAndPhoto(ctx, peerPhone)

                                val resolvedName = contactName
                                    ?: peerPhone
                                    ?: "Пользователь $fromUserId"

                                val resolvedPhoto = contactPhoto ?: serverAvatar

                                val intent = Intent(ctx, CallActivity::class.java).apply {
                                    putExtra("peer_id", fromUserId)
                                    putExtra("incoming", true)
                                    if (callId != null) putExtra("call_id", callId)
                                    putExtra("peer_name", resolvedName)
                                    putExtra("peer_phone", peerPhone)
                                    putExtra("peer_avatar_url", resolvedPhoto)
                                }
                                ctx.startActivity(intent)
                            }
                        }
                    }

                    "call_accept" -> {
                        // The peer is whichever side is not this user. Example: userId=7, from=7,
                        // to=12 gives peer 12; if neither side matches, the peer is -1 and
                        // "peer_id" is left out. setPackage limits the broadcast to this app. Two
                        // forced polls, 350 ms apart, refresh the dialog data.
                        Log.d("CALL", "Call accepted: $text")

                        val obj = JSONObject(text)

                        val callId = obj.optString("call_id", null)

                        val fromUserId = obj.optLong("from_user_id", -1L)
                        val toUserId = obj.optLong("to_user_id", -1L)

                        val peerUserId = when (userId) {
                            fromUserId -> toUserId
                            toUserId -> fromUserId
                            else -> -1L
                        }

                        Log.d(
                            "CALL",
                            "broadcast CALL_ACCEPT callId=$callId peerId=$peerUserId me=${userId} from=$fromUserId to=$toUserId"
                        )

                        val accept = Intent("ru.valnelix.app.CALL_ACCEPT").apply {
                            setPackage(application.packageName)
                            if (callId != null) putExtra("call_id", callId)
                            if (peerUserId > 0) putExtra("peer_id", peerUserId)
                            putExtra("from_user_id", fromUserId)
                            putExtra("to_user_id", toUserId)
                        }
                        sendBroadcast(accept)
                        cancelIncomingCallNotification(callId)
                        vm.pollOnce(force = true)
                        val handler = android.os.Handler(android.os.Looper.getMainLooper())
                        handler.postDelayed({
                            vm.pollOnce(force = true)
                        }, 350)

                        // Set after the broadcast, so from here on "user_offline" is ignored until
                        // "call_end".
                        callInProgress = true
                        Log.d("CALL", "callInProgress = true (call_accept)")

                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity,
                                "Звонок принят",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    "call_answer" -> {
                        // Only logged; nothing is forwarded.
                        Log.d("CALL", "Call answered: $text")
                    }

                    "call_reject" -> {
                        // Broadcasts CALL_FINISH with reason "call_reject" inside this package and
                        // removes the call notification.
                        Log.d("CALL", "Call rejected: $text")

                        val obj = JSONObject(text)
                        val callId = obj.optString("call_id", null)

                        // Уведомляем UI, что звонок завершён
                        val i = Intent("ru.valnelix.app.CALL_FINISH")

                        i.putExtra("reason", "call_reject")
                        Log.d("CALL", "broadcast CALL_FINISH reason=call_reject")
                        i.setPackage(application.packageName)
                        sendBroadcast(i)
                        cancelIncomingCallNotification(callId)
                    }

                    "call_end" -> {
                        Log.d("CALL", "Call ended: $text")

                        val obj = JSONObject(text)
                        val callId = obj.optString("call_id", null)

                        // Уведомляем UI, что звонок завершён
                        val i = Intent("ru.valnelix.app.CALL_FINISH")

                        i.putExtra("reason", "call_end")
                        Log.d("CALL", "broadcast CALL_FINISH reason=call_end")
                        i.setPackage(application.packageName)
                        sendBroadcast(i)

                        // Clearing the flag lets "user_offline" events update presence again.
                        callInProgress = false
                        Log.d("CALL", "callInProgress = false (call_end)")
                        cancelIncomingCallNotification(callId)

                    }


                    "call_started" -> {
                        // The target user is passed as "peer_id", and only when positive.
                        val obj = JSONObject(text)
                        val callId = obj.optString("call_id", null)
                        val toUserId = obj.optLong("to_user_id", -1L)

                        Log.d("CALL", "call_started received callId=$callId toUserId=$toUserId")

                        val i = Intent("ru.valnelix.app.CALL_STARTED")

                        i.setPackage(application.packageName)
                        if (callId != null) i.putExtra("call_id", callId)
                        if (toUserId > 0) i.putExtra("peer_id", toUserId)
                        sendBroadcast(i)
                    }

                    "sync_required" -> vm.pollOnce(force = true)

                    // -----------------------------
                    // WebRTC signaling (WS)
                    // -----------------------------
                    "webrtc_offer" -> {
                        // SDP text is relayed unchanged as a package-only broadcast. A missing
                        // "sdp" gives "", a missing "sdp_type" gives "offer", and missing user ids
                        // give -1. The answer branch below follows the same rules with default
                        // "answer".
                        val obj = JSONObject(text)

                        val callId = obj.optString("call_id", null)

                        val sdp = obj.optString("sdp", "")

                        val sdpType = obj.optString("sdp_type", "offer")
                        val fromUserId = obj.optLong("from_user_id", -1L)
                        val toUserId = obj.optLong("to_user_id", -1L)
                        Log.d("CALL_WEBRTC", "WS webrtc_offer received callId=$callId sdpLen=${sdp.length}")

                        val i = Intent("ru.valnelix.app.WEBRTC_OFFER")
                        i.setPackage(application.packageName)
                        if (callId != null) i.putExtra("call_id", callId)
                        i.putExtra("sdp", sdp)
                        i.putExtra("sdp_type", sdpType)
                        i.putExtra("from_user_id", fromUserId)
                        i.putExtra("to_user_id", toUserId)
                        sendBroadcast(i)
                    }

                    "webrtc_answer" -> {
                        val obj = JSONObject(text)
                        val callId = obj.optString("call_id", null)
                        val sdp = obj.optString("sdp", "")

                        val sdpType = obj.optString("sdp_type", "answer")
                        val fromUserId = obj.optLong("from_user_id", -1L)
                        val toUserId = obj.optLong("to_user_id", -1L)
                        Log.d("CALL_WEBRTC", "WS webrtc_answer received callId=$callId sdpLen=${sdp.length}")

                        val i = Intent("ru.valnelix.app.WEBRTC_ANSWER")
                        i.setPackage(application.packageName)
                        if (callId != null) i.putExtra("call_id", callId)
                        i.putExtra("sdp", sdp)
                        i.putExtra("sdp_type", sdpType)
                        i.putExtra("from_user_id", fromUserId)
                        i.putExtra("to_user_id", toUserId)
                        sendBroadcast(i)
                    }

                    "webrtc_ice" -> {
                        val obj = JSONObject(text)
                        val callId = obj.optString("call_id", null)
                        val candidate = obj.optString("candidate", "")
                        // A missing sdpMid gives null and a missing sdpMLineIndex gives -1; both
                        // are forwarded as-is for the receiver to handle.
                        val sdpMid = obj.optString("sdpMid", null)
                        val sdpMLineIndex = obj.optInt("sdpMLineIndex", -1)
                        val fromUserId = obj.optLong("from_user_id", -1L)
                        val toUserId = obj.optLong("to_user_id", -1L)
                        Log.d("CALL_WEBRTC", "WS webrtc_ice received callId=$callId mid=$sdpMid mLine=$sdpMLineIndex")

                        val i = Intent("ru.valnelix.app.WEBRTC_ICE")
                        i.setPackage(application.packageName)
                        if (callId != null) i.putExtra("call_id", callId)
                        i.putExtra("candidate", candidate)
                        i.putExtra("sdpMid", sdpMid)
                        i.putExtra("sdpMLineIndex", sdpMLineIndex)
                        i.putExtra("from_user_id", fromUserId)
                        i.putExtra("to_user_id", toUserId)
                        sendBroadcast(i)
                    }

                    else -> {
                        // Fallback for text that fails to parse: raw text containing the exact
                        // substring "type":"new_message" with no spaces still triggers a poll.
                        if (text.contains("\"type\":\"new_message\"")) {
                            vm.pollOnce()
                        }
                    }
                }
            }

            // Close path: marks the socket offline, stops the heartbeat, switches to slow polling
            // and asks for a reconnect. scheduleReconnect returns early if the close came from
            // onStop or the app is in background.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // a socket that a newer one has replaced (a quick return from the background) touches nothing
                if (ws != null && ws !== webSocket) return
                wsConnected.set(false)
                sharedWs = null
                vm.setConnectionStatus(ConnectionStatus.OFFLINE)
                vm.setOnline(false)
                stopHeartbeat()
                // through lifecycleScope: a socket that closes after onDestroy starts no polling
                lifecycleScope.launch { vm.startLegacySlowPolling() }
                Log.d("WS_LIFECYCLE", "WS closed -> reconnect")
                scheduleReconnect()
            }

            // The failure is logged before the check for a replaced socket, so failures of
            // replaced sockets still show in the log. The cleanup that follows matches onClosed.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w("Vinti", "ws failure", t)
                if (ws != null && ws !== webSocket) return
                wsConnected.set(false)
                sharedWs = null
                vm.setConnectionStatus(ConnectionStatus.OFFLINE)
                vm.setOnline(false)
                stopHeartbeat()
                // through lifecycleScope: a socket that closes after onDestroy starts no polling
                lifecycleScope.launch { vm.startLegacySlowPolling() }
                Log.d("WS_LIFECYCLE", "WS closed -> reconnect")
                scheduleReconnect()
            }
        })

        // Published only after newWebSocket returns, so callbacks may already have run by this
        // point.
        sharedWs = ws
    }

    /**
     * The flags are cleared before anything else because connectWs and scheduleReconnect refuse
     * while they are set. A new socket is opened only when sharedWs is null. "app_foreground" goes
     * on whatever socket ws holds at that moment; nothing is sent when ws is null.
     */
    override fun onStart() {
        appInBackground = false
        wsClosedByApp = false
        ChatRuntimeState.isAppForeground = true

        super.onStart()

        if (intent.getBooleanExtra("from_chat", false)) {
            navigatingToCall = true
        }

        if (sharedWs == null) {
            Log.d("WS_LIFECYCLE", "onStart -> reconnecting WS after background")
            connectWs()
        }

        sendWsJson("""{"type":"app_foreground"}""")
    }

    /**
     * After a call launch, the socket stays open and the flag is consumed, but appInBackground
     * stays true, so reconnects are blocked until the next onStart. Otherwise the server is told
     * "app_background" before the close. wsClosedByApp is set first so the resulting onClosed does
     * not reconnect. With ws null, that onClosed still runs its offline cleanup.
     */
    override fun onStop() {
        super.onStop()
        appInBackground = true
        ChatRuntimeState.isAppForeground = false

        if (isLaunchingCall) {
            Log.d("WS_LIFECYCLE", "onStop ignored: launching call")
            isLaunchingCall = false
            return
        }

        sendWsJson("""{"type":"app_background"}""")

        wsClosedByApp = true
        CallSignaling.closeFallbackWs(reason = "app_background")

        Log.d("WS_LIFECYCLE", "onStop -> closing WS")
        ws?.close(1000, "app backgrounded")
        ws = null
        sharedWs = null
        wsConnected.set(false)
    }

    // ----- types -----
    enum class MainTab { DIALOGS, PROFILE, SETTINGS }

    /**
     * Collects only the permissions not yet granted; POST_NOTIFICATIONS is added only on API 33
     * and above, where it is a runtime permission. When nothing is missing, no request is made;
     * otherwise one request is made with code 1001.
     */
    private fun requestInitialPermissions() {
        // one request for all: a second one while a request is open is turned down without asking
        val missing = mutableListOf<String>()
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing += android.Manifest.permission.READ_CONTACTS
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                missing += android.Manifest.permission.POST_NOTIFICATIONS
            }
        }

        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            missing += android.Manifest.permission.RECORD_AUDIO
        }

        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 1001)
        }
    }
}

/*
 * Holds the messenger screen state for one signed-in user: the dialog list, the messages of the
 * selected chat, the chat peer's presence and the connection status, each exposed as a StateFlow
 * backed by a private MutableStateFlow. Messages arrive by three paths: history requests
 * (loadInitial, loadOlder), the sync poll (pollOnce, optionally repeated by the slow poller), and
 * pushed calls such as applySeen or applyAck. All three merge into one list keyed by message_id.
 * Status updates for messages not yet in the list wait in a pending map and are folded in when the
 * message appears, with chooseNewStatus stopping a status from moving backwards. loadInitial,
 * loadOlder, send and sendMedia do nothing until setCurrentChat has given a chat id, and the
 * unread set and sync checkpoint are stored in SharedPreferences under keys suffixed with userId.
 */
package ru.valnelix.app.ui

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnelix.vinti.ui.status.ConnectionStatus
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.valnelix.app.data.ChatRepository
import ru.valnelix.app.data.api.DialogDto
import ru.valnelix.app.data.api.MessageDto

/**
 * userId is used in the preference keys and to tell this user's own messages from everyone else's.
 */
class ChatViewModel(private val repo: ChatRepository, val userId: Long, private val prefs: SharedPreferences) : ViewModel() {

    /**
     * Replaced whole by loadDialogs and reordered in place by moveDialogToTop; a failed load
     * leaves it empty rather than keeping the old list.
     */
    private val _dialogs = MutableStateFlow<List<DialogDto>>(emptyList())
    val dialogs: StateFlow<List<DialogDto>> = _dialogs

    /**
     * Ids of dialogs with unseen incoming messages; read from SharedPreferences at construction so
     * badges survive a restart, and written back after every change.
     */
    private val _dialogsWithUnread = MutableStateFlow<Set<Long>>(restoreDialogsWithUnread())
    val dialogsWithUnread: StateFlow<Set<Long>> = _dialogsWithUnread

    /**
     * SharedPreferences holds string sets only, so each id is written as its decimal string; the
     * key carries userId so two accounts on one device keep separate sets. apply() writes in the
     * background and reports no failure.
     */
    private fun persistDialogsWithUnread(value: Set<Long>) {
        val editor = prefs.edit()
        val key = "dialogs_with_unread_$userId"
        editor.putStringSet(key, value.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * Entries that don't parse as Long are dropped instead of throwing, so one damaged entry loses
     * only that id.
     */
    private fun restoreDialogsWithUnread(): Set<Long> {
        val restored = prefs.getStringSet("dialogs_with_unread_$userId", emptySet()) ?: emptySet()
        return restored.mapNotNull { it.toLongOrNull() }.toSet()
    }

    /**
     * Set addition, so marking a dialog that is already unread changes nothing but still rewrites
     * the stored set.
     */
    private fun markDialogUnread(dialogId: Long) {
        _dialogsWithUnread.value = _dialogsWithUnread.value + dialogId
        persistDialogsWithUnread(_dialogsWithUnread.value)
    }

    /**
     * Removing an id that is not in the set leaves it as it was.
     */
    fun clearDialogUnread(dialogId: Long) {
        _dialogsWithUnread.value = _dialogsWithUnread.value - dialogId
        persistDialogsWithUnread(_dialogsWithUnread.value)
    }

    /**
     * Every other dialog keeps its relative order, e.g. ids [4, 7, 9] with dialogId 9 become [9,
     * 4, 7]. An id not in the list leaves it unchanged; pollOnce reloads the dialogs in that case.
     */
    private fun moveDialogToTop(dialogId: Long) {
        val list = _dialogs.value.toMutableList()
        val index = list.indexOfFirst { it.dialog_id == dialogId }
        if (index < 0) return
        val item = list[index]
        list.removeAt(index)
        list.add(0, item)
        _dialogs.value = list
    }

    /**
     * Orders delivery states for chooseNewStatus: "failed" and "sending" share the lowest rank,
     * and null or any unknown string ranks -1, below all of them.
     */
    private fun statusRank(status: String?): Int {
        return when (status) {
            "failed" -> 0
            "sending" -> 0
            "sent" -> 1
            "delivered" -> 2
            "seen" -> 3
            else -> -1
        }
    }

    /**
     * A status replaces the old one only when it ranks strictly higher, so late or repeated events
     * can't move a message backwards: old "seen" with new "delivered" stays "seen", old "sending"
     * with new "failed" stays "sending" because both rank 0, and old null with new "sent" becomes
     * "sent". An unknown new status never wins, and the result is null when the old status was
     * null as well.
     */
    private fun chooseNewStatus(oldStatus: String?, newStatus: String?): String? {
        if (newStatus == null) return oldStatus

        val oldRank = statusRank(oldStatus)
        val newRank = statusRank(newStatus)

        return if (newRank > oldRank) newStatus else oldStatus
    }

    // Server ids in order, then the messages not yet confirmed (negative ids from their send time) as they were sent.
    private val messageOrder = compareBy<MessageDto>({ it.message_id < 0 }, { abs(it.message_id) })

    /**
     * Re-sorted with messageOrder after most merges, which keeps optimistic messages with negative
     * ids after every confirmed one.
     */
    private val _messages = MutableStateFlow<List<MessageDto>>(emptyList())
    val messages: StateFlow<List<MessageDto>> = _messages

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online

    private val _peerOnline = MutableStateFlow(false)
    val peerOnline: StateFlow<Boolean> = _peerOnline

    private val _peerLastSeen = MutableStateFlow<String?>(null)
    val peerLastSeen: StateFlow<String?> = _peerLastSeen

    private val _peerId = MutableStateFlow<Long?>(null)
    val peerId: StateFlow<Long?> = _peerId
    /**
     * Every user reported online, not just the peer, so a peer chosen later can be looked up in
     * setCurrentPeer.
     */
    private val onlineUsers = mutableSetOf<Long>()
    /**
     * The explicitly chosen peer, used to filter presence events; unlike _peerId it is never
     * guessed from message senders.
     */
    private var currentPeerId: Long? = null

    /**
     * Sets the peer only when exactly one distinct sender other than this user appears; with none,
     * or with several as in a group, the earlier value stays.
     */
    private fun updatePeerIdFromMessages(list: List<MessageDto>) {
        val others = list.map { it.sender_user_id }.filter { it != userId }.distinct()
        if (others.size == 1) _peerId.value = others.first()
    }

    fun getPeerIdValue(): Long? = _peerId.value

    /**
     * Once a peer is set, online events for other users only update onlineUsers; for the peer they
     * also clear the last-seen text, since a user who is online has none to show.
     */
    fun setPeerOnline(uid: Long) {
        onlineUsers.add(uid)
        pendingOnlineSnapshot = null // onlineUsers is newer than a deferred snapshot now
        val peer = currentPeerId
        if (peer != null && uid != peer) return
        _peerOnline.value = true
        _peerLastSeen.value = null
    }

    /**
     * Replaces the whole online set; if no peer has been chosen yet, the list is kept in
     * pendingOnlineSnapshot and setCurrentPeer applies it later.
     */
    fun applyOnlineSnapshot(users: List<Long>) {
        onlineUsers.clear()
        onlineUsers.addAll(users)

        val peer = currentPeerId
        if (peer == null) {
            pendingOnlineSnapshot = users
            Log.d("PRESENCE", "online_snapshot deferred, peerId=null, users=$users")
            return
        }

        // Example: users [3, 8] with peer 8 set online to true and clear last seen; with peer 5
        // they set it to false but keep any last-seen text already shown.
        _peerOnline.value = onlineUsers.contains(peer)
        if (onlineUsers.contains(peer)) {
            _peerLastSeen.value = null
        }

        Log.d("PRESENCE", "online_snapshot applied for peer=$peer users=$users")
    }


    /**
     * Mirror of setPeerOnline: drops the user and any deferred snapshot, and for the peer stores
     * the given last-seen text, which may be null.
     */
    fun setPeerOffline(uid: Long, lastSeen: String?) {
        onlineUsers.remove(uid)
        pendingOnlineSnapshot = null
        val peer = currentPeerId
        if (peer != null && uid != peer) return
        _peerOnline.value = false
        _peerLastSeen.value = lastSeen
    }

    fun setOnline(value: Boolean) { _online.value = value }

    /**
     * Starts as CONNECTING and changes only through setConnectionStatus; nothing in this class
     * derives it.
     */
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.CONNECTING)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus

    // Polling checkpoint: last processed sync event_id
    private var lastEventId: Long? =
        prefs.getLong("sync_last_event_id_$userId", -1L).takeIf { it > 0L }

    /**
     * Server cursor for the next older page, taken from next_before; while it is null, loadOlder
     * falls back to the smallest confirmed id in the list.
     */
    private var nextBefore: Long? = null
    /**
     * Set once the server returns an empty page or no next_before; loadOlder returns at once while
     * it is set, and setCurrentChat and loadInitial reset it.
     */
    private var noMoreHistory: Boolean = false
    /**
     * True while an older-page request is in flight; loadOlder refuses a second concurrent request
     * while it is set.
     */
    private val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder

    // Presence/status events can arrive before message.created for the same message.
    private val pendingStatusByMessageId = mutableMapOf<Long, String>()

    /**
     * pollOnce treats an incoming message as read in place only when this equals its chat_id and
     * isChatOpened is true; otherwise the dialog is badged.
     */
    var currentChatId: Long? = null
    /**
     * markLastForeignSeen does nothing while this is false, and pollOnce then uses status events
     * only to clear badges.
     */
    var isChatOpened: Boolean = false
    /**
     * Highest message id already reported through repo.markSeen in this chat; smaller or equal ids
     * are not sent again, and setCurrentChat resets it to 0.
     */
    private var lastMarkedSeenId: Long = 0L
    /**
     * Lets at most one markSeen request run at a time; a call made while one is running returns
     * without queueing.
     */
    private var markSeenJob: Job? = null

    /**
     * The running sync request, checked by pollOnce so that overlapping calls merge.
     */
    private var pollJob: Job? = null
    /**
     * Set when pollOnce is called while a poll is running; the finished poll then runs once more,
     * so several calls during one request collapse into a single repeat.
     */
    private var pollAgainRequested = false

    /**
     * Stops startLegacySlowPolling from starting a second loop; stopLegacySlowPolling clears it so
     * polling can be started again.
     */
    private var legacyPollingStarted = false
    private var legacyJob: Job? = null
    /**
     * A snapshot received before any peer was chosen; a later presence event for a single user
     * clears it, because onlineUsers is then newer.
     */
    private var pendingOnlineSnapshot: List<Long>? = null

    /**
     * Runs in viewModelScope, so the list changes only after the request completes; errors are
     * logged and leave an empty list.
     */
    fun loadDialogs() {
        viewModelScope.launch {
            try {
                _dialogs.value = repo.loadDialogs()
            } catch (t: Throwable) {
                Log.e("Vinti", "loadDialogs failed", t)
                _dialogs.value = emptyList()
            }
        }
    }

    /**
     * Returns the Job so a caller can join the first page; a missing chat id ends it without a
     * request.
     */
    fun loadInitial(): Job {
        return viewModelScope.launch {
            runCatching {
                val chatId = currentChatId ?: return@launch
                val resp = repo.getMessages(chatId, limit = 100, before = null)
                // a chat left while its history was on the way: the answer belongs to it alone
                if (chatId != currentChatId) return@launch
                nextBefore = resp.next_before
                noMoreHistory = false
                // Replaces the list outright with the messages as returned, without re-sorting.
                _messages.value = resp.messages.toMutableList()
                updatePeerIdFromMessages(_messages.value)
                // markLastForeignSeen returns at once while isChatOpened is false, so the flag is
                // raised only for that check and restored right after; the launched request does
                // not read the flag again.
                val prevOpened = isChatOpened
                isChatOpened = true
                markLastForeignSeen()
                isChatOpened = prevOpened
            }.onFailure { t ->
                Log.e("Vinti", "loadInitial failed", t)
            }
        }
    }

    /**
     * Returns at once while a page is loading or history is exhausted. onDone gets the number of
     * new messages, which may be 0, and is not called when there is no chat, no cursor, a chat
     * switch or a failure.
     */
    fun loadOlder(onDone: (added: Int) -> Unit = {}) {
        if (_isLoadingOlder.value || noMoreHistory) return

        viewModelScope.launch {
            runCatching {
                val chatId = currentChatId ?: return@runCatching
                // Example: with no nextBefore and ids [-1700, 12, 15], the cursor is 12;
                // optimistic negative ids are skipped, and a list with no confirmed message ends
                // here without a request.
                val cursor = nextBefore
                    ?: _messages.value
                        .filter { it.message_id > 0 }
                        .minByOrNull { it.message_id }
                        ?.message_id
                    ?: return@runCatching

                // Raised only once a cursor exists; the reset after runCatching lowers it on every
                // path, including early returns and failures.
                _isLoadingOlder.value = true

                val resp = repo.getMessages(chatId, limit = 50, before = cursor)
                if (chatId != currentChatId) return@runCatching
                // Example: existing {10, 11, 12} and a page {8, 9, 10} give two new messages; a
                // page made only of known ids still moves the cursor but adds nothing.
                val existingIds = _messages.value.mapTo(HashSet()) { it.message_id }
                val uniqueIncoming = resp.messages.filter { it.message_id !in existingIds }
                val added = uniqueIncoming.size

                // An empty page ends history even if next_before was sent; otherwise a missing
                // next_before ends it after this page.
                if (resp.messages.isEmpty()) {
                    noMoreHistory = true
                } else {
                    nextBefore = resp.next_before
                    if (resp.next_before == null) {
                        noMoreHistory = true
                    }
                }

                if (added > 0) {
                    // Older messages join at the front, and re-sorting puts any optimistic
                    // messages back at the end.
                    _messages.value = (uniqueIncoming + _messages.value)
                        .distinctBy { it.message_id }
                        .sortedWith(messageOrder)
                    updatePeerIdFromMessages(_messages.value)
                }

                onDone(added)
            }.onFailure { t ->
                Log.e("Vinti", "loadOlder failed", t)
            }
            _isLoadingOlder.value = false
        }
    }

    fun setConnectionStatus(status: ConnectionStatus) {
        _connectionStatus.value = status
    }

    /**
     * The chosen peer overrides any peer guessed from messages. A deferred snapshot is replayed
     * through applyOnlineSnapshot, which now finds the peer; otherwise online status comes from
     * the users seen so far.
     */
    fun setCurrentPeer(peerUserId: Long) {
        currentPeerId = peerUserId
        _peerId.value = peerUserId
        _peerLastSeen.value = null
        val deferred = pendingOnlineSnapshot
        if (deferred != null) {
            Log.d("PRESENCE", "applying deferred snapshot after peer set: $deferred")
            applyOnlineSnapshot(deferred)
            // With the peer set, applyOnlineSnapshot stored nothing new, but the field still holds
            // the replayed list, so it is cleared here.
            pendingOnlineSnapshot = null
            return
        }
        _peerOnline.value = onlineUsers.contains(peerUserId)
    }

    /**
     * Empties the message list at once so the old chat's messages are not shown until a following
     * loadInitial fills it; peer and presence are left as they were.
     */
    fun setCurrentChat(chatId: Long) {
        currentChatId = chatId
        lastMarkedSeenId = 0L
        // When switching chats, reset pagination state.
        nextBefore = null
        noMoreHistory = false
        _messages.value = emptyList()
    }





    /**
     * Shows the message at once with status "sending", then swaps it for the server's copy; blank
     * text is ignored before any work.
     */
    fun send(text: String) {
        if (text.isBlank()) return

        viewModelScope.launch {
            val chatId = currentChatId ?: return@launch
            // Example: at 1700000000000 ms the temporary id is -1700000000000 and client_msg_id is
            // "1700000000000"; being negative, it sorts after all confirmed messages.
            val sentAt = System.currentTimeMillis()
            val optimisticId = -sentAt
            val clientMsgId = sentAt.toString()
            val nowIso = Instant.now().toString()

            val optimistic = MessageDto(
                message_id = optimisticId,               // временный отрицательный id
                chat_id = chatId,
                sender_user_id = userId,
                client_msg_id = clientMsgId,
                kind = "text",
                text = text,
                created_at = nowIso,
                status = "sending"
            )

            _messages.value = (_messages.value + optimistic)
                .distinctBy { it.message_id }
                .sortedWith(messageOrder)

            try {
                // Sending into a chat counts as reading it, so its badge is cleared before the
                // request.
                clearDialogUnread(chatId)
                val resp = repo.send(chatId, text)

                val serverMessage = resp.message
                // A server copy without a status is treated as "sent".
                val confirmed = if (serverMessage.status == null) {
                    serverMessage.copy(status = "sent")
                } else {
                    serverMessage
                }

                // A status event may already have arrived for the server id; it is merged by rank,
                // e.g. "sent" plus a pending "seen" gives "seen".
                val pendingStatus = pendingStatusByMessageId.remove(confirmed.message_id)
                val confirmedWithPendingStatus = if (pendingStatus != null) {
                    val resolvedStatus = chooseNewStatus(confirmed.status, pendingStatus)
                    confirmed.copy(status = resolvedStatus)
                } else {
                    confirmed
                }

                // Matching on the temporary id replaces the optimistic entry, and sorting moves it
                // among the confirmed ones by its server id; if pollOnce already added that id,
                // distinctBy keeps the copy that was in the list first.
                _messages.value = _messages.value
                    .map { if (it.message_id == optimisticId) confirmedWithPendingStatus else it }
                    .distinctBy { it.message_id }
                    .sortedWith(messageOrder)

                markLastForeignSeen()
            } catch (t: Throwable) {
                Log.e("Vinti", "send failed", t)
                _messages.value = _messages.value.map {
                    if (it.message_id == optimisticId) it.copy(status = "failed") else it
                }
            }
        }
    }

    /**
     * Same optimistic flow as send, for a file upload with an optional caption; kind is "image"
     * for any image/ MIME type and "file" otherwise.
     */
    fun sendMedia(fileBytes: ByteArray, fileName: String, mimeType: String, text: String? = null) {
        viewModelScope.launch {
            val sentAt = System.currentTimeMillis()
            val optimisticId = -sentAt
            val nowIso = Instant.now().toString()
            try {
                // Inside try, so a missing chat ends the job before any optimistic message is
                // added.
                val chatId = currentChatId ?: return@launch
                clearDialogUnread(chatId)

                val kind = if (mimeType.startsWith("image/")) "image" else "file"

                val optimistic = MessageDto(
                    message_id = optimisticId,
                    chat_id = chatId,
                    sender_user_id = userId,
                    client_msg_id = sentAt.toString(),
                    kind = kind,
                    text = text,
                    created_at = nowIso,
                    status = "sending",

                    mime = mimeType
                )
                // Appended without sorting; the confirmation below re-sorts the list.
                _messages.value = _messages.value + optimistic

                val resp = repo.sendMediaMessage(chatId, fileBytes, fileName, mimeType, text)
                val serverMessage = resp.message
                val confirmed = if (serverMessage.status == null) serverMessage.copy(status = "sent") else serverMessage
                val pendingStatus = pendingStatusByMessageId.remove(confirmed.message_id)
                val confirmedWithPendingStatus = if (pendingStatus != null) {
                    val resolvedStatus = chooseNewStatus(confirmed.status, pendingStatus)
                    confirmed.copy(status = resolvedStatus)
                } else {
                    confirmed
                }

                _messages.value = _messages.value
                    .map { if (it.message_id == optimisticId) confirmedWithPendingStatus else it }
                    .distinctBy { it.message_id }
                    .sortedWith(messageOrder)

                markLastForeignSeen()
            } catch (t: Throwable) {
                Log.e("Vinti", "sendMedia failed", t)
                _messages.value = _messages.value.map {
                    if (it.message_id == optimisticId) it.copy(status = "failed") else it
                }
            }
        }
    }

    /**
     * Only one sync request runs at a time; calls made while one is running just set
     * pollAgainRequested. force skips that check and is used for the repeat from finally.
     */
    fun pollOnce(force: Boolean = false) {
        if (pollJob?.isActive == true && !force) {
            pollAgainRequested = true
            return
        }

        pollJob = viewModelScope.launch {
            try {
                pollAgainRequested = false
                // lastEventId is null when no positive value was stored; a reply without
                // last_event_id keeps the old checkpoint.
                val resp = repo.sync(lastEventId)
                lastEventId = resp.last_event_id ?: lastEventId
                // The checkpoint is saved before the events below are handled, so a later run
                // resumes from it whether or not this loop finished.
                lastEventId?.let { prefs.edit().putLong("sync_last_event_id_$userId", it).apply() }

                var hasUpdates = false

                for (ev in resp.events) {
                    when (ev.type) {
                        "message.created" -> {
                            val p = ev.payload
                            // Events missing chat_id or sender_user_id are skipped, not failed.
                            val chatId = (p["chat_id"] as? Number)?.toLong() ?: continue
                            val senderUserId = (p["sender_user_id"] as? Number)?.toLong() ?: continue
                            val messageKind = (p["kind"]?.toString() ?: "text")
                            val isCallMessage = messageKind == "call"
                            val isOpened = isChatOpened && currentChatId == chatId

                            // An incoming message to a chat that is not on screen badges the
                            // dialog, except for call messages, and lifts it to the top; a chat
                            // absent from the list triggers a full reload so that it appears.
                            if (senderUserId != userId && !isOpened) {
                                if (!isCallMessage) {
                                    markDialogUnread(chatId)
                                }
                                moveDialogToTop(chatId)
                                if (_dialogs.value.none { it.dialog_id == chatId }) {
                                    loadDialogs()
                                }
                                hasUpdates = true
                            }

                            // Only the open chat keeps a message list, so other chats stop here.
                            if (!isOpened) continue

                            // Missing optional fields fall back to "" or null, and kind falls back
                            // to "text".
                            val dto = MessageDto(
                                message_id = (p["message_id"] as Number).toLong(),
                                chat_id = chatId,
                                sender_user_id = senderUserId,
                                client_msg_id = p["client_msg_id"]?.toString() ?: "",
                                kind = p["kind"]?.toString() ?: "text",
                                text = p["text"]?.toString(),
                                created_at = p["created_at"]?.toString() ?: "",
                                status = p["status"]?.toString(),
                                media_url = p["media_url"]?.toString(),
                                mime = p["mime"]?.toString()
                            )

                            // A pending status replaces the payload status directly, without
                            // ranking.
                            val pendingStatus = pendingStatusByMessageId.remove(dto.message_id)
                            val dtoWithPendingStatus = if (pendingStatus != null) {
                                dto.copy(status = pendingStatus)
                            } else {
                                dto
                            }

                            // If this message is already in the list, for example from send or an
                            // earlier poll, distinctBy keeps the existing copy.
                            _messages.value = (_messages.value + dtoWithPendingStatus)
                                .distinctBy { it.message_id }
                                .sortedWith(messageOrder)

                            updatePeerIdFromMessages(_messages.value)
                            hasUpdates = true
                        }

                        "message.status_changed" -> {
                            val p = ev.payload
                            val mid = (p["message_id"] as? Number)?.toLong() ?: continue
                            val newStatus = (p["status"]?.toString()) ?: continue
                            val chatIdFromEvent = (p["chat_id"] as? Number)?.toLong()

                            // A "seen" status clears the dialog badge even when that chat is not
                            // open.
                            if (newStatus == "seen" && chatIdFromEvent != null) {
                                clearDialogUnread(chatIdFromEvent)
                            }
                            if (!isChatOpened || chatIdFromEvent == null || chatIdFromEvent != currentChatId) {
                                continue
                            }

                            // Example: if message 50 is absent, "delivered" and then "seen" for it
                            // leave "seen" waiting, and message 50 takes that status when it
                            // arrives.
                            if (_messages.value.any { it.message_id == mid && it.chat_id == chatIdFromEvent }) {
                                _messages.value = _messages.value.map { m ->
                                    if (m.message_id == mid) {
                                        m.copy(status = chooseNewStatus(m.status, newStatus))

                                    } else m
                                }
                                hasUpdates = true
                            } else {
                                // With no pending entry and a status unknown to statusRank,
                                // chooseNewStatus returns null, so the new value is stored.
                                pendingStatusByMessageId[mid] = chooseNewStatus(pendingStatusByMessageId[mid], newStatus) ?: newStatus
                            }
                        }
                    }
                }
                // Runs once after the whole batch, so one markSeen covers all new messages.
                if (hasUpdates && isChatOpened) {
                    markLastForeignSeen()
                }
            } catch (t: Throwable) {
                Log.w("Vinti", "pollOnce failed (network?)", t)
            } finally {
                if (pollAgainRequested) {
                    pollAgainRequested = false
                    // This job is still active here, so the repeat has to be forced.
                    pollOnce(force = true)
                }
            }
        }
    }

    /**
     * Calls pollOnce every 15 seconds until cancelled; pollOnce only launches its own job, so the
     * wait counts from that launch, and overlapping calls fold into pollAgainRequested.
     */
    fun startLegacySlowPolling() {
        if (legacyPollingStarted) return
        legacyPollingStarted = true
        legacyJob = viewModelScope.launch {
            while (coroutineContext.isActive) {
                // runCatching here sees only errors thrown while launching; failures inside the
                // request are logged by pollOnce.
                runCatching { pollOnce() }.onFailure { t ->
                    Log.w("Vinti", "legacySlowPolling failed", t)
                }
                delay(15_000)
            }
        }
    }

    /**
     * Cancels only the loop; a pollJob already running belongs to viewModelScope and finishes on
     * its own.
     */
    fun stopLegacySlowPolling() {
        legacyJob?.cancel()
        legacyJob = null
        legacyPollingStarted = false
    }

    /**
     * For a message already in the list the status is raised by rank; otherwise it waits in
     * pendingStatusByMessageId until send, sendMedia or pollOnce adds that message. No chat id is
     * checked here.
     */
    fun applyDelivered(messageId: Long) {
        if (_messages.value.any { it.message_id == messageId }) {
            _messages.value = _messages.value.map { msg ->
                if (msg.message_id == messageId) {
                    msg.copy(status = chooseNewStatus(msg.status, "delivered"))
                } else {
                    msg
                }
            }
            return
        }

        pendingStatusByMessageId[messageId] = chooseNewStatus(pendingStatusByMessageId[messageId], "delivered") ?: "delivered"
    }

    /**
     * Same as applyDelivered with "seen", the highest rank, so a message in the list ends as
     * "seen" whatever its status was.
     */
    fun applySeen(messageId: Long) {
        if (_messages.value.any { it.message_id == messageId }) {
            _messages.value = _messages.value.map { msg ->
                if (msg.message_id == messageId) {
                    msg.copy(status = chooseNewStatus(msg.status, "seen"))
                } else {
                    msg
                }
            }
            return
        }

        pendingStatusByMessageId[messageId] = chooseNewStatus(pendingStatusByMessageId[messageId], "seen") ?: "seen"
    }

    /**
     * General form of the two above for any status string; an unknown string never replaces a
     * stored status.
     */
    fun applyStatusChanged(messageId: Long, status: String) {
        if (_messages.value.any { it.message_id == messageId }) {
            _messages.value = _messages.value.map { msg ->
                if (msg.message_id == messageId) {
                    msg.copy(status = chooseNewStatus(msg.status, status))
                } else {
                    msg
                }
            }
            return
        }

        pendingStatusByMessageId[messageId] = chooseNewStatus(pendingStatusByMessageId[messageId], status) ?: status
    }


    /**
     * Both checks run before the launch, so callers may reset isChatOpened right after the call.
     * Marking the newest message from anyone else covers older ones: with lastMarkedSeenId 40 and
     * foreign ids 38 and 42, only 42 is sent.
     */
    suspend fun markLastForeignSeen() {
        if (!isChatOpened) return
        if (markSeenJob?.isActive == true) return

        markSeenJob = viewModelScope.launch {
            runCatching {
                val lastMsg = _messages.value
                    .filter { it.sender_user_id != userId }
                    .maxByOrNull { it.message_id }
                    ?: return@launch

                val targetId = lastMsg.message_id
                if (targetId <= lastMarkedSeenId) return@launch

                // A failed request is swallowed by runCatching without logging and leaves
                // lastMarkedSeenId unchanged, so the next call tries again.
                repo.markSeen(targetId)
                lastMarkedSeenId = targetId
                currentChatId?.let { clearDialogUnread(it) }
            }
        }
    }

    /**
     * Reflects presence only; it does not check that a peer is set.
     */
    fun canCallPeer(): Boolean = _peerOnline.value

    /**
     * Optimistic message keyed by -tempId; applyAck and applyNack look it up by the same tempId,
     * and none of the three re-sorts the list.
     */
    fun addTempOutgoing(tempId: Long, chatId: Long, text: String) {
        val now = Instant.now().toString()
        val m = MessageDto(
            message_id = -tempId,
            chat_id = chatId,
            sender_user_id = userId,
            client_msg_id = tempId.toString(),
            kind = "text",
            text = text,
            created_at = now,
            status = "sending"
        )
        _messages.value = _messages.value + m
    }

    /**
     * Gives the message its real id and sets "sent" outright, without chooseNewStatus or
     * pendingStatusByMessageId; a tempId with no match changes nothing.
     */
    fun applyAck(tempId: Long, realId: Long) {
        _messages.value = _messages.value.map {
            if (it.message_id == -tempId) it.copy(message_id = realId, status = "sent") else it
        }
    }

    /**
     * Marks the entry "failed"; it stays in the list.
     */
    fun applyNack(tempId: Long) {
        _messages.value = _messages.value.map {
            if (it.message_id == -tempId) it.copy(status = "failed") else it
        }
    }





}

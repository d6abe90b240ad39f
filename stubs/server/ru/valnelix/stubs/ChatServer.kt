// Stand-in for the chat backend, which can't be had here: a small working replacement of its REST
// API (data/api/VintiApi.kt, JSON names as in the DTOs) and of its /ws socket, kept in memory, built
// on okhttp's MockWebServer. Approved users come from a seed file; X-User-Id names the caller.
// See README ("Run", "Stand-ins").
package ru.valnelix.stubs

import com.squareup.moshi.Moshi
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

class ChatServer(seed: List<Pair<String, String>>, private val log: (String) -> Unit = ::println) {

    private class User(val id: Long, val phone: String, var name: String) {
        var bio: String? = null
        var avatarUrl: String? = null
        var fcmToken: String? = null
        var lastSeen: String? = null
        val sockets = mutableListOf<WebSocket>()
    }

    private class Dialog(val id: Long, val a: Long, val b: Long) {
        var lastMessageAt: String? = null
        fun peerOf(userId: Long) = if (userId == a) b else a
    }

    private class Blob(val bytes: ByteArray, val mime: String)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val lock = Any()
    private val random = SecureRandom()
    private val users = seed.mapIndexed { i, (phone, name) -> User(i + 1L, phone, name) }
    private val codes = mutableMapOf<String, String>()
    private val dialogs = mutableListOf<Dialog>()
    private val messages = mutableListOf<MutableMap<String, Any?>>()
    private val uploads = mutableMapOf<String, Map<String, Any?>>()
    private val blobs = mutableMapOf<String, Blob>()
    private val events = mutableListOf<Map<String, Any?>>()
    private val calls = mutableMapOf<String, Pair<Long, Long>>()
    private val server = MockWebServer()

    /** The last code sent to a phone (what the user reads in Telegram). */
    fun codeFor(phone: String): String? = synchronized(lock) { codes[phone] }

    /** The push token a user sent last. */
    fun fcmTokenOf(userId: Long): String? = synchronized(lock) { users.firstOrNull { it.id == userId }?.fcmToken }

    fun start(port: Int): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: HttpError) {
                reply(e.code, mapOf("detail" to e.detail))
            } catch (e: Exception) {
                log("[server] ${request.method} ${request.path} failed: $e")
                reply(400, mapOf("detail" to "bad_request"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // MockWebServer keeps every request for inspection: a long-running server drops them.
        Thread { while (true) server.takeRequest() }.apply { isDaemon = true }.start()
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() = server.shutdown()

    private class HttpError(val code: Int, val detail: String) : Exception(detail)

    private fun reply(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toJson(body))

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    @Suppress("UNCHECKED_CAST")
    private fun bodyOf(request: RecordedRequest): Map<String, Any?> =
        json.fromJson(request.body.readUtf8()) as? Map<String, Any?> ?: emptyMap()

    private fun Map<String, Any?>.long(key: String) = (this[key] as? Number)?.toLong() ?: throw HttpError(400, "no_$key")

    private fun Map<String, Any?>.string(key: String) = this[key] as? String ?: throw HttpError(400, "no_$key")

    private fun caller(request: RecordedRequest): User =
        request.getHeader("X-User-Id")?.toLongOrNull()?.let { id -> users.firstOrNull { it.id == id } }
            ?: throw HttpError(401, "unauthorized")

    private fun user(id: Long) = users.firstOrNull { it.id == id } ?: throw HttpError(404, "user_not_found")

    private fun dialogOf(me: User, dialogId: Long) =
        dialogs.firstOrNull { it.id == dialogId && (it.a == me.id || it.b == me.id) } ?: throw HttpError(404, "dialog_not_found")

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.trim('/')
        val method = request.method
        if (path == "ws") return webSocket(request)
        if (method == "GET" && (path.startsWith("files/") || path.startsWith("avatars/"))) {
            val blob = synchronized(lock) { blobs[path] } ?: throw HttpError(404, "not_found")
            return MockResponse().setHeader("Content-Type", blob.mime).setBody(Buffer().write(blob.bytes))
        }
        synchronized(lock) {
            return when {
                method == "POST" && path == "auth/otp/request" -> otpRequest(bodyOf(request))
                method == "POST" && path == "auth/otp/verify" -> otpVerify(bodyOf(request))
                method == "POST" && path == "auth/lookup" -> {
                    val phone = bodyOf(request).string("phone")
                    reply(200, mapOf("user_id" to (users.firstOrNull { it.phone == phone }?.id ?: throw HttpError(404, "not_found"))))
                }
                method == "POST" && path == "auth/fcm-token" -> {
                    caller(request).fcmToken = bodyOf(request).string("token")
                    reply(200, mapOf("status" to "ok"))
                }
                method == "GET" && path == "dialogs" -> listDialogs(caller(request))
                method == "POST" && path == "dialogs/get-or-create" -> getOrCreateDialog(caller(request), bodyOf(request).long("peer_id"))
                method == "GET" && path.matches(Regex("dialogs/\\d+/messages")) -> listMessages(
                    caller(request), path.split('/')[1].toLong(),
                    url.queryParameter("before")?.toLong(), url.queryParameter("limit")?.toInt() ?: 50
                )
                method == "POST" && path == "messages" -> sendText(caller(request), bodyOf(request))
                method == "POST" && path == "uploads" -> upload(caller(request), request)
                method == "POST" && path == "messages/media" -> sendMedia(caller(request), bodyOf(request))
                method == "POST" && path == "messages/call_event" -> callEvent(caller(request), url)
                method == "PATCH" && path.matches(Regex("messages/\\d+/seen")) -> markSeen(caller(request), path.split('/')[1].toLong())
                method == "GET" && path == "sync/events" -> sync(
                    caller(request), url.queryParameter("after_event_id")?.toLong(), url.queryParameter("limit")?.toInt() ?: 500
                )
                method == "GET" && path == "profile/me" -> reply(200, profile(caller(request)))
                method == "PUT" && path == "profile/me" -> {
                    val me = caller(request)
                    val body = bodyOf(request)
                    me.name = body.string("display_name").trim().ifBlank { throw HttpError(400, "empty_name") }
                    me.bio = (body["bio"] as? String)?.ifBlank { null }
                    reply(200, profile(me))
                }
                method == "POST" && path == "profile/me/avatar" -> uploadAvatar(caller(request), request)
                method == "GET" && path.matches(Regex("profile/\\d+")) -> reply(200, profile(user(path.split('/')[1].toLong())))
                else -> throw HttpError(404, "not_found")
            }
        }
    }

    // ---- sign-in ----

    private fun otpRequest(body: Map<String, Any?>): MockResponse {
        val phone = body.string("phone")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[phone] = code
        log("[otp] code for $phone: $code (delivered here instead of Telegram)")
        return reply(200, mapOf("status" to "sent"))
    }

    private fun otpVerify(body: Map<String, Any?>): MockResponse {
        val phone = body.string("phone")
        if (codes[phone] == null || codes[phone] != body.string("code")) throw HttpError(401, "invalid_code")
        val user = users.firstOrNull { it.phone == phone } ?: throw HttpError(403, "approval_required")
        codes.remove(phone)
        return reply(200, mapOf("user_id" to user.id))
    }

    private fun profile(u: User) =
        mapOf("user_id" to u.id, "phone" to u.phone, "display_name" to u.name, "bio" to u.bio, "avatar_url" to u.avatarUrl)

    // ---- dialogs and messages ----

    private fun listDialogs(me: User): MockResponse {
        val mine = dialogs.filter { it.a == me.id || it.b == me.id }.sortedByDescending { it.lastMessageAt ?: "" }
        return reply(200, mapOf("dialogs" to mine.map { d ->
            val peer = user(d.peerOf(me.id))
            mapOf(
                "dialog_id" to d.id, "peer_id" to peer.id, "peer_phone" to peer.phone, "peer_display_name" to peer.name,
                "peer_avatar_url" to peer.avatarUrl, "last_message_at" to d.lastMessageAt,
                "has_unread" to messages.any { it["chat_id"] == d.id && it["sender_user_id"] != me.id && it["status"] != "seen" }
            )
        }))
    }

    private fun findOrCreateDialog(a: Long, b: Long) =
        dialogs.firstOrNull { (it.a == a && it.b == b) || (it.a == b && it.b == a) }
            ?: Dialog(dialogs.size + 1L, a, b).also { dialogs += it }

    private fun getOrCreateDialog(me: User, peerId: Long): MockResponse {
        if (peerId == me.id) throw HttpError(400, "self_dialog")
        user(peerId)
        return reply(200, mapOf("dialog_id" to findOrCreateDialog(me.id, peerId).id))
    }

    private fun listMessages(me: User, dialogId: Long, before: Long?, limit: Int): MockResponse {
        val d = dialogOf(me, dialogId)
        val older = messages.filter { it["chat_id"] == d.id && (before == null || (it["message_id"] as Long) < before) }
        val page = older.takeLast(limit)
        page.filter { it["sender_user_id"] != me.id }.forEach { setStatus(it, "delivered") }
        val nextBefore = if (older.size > page.size) page.first()["message_id"] else null
        return reply(200, mapOf("messages" to page, "next_before" to nextBefore))
    }

    /** A new message goes to both sides' sync events; the peer (both sides for a call) gets a socket notice. */
    private fun addMessage(me: User, d: Dialog, clientMsgId: String, kind: String, text: String?, media: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val createdAt = now()
        val m = mutableMapOf<String, Any?>(
            "message_id" to messages.size + 1L, "chat_id" to d.id, "sender_user_id" to me.id, "client_msg_id" to clientMsgId,
            "kind" to kind, "text" to text, "created_at" to createdAt, "status" to "sent"
        ).apply { putAll(media) }
        messages += m
        d.lastMessageAt = createdAt
        val peer = d.peerOf(me.id)
        event(listOf(me.id, peer), "message.created", m.toMap())
        (if (kind == "call") listOf(me.id, peer) else listOf(peer)).forEach {
            notify(it, mapOf("type" to "new_message", "chat_id" to d.id, "message_id" to m["message_id"]))
        }
        return m
    }

    private fun sendText(me: User, body: Map<String, Any?>): MockResponse {
        val d = dialogOf(me, body.long("dialog_id"))
        val m = addMessage(me, d, body.string("client_msg_id"), "text", body.string("text"))
        return reply(200, mapOf("message" to m, "status" to "sent"))
    }

    private fun multipartFile(request: RecordedRequest): Triple<String, String, ByteArray> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.ifBlank { null } ?: throw HttpError(400, "not_multipart")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                return Triple(fileName, mime, part.body.readByteArray())
            }
        }
        throw HttpError(400, "no_file")
    }

    private fun upload(me: User, request: RecordedRequest): MockResponse {
        val (name, mime, bytes) = multipartFile(request)
        val fileId = UUID.randomUUID().toString()
        val path = "files/$fileId/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        blobs[path] = Blob(bytes, mime)
        val info = mapOf(
            "file_id" to fileId, "url" to "/$path", "original_name" to name, "mime" to mime, "size" to bytes.size.toLong(),
            "kind" to if (mime.startsWith("image/")) "image" else "file", "owner" to me.id
        )
        uploads[fileId] = info
        return reply(200, info - "owner")
    }

    private fun sendMedia(me: User, body: Map<String, Any?>): MockResponse {
        val d = dialogOf(me, body.long("dialog_id"))
        val file = uploads[body.string("file_id")]?.takeIf { it["owner"] == me.id } ?: throw HttpError(404, "file_not_found")
        val m = addMessage(
            me, d, body.string("client_msg_id"), file["kind"] as String, body["text"] as? String,
            mapOf("media_url" to file["url"], "mime" to file["mime"], "file_name" to file["original_name"], "file_size" to file["size"])
        )
        return reply(200, mapOf("message" to m, "status" to "sent"))
    }

    /** One call, one message in the dialog of its two sides: the first report of a call id wins. */
    private fun callEvent(me: User, url: okhttp3.HttpUrl): MockResponse {
        val callId = url.queryParameter("call_id") ?: throw HttpError(400, "no_call_id")
        messages.firstOrNull { it["call_id"] == callId }?.let { return reply(200, mapOf("status" to "duplicate", "message_id" to it["message_id"])) }
        val peer = user(url.queryParameter("peer_id")?.toLong() ?: throw HttpError(400, "no_peer_id"))
        val caller = user(url.queryParameter("caller_id")?.toLong() ?: throw HttpError(400, "no_caller_id"))
        val seconds = url.queryParameter("duration_sec")?.toInt() ?: 0
        val text = when (url.queryParameter("result")) {
            "completed" -> "Звонок, %02d:%02d".format(seconds / 60, seconds % 60)
            "cancelled" -> "Отменённый звонок"
            else -> "Пропущенный звонок"
        }
        val m = addMessage(caller, findOrCreateDialog(me.id, peer.id), "call-$callId", "call", text, mapOf("call_id" to callId))
        return reply(200, mapOf("status" to "ok", "message_id" to m["message_id"]))
    }

    private fun setStatus(m: MutableMap<String, Any?>, status: String) {
        val rank = listOf("sent", "delivered", "seen")
        if (rank.indexOf(status) <= rank.indexOf(m["status"])) return
        m["status"] = status
        val d = dialogs.first { it.id == m["chat_id"] }
        val payload = mapOf("message_id" to m["message_id"], "chat_id" to d.id, "status" to status)
        event(listOf(d.a, d.b), "message.status_changed", payload)
        listOf(d.a, d.b).forEach { notify(it, mapOf("type" to "message.status_changed", "payload" to payload)) }
    }

    /** Seen goes to the message and every earlier one from the same sender in its dialog. */
    private fun markSeen(me: User, messageId: Long): MockResponse {
        val target = messages.firstOrNull { it["message_id"] == messageId } ?: throw HttpError(404, "message_not_found")
        dialogOf(me, target["chat_id"] as Long)
        if (target["sender_user_id"] != me.id) {
            messages.filter {
                it["chat_id"] == target["chat_id"] && it["sender_user_id"] == target["sender_user_id"] && (it["message_id"] as Long) <= messageId
            }.forEach { setStatus(it, "seen") }
        }
        return reply(200, mapOf("status" to "ok"))
    }

    // ---- sync events ----

    private fun event(userIds: List<Long>, type: String, payload: Map<String, Any?>) {
        userIds.distinct().forEach { uid ->
            events += mapOf("event_id" to events.size + 1L, "user_id" to uid, "type" to type, "at" to now(), "payload" to payload)
        }
    }

    /** A user's events after the given id; with none given, no events and the user's checkpoint. */
    private fun sync(me: User, after: Long?, limit: Int): MockResponse {
        val mine = events.filter { it["user_id"] == me.id }
        if (after == null) return reply(200, mapOf("events" to emptyList<Any>(), "last_event_id" to (mine.lastOrNull()?.get("event_id") ?: 0L)))
        val page = mine.filter { (it["event_id"] as Long) > after }.take(limit)
        page.filter { it["type"] == "message.created" }.forEach { ev ->
            @Suppress("UNCHECKED_CAST")
            val m = messages.first { it["message_id"] == (ev["payload"] as Map<String, Any?>)["message_id"] }
            if (m["sender_user_id"] != me.id) setStatus(m, "delivered")
        }
        return reply(200, mapOf("events" to page.map { it - "user_id" }, "last_event_id" to (page.lastOrNull()?.get("event_id") ?: after)))
    }

    // ---- avatars ----

    private fun uploadAvatar(me: User, request: RecordedRequest): MockResponse {
        val (name, mime, bytes) = multipartFile(request)
        val path = "avatars/${me.id}-${UUID.randomUUID()}.${name.substringAfterLast('.', "png")}"
        blobs[path] = Blob(bytes, mime)
        me.avatarUrl = "/$path"
        return reply(200, profile(me))
    }

    // ---- socket: presence, notices, call relay ----

    private fun notify(userId: Long, message: Map<String, Any?>) {
        val text = json.toJson(message)
        users.firstOrNull { it.id == userId }?.sockets?.forEach { it.send(text) }
    }

    private fun broadcast(message: Map<String, Any?>, except: Long) = users.filter { it.id != except }.forEach { notify(it.id, message) }

    private fun webSocket(request: RecordedRequest): MockResponse {
        val me = synchronized(lock) { caller(request) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                me.sockets += webSocket
                val online = users.filter { it.sockets.isNotEmpty() }.map { it.id }
                webSocket.send(json.toJson(mapOf("type" to "online_snapshot", "user_ids" to online)))
                if (me.sockets.size == 1) broadcast(mapOf("type" to "user_online", "user_id" to me.id), me.id)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                @Suppress("UNCHECKED_CAST")
                val msg = runCatching { json.fromJson(text) as? Map<String, Any?> }.getOrNull()
                val type = msg?.get("type") as? String ?: text.trim()
                when (type) {
                    "ping" -> webSocket.send(json.toJson(mapOf("type" to "pong")))
                    "call_offer" -> {
                        val callee = (msg?.get("to_user_id") as? Number)?.toLong() ?: return@synchronized
                        val callId = UUID.randomUUID().toString()
                        calls[callId] = me.id to callee
                        log("[call] $callId: ${me.id} -> $callee")
                        notify(me.id, mapOf("type" to "call_started", "call_id" to callId, "to_user_id" to callee))
                        notify(callee, mapOf("type" to "call_offer", "call_id" to callId, "from_user_id" to me.id, "to_user_id" to callee))
                    }
                    "call_accept", "call_reject", "call_end", "webrtc_offer", "webrtc_answer", "webrtc_ice" -> {
                        val call = calls[msg?.get("call_id") as? String]
                        val to = (msg?.get("to_user_id") as? Number)?.toLong()
                            ?: call?.let { if (it.first == me.id) it.second else it.first } ?: return@synchronized
                        notify(to, msg!! + ("from_user_id" to me.id))
                    }
                    else -> Unit // app_foreground / app_background: presence follows the socket itself
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(lock) {
                if (!me.sockets.remove(webSocket) || me.sockets.isNotEmpty()) return@synchronized
                me.lastSeen = now()
                broadcast(mapOf("type" to "user_offline", "user_id" to me.id, "last_seen" to me.lastSeen), me.id)
            }
        })
    }

    companion object {
        fun readSeed(file: File): List<Pair<String, String>> = file.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.substringBefore(';').trim() to it.substringAfter(';').trim() }

        /** java @target/classpath.args ru.valnelix.stubs.ChatServer [port] [seed file] */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val seed = File(args.getOrNull(1) ?: "stubs/server/users.txt")
            val url = ChatServer(readSeed(seed)).start(port)
            println("Chat server replacement on $url (users from $seed)")
        }
    }
}

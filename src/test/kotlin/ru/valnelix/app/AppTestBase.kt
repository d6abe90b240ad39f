package ru.valnelix.app

import android.content.Intent
import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.data.api.GetOrCreateDialogRequest
import ru.valnelix.app.data.api.SendMessageRequest
import ru.valnelix.app.data.api.VintiApi
import ru.valnelix.stubs.ChatServer
import ru.valnelix.stubs.phone.Phone

/** Each test gets its own server replacement (users 1 Анна, 2 Борис, 3 Вера) and a fresh app. */
abstract class AppTestBase {
    lateinit var server: ChatServer
    lateinit var url: String
    val app get() = RuntimeEnvironment.getApplication()
    private val phones = mutableListOf<Phone>()
    val phone: Phone? get() = phones.lastOrNull()

    @Before
    fun startServer() {
        // a port given by number: MockWebServer then lets a later server take it again
        url = serve(ServerSocket(0).use { it.localPort })
        System.setProperty("valnelix.server", url)
    }

    /** A fresh server replacement on that port; returns its address. */
    fun serve(port: Int): String {
        server = ChatServer(listOf("+79990000001" to "Анна", "+79990000002" to "Борис", "+79990000003" to "Вера"), log = {})
        return server.start(port)
    }

    @After
    fun stop() {
        phones.forEach { it.quit() }
        server.shutdown()
    }

    /** The app started by the phone (a launch, or the intent given), closed after the test. */
    fun start(intent: Intent? = null): Phone =
        Phone().also { phones += it }.run { if (intent == null) start() else start(intent) }

    /** The app signed in as userId (a stored user skips sign-in). */
    fun phoneAs(userId: Long): Phone {
        AuthPrefs(app).setUserId(userId)
        return start()
    }

    /** From the welcome screen to the code screen for that number. */
    fun signIn(phone: Phone, digits: String) {
        phone.tap("Начать общение")
        phone.waitFor("Вход")
        phone.type(digits)
        phone.tap("Далее")
        phone.waitFor("Подтверждение")
    }

    fun api(userId: Long) = VintiApi.create(url, userId)

    /** A dialog between two users with the given messages from `from`; returns its id. */
    fun dialog(from: Long, to: Long, vararg texts: String): Long = runBlocking {
        val id = api(from).getOrCreateDialog(GetOrCreateDialogRequest(to)).dialog_id
        texts.forEachIndexed { i, t -> api(from).sendMessage(SendMessageRequest(id, "seed-$i", t)) }
        id
    }

    /** Signed in as Анна (1), in the chat that Борис (2) began with these messages; returns its id. */
    fun annaInChatWithBoris(vararg texts: String): Long {
        val chatId = dialog(2, 1, *texts)
        val phone = phoneAs(1).waitFor("Борис")
        phone.tap("Борис")
        phone.waitFor(texts.last())
        return chatId
    }

    /** The number that the screen gives the first control showing text. */
    fun Phone.numberOf(text: String) =
        screen().lines().first { text in it && "#" in it }.substringAfter('#').substringBefore(' ').toInt()

    /** Runs the phone (or else the main looper) until cond holds. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms\n${phone?.screen()}" }
            phone?.settle(40) ?: run {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }
    }

    /** Another user's socket, as that user's own app would hold it. */
    inner class Peer(val userId: Long) {
        val received = LinkedBlockingQueue<JSONObject>()
        val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(serverWsUrl).header("X-User-Id", userId.toString()).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    received.put(JSONObject(text))
                }
            })

        fun send(vararg pairs: Pair<String, Any?>) = ws.send(JSONObject(pairs.toMap()).toString())

        /** The next message of that type (others are skipped). */
        fun next(type: String): JSONObject {
            var found: JSONObject? = null
            until { found = generateSequence { received.poll() }.firstOrNull { it.optString("type") == type }; found != null }
            return found!!
        }
    }
}

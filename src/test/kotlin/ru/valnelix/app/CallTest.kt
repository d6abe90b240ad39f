/*
 * Robolectric tests of voice calls, driven through the app's real screens on the phone and a
 * second user's socket (Peer) standing in for Борис. Each test scripts both sides of the
 * signaling: call_offer, call_accept, the WebRTC offer, answer and ICE messages, and call_end. It
 * then checks the screen, the activity in front and the call records saved in the chat. Timeouts
 * are reached by advancing the main looper one second at a time instead of waiting in real time.
 */
package ru.valnelix.app

import android.Manifest
import android.media.AudioManager
import android.os.Vibrator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.valnelix.app.call.CallActivity
import ru.valnelix.app.call.CallSignaling
import ru.valnelix.app.data.api.SendMessageRequest
import ru.valnelix.stubs.phone.Phone

@RunWith(RobolectricTestRunner::class)
class CallTest : AppTestBase() {

    /**
     * A minimal audio SDP; the tests only check that any SDP sent back begins with "v=0".
     */
    private val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"

    /**
     * Read through Анна's API; returns the texts of the chat's call records in order.
     */
    private fun callMessages(chatId: Long) =
        runBlocking { api(1).listMessages(chatId) }.messages.filter { it.kind == "call" }.map { it.text }

    /** Signed in as Анна, in the chat with Борис, whose own app is the peer socket. */
    private fun inChatWithOnlinePeer(): Triple<Phone, Peer, Long> {
        val chatId = annaInChatWithBoris("Созвонимся?")
        val peer = Peer(2)
        // Waiting until the chat shows Борис online means the peer socket is connected before a
        // call is placed.
        return Triple(phone!!.waitFor("Борис в сети"), peer, chatId)
    }

    /**
     * Sends a single host candidate; the app's own ICE is checked only by its sdpMid.
     */
    private fun Peer.ice(callId: String, to: Long) = send(
        "type" to "webrtc_ice", "call_id" to callId, "to_user_id" to to,
        "candidate" to "candidate:1 1 udp 1 127.0.0.1 5000 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0
    )

    @Test
    fun anOutgoingCallConnectsThroughOfferAnswerAndIceAndEnds() {
        val (phone, peer, chatId) = inChatWithOnlinePeer()
        phone.tap("Позвонить")
        phone.waitFor("Ожидание ответа…")
        val offer = peer.next("call_offer")
        val callId = offer.getString("call_id")
        assertEquals(1L, offer.getLong("from_user_id"))

        // The peer accepts as Борис, and the app, as the caller, then sends its WebRTC offer.
        peer.send("type" to "call_accept", "call_id" to callId, "from_user_id" to 2, "to_user_id" to 1)
        assertTrue(peer.next("webrtc_offer").getString("sdp").startsWith("v=0"))
        peer.send("type" to "webrtc_answer", "call_id" to callId, "to_user_id" to 1, "sdp_type" to "answer", "sdp" to sdp)
        peer.ice(callId, 1)
        assertEquals("0", peer.next("webrtc_ice").getString("sdpMid"))
        // A timer reading 00:02 shows that media connected; the wait limit is raised to 15 s.
        phone.waitFor("00:02", timeoutMs = 15_000)

        phone.tap("End")
        assertEquals(callId, peer.next("call_end").getString("call_id"))
        until { phone.activity is MainActivity }
        // The saved record holds the call's duration, here under ten seconds.
        until { callMessages(chatId).any { it!!.startsWith("Звонок, 00:0") } }
        // the phone's audio mode is back to what it was before the call
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java)!!.mode)
    }

    @Test
    fun anUnansweredCallIsCancelledOrRingsOut() {
        val (phone, peer, chatId) = inChatWithOnlinePeer()
        phone.tap("Позвонить")
        peer.next("call_offer")
        // a message that comes while the call screen covers the chat is there once the chat is back
        runBlocking { api(2).sendMessage(SendMessageRequest(chatId, "later", "Перезвоню позже")) }
        phone.tap("ОТМЕНИТЬ")
        peer.next("call_end")
        until { phone.activity is MainActivity && callMessages(chatId) == listOf("Отменённый звонок") }
        phone.waitFor("Перезвоню позже")

        phone.tap("Позвонить")
        peer.next("call_offer")
        // Advances 34 seconds of looper time with the call unanswered; the test expects the app to
        // end it by then and record a missed call.
        repeat(34) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            phone.settle(20)
        }
        peer.next("call_end")
        until { phone.activity is MainActivity && callMessages(chatId).last() == "Пропущенный звонок" }

        // accepted, but the media never connects: the connect timeout ends it
        phone.tap("Позвонить")
        val callId = peer.next("call_offer").getString("call_id")
        peer.send("type" to "call_accept", "call_id" to callId, "from_user_id" to 2, "to_user_id" to 1)
        phone.waitFor("Соединение…")
        // Advances 21 seconds after the accept, with no answer or ICE from the peer.
        repeat(21) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            phone.settle(20)
        }
        phone.waitFor("Не удалось подключиться")
        until { phone.activity is MainActivity }
    }

    @Test
    fun withoutTheAppsSocketSignalingGoesThroughItsOwnAndReopensItAfterADrop() {
        // No phone is started here, so CallSignaling must open its own socket. Waiting for
        // online_snapshot ensures the peer is connected before the offer goes out.
        val peer = Peer(2).apply { next("online_snapshot") }
        CallSignaling.sendCallOffer(1, 2)
        peer.next("call_offer")
        server.shutdown()
        // startServer brings up a new server and points valnelix.server at it.
        startServer()
        val again = Peer(2).apply { next("online_snapshot") }
        // The offer is retried on every pass because the socket needs time to reopen; each pass
        // drains everything the new peer has received.
        until {
            CallSignaling.sendCallOffer(1, 2)
            generateSequence { again.received.poll() }.any { it.optString("type") == "call_offer" }
        }
    }

    @Test
    fun anIncomingCallRingsAndIsAnsweredOrRejected() {
        val phone = phoneAs(1).waitFor("Чаты")
        val peer = Peer(2)
        peer.send("type" to "call_offer", "from_user_id" to 2, "to_user_id" to 1)
        // The server answers an offer with call_started, which carries the call id.
        val callId = peer.next("call_started").getString("call_id")
        phone.waitFor("Входящий звонок…")
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(phone.activity is CallActivity && vibrator.isVibrating)

        // accepted before the microphone is allowed: the accept goes out once it is
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        phone.tap("Accept")
        assertEquals(callId, peer.next("call_accept").getString("call_id"))
        // Vibration stops as soon as the call is accepted.
        assertFalse(vibrator.isVibrating)
        peer.send("type" to "webrtc_offer", "call_id" to callId, "to_user_id" to 1, "sdp_type" to "offer", "sdp" to sdp)
        assertTrue(peer.next("webrtc_answer").getString("sdp").startsWith("v=0"))
        peer.ice(callId, 1)
        // The timer shows the call connected after the app's answer and the peer's ICE.
        phone.waitFor("00:01", timeoutMs = 15_000)
        peer.send("type" to "call_end", "call_id" to callId, "to_user_id" to 1)
        phone.waitFor("Звонок завершён")
        until { phone.activity is MainActivity }

        peer.send("type" to "call_offer", "from_user_id" to 2, "to_user_id" to 1)
        val second = peer.next("call_started").getString("call_id")
        phone.waitFor("Входящий звонок…")
        // The second ring is rejected, which sends call_reject with the new call id and closes the
        // call screen.
        phone.tap("Reject")
        assertEquals(second, peer.next("call_reject").getString("call_id"))
        until { phone.activity is MainActivity }
    }
}

package ru.valnelix.app

import androidx.test.platform.app.InstrumentationRegistry
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valnelix.app.data.api.GetOrCreateDialogRequest
import ru.valnelix.app.data.api.MarkSeenRequest

@RunWith(RobolectricTestRunner::class)
class DialogsAndRealtimeTest : AppTestBase() {

    @Test
    fun dialogsShowPeersUnreadMarksAndRefreshOnPull() {
        dialog(2, 1, "Привет, Анна")
        val phone = phoneAs(1).waitFor("Борис").waitFor("В сети")

        dialog(3, 1, "Анна, ты тут?")
        phone.waitFor("Вера")
        val rows = phone.screen().lines().filter { "Борис" in it || "Вера" in it }
        assertTrue("the new dialog is on top, marked unread: $rows", rows.first().contains("Вера Новые сообщения Непрочитано"))

        // a dialog that no event announces appears on pull-to-refresh
        runBlocking { api(1).getOrCreateDialog(GetOrCreateDialogRequest(3)) }
        phone.pull()
        until { (phone.activity as MainActivity).vm.dialogs.value.size == 2 }
    }

    @Test
    fun presenceStatusEventsAndReconnectArriveOverTheSocket() {
        val chatId = annaInChatWithBoris("Как дела?")
        val phone = phone!!.waitFor("не в сети")
        val peer = Peer(2)
        phone.waitFor("Борис в сети")
        peer.ws.close(1000, "bye")
        phone.waitFor("был(а) в сети в")

        // my message: delivered when the peer's app fetches it, seen when the peer reads it
        phone.type("Отлично")
        phone.tap("Отправить")
        val vm = (phone.activity as MainActivity).vm
        until { vm.messages.value.lastOrNull()?.status == "sent" }
        val mine = vm.messages.value.last().message_id
        runBlocking { api(2).listMessages(chatId) }
        until { vm.messages.value.last().status == "delivered" }
        runBlocking { api(2).markSeen(mine, MarkSeenRequest()) }
        until { vm.messages.value.last().status == "seen" }

        // the connection drops: offline, then the socket reconnects after its back-off
        phone.back()
        phone.waitFor("В сети")
        MainActivity.sharedWs!!.cancel()
        phone.waitFor("Нет соединения")
        phone.waitFor("В сети", timeoutMs = 20_000)

        // the server is away for four retries (back-off 1, 2, 4 and 8 s: each connection refused), then comes
        // back on its port
        server.shutdown()
        phone.waitFor("Нет соединения")
        phone.settle(15_500)
        serve(URI(url).port)
        phone.waitFor("В сети", timeoutMs = 20_000)

        // back from the background before the old socket has closed: one socket stays, and leaving again
        // takes the user offline for the peer
        val watcher = Peer(2).apply { next("online_snapshot") }
        val main = phone.activity
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnStop(main)
        instrumentation.callActivityOnStart(main)
        phone.settle(3000)
        watcher.received.clear()
        instrumentation.callActivityOnStop(main)
        assertEquals(1L, watcher.next("user_offline").getLong("user_id"))
    }
}

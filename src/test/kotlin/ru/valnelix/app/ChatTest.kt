/*
 * Drives the chat screen end to end through Phone: each test sets up a dialog with the base class
 * helpers, acts by tapping and typing on the rendered Compose semantics, then checks both the view
 * model and what the server returns to user 2. Waits go through until and waitFor, which poll
 * while the phone keeps running, so the assertions after them see settled state. The view model is
 * read again from the top activity on every use, because the activity on the stack can change
 * between steps.
 */
package ru.valnelix.app

import android.content.Context
import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.stubs.phone.HostFilesProvider
import ru.valnelix.stubs.phone.PhoneMediaProvider

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTestBase() {

    /**
     * A getter, not a stored value: each read casts whatever activity is on top, so it only works
     * while MainActivity is the top screen.
     */
    private val vm get() = (phone!!.activity as MainActivity).vm

    /**
     * The file keeps its exact name in the temp directory, because the picked name is what the
     * message and the screen show; createTempFile only serves to find that directory.
     */
    private fun file(name: String, text: String) = File.createTempFile("picked", "").parentFile!!
        .resolve(name).apply { writeText(text) }

    /**
     * Reads the chat as user 2 through the API, so checks see what the server stored rather than
     * the app's local list; last() throws if the chat is empty.
     */
    private fun lastMessage(chatId: Long) = runBlocking { api(2).listMessages(chatId) }.messages.last()

    @Test
    fun opensHistorySendsMarksSeenAndLetsGoOnLeaving() {
        val chatId = annaInChatWithBoris("Привет, Анна")
        val phone = phone!!.waitFor("Сегодня")
        // Opening the chat alone must move the peer's message to seen on the server, with no
        // further user action.
        until { lastMessage(chatId).status == "seen" }

        phone.type("Привет, Борис")
        phone.tap("Отправить")
        // Waits for the local bubble to reach sent first, so the server read on the next line runs
        // after the send has finished.
        until { vm.messages.value.last().let { it.text == "Привет, Борис" && it.status == "sent" } }
        assertEquals("Привет, Борис", lastMessage(chatId).text)
        // getLong returns -1 when the key is absent, so this fails unless the open chat's id was
        // stored.
        assertEquals(chatId, app.getSharedPreferences("valnelix_settings", Context.MODE_PRIVATE).getLong("open_chat_id", -1))

        phone.back()
        phone.waitFor("Чаты")
        // Leaving must clear all three records of the open chat: the view model flag, the
        // process-wide active id and the stored key.
        assertFalse(vm.isChatOpened)
        assertNull(ChatRuntimeState.activeChatId)
        assertFalse(app.getSharedPreferences("valnelix_settings", Context.MODE_PRIVATE).contains("open_chat_id"))
    }

    @Test
    fun aSendThatCannotReachTheServerIsMarkedFailed() {
        annaInChatWithBoris("Ты тут?")
        val phone = phone!!
        // With the server down the send cannot complete, and the message must stay in the list
        // marked failed rather than disappear.
        server.shutdown()
        phone.type("Да")
        phone.tap("Отправить")
        // it stays below the history, as it was sent
        until { vm.messages.value.last().let { it.text == "Да" && it.status == "failed" } }
    }

    @Test
    fun opensAtTheNewestMessageEachTimeAndLoadsOlderPagesAtTheTop() {
        // 130 messages are one page of 100 plus 30 older ones, so exactly one more page load is
        // needed at the top.
        annaInChatWithBoris(*Array(130) { "Сообщение ${it + 1}" })
        val phone = phone!!
        // opened again, the reload brings back the same newest message: the list still goes to it
        phone.back()
        phone.waitFor("Чаты").tap("Борис")
        phone.waitFor("Сообщение 130")
        // Only the newest 100 are loaded on opening, that is messages 31 to 130.
        assertEquals(100, vm.messages.value.size)
        // Scrolling to index 0 reaches the top of the list, which is what asks for the older page.
        phone.scrollToStart()
        until { vm.messages.value.size == 130 }
        // The older page goes in front, so the list now starts at the very first message.
        assertEquals("Сообщение 1", vm.messages.value.first().text)
    }

    @Test
    fun attachmentsAreSentOpenedAndSaved() {
        val chatId = annaInChatWithBoris("Пришли отчёт")
        val phone = phone!!
        phone.tap("Прикрепить")
        // pick answers the file request that the attach button raised; it throws if the app has
        // not asked for a file.
        phone.pick(file("report.txt", "квартальный отчёт"))
        phone.waitFor("report.txt")
        phone.tap("Отправить")
        until { lastMessage(chatId).kind == "file" }
        assertEquals("report.txt", lastMessage(chatId).file_name)

        // tapping the file downloads it and opens it in a viewer for its type
        phone.waitFor("[report.txt]")
        phone.tap("report.txt")
        // Phone records intents for other apps in otherApps instead of launching them, so the
        // viewer request is looked for there.
        until { phone.otherApps.any { it.action == Intent.ACTION_VIEW } }
        val view = phone.otherApps.last()
        assertEquals("text/plain", view.type)
        // The viewer's URI must resolve through the app's content resolver to the original text,
        // so the downloaded bytes match what was sent.
        assertEquals("квартальный отчёт", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // long press "Скачать" keeps it in the phone's downloads
        phone.hold("report.txt")
        phone.tap("Скачать")
        // length() > 0 waits for the file to be written, not just for its entry to appear.
        until { PhoneMediaProvider.saved.any { it.name == "report.txt" && it.length() > 0 } }
        assertEquals("квартальный отчёт", PhoneMediaProvider.saved.last().readText())

        // an image goes as an image; its bubble opens full screen and saves to the gallery
        phone.tap("Прикрепить")
        // The content is not real PNG data; the test expects the image kind from the file's name
        // alone.
        phone.pick(file("cat.png", "png-bytes"))
        phone.tap("Отправить")
        until { lastMessage(chatId).kind == "image" }
        // An image bubble has no text label, so the screen describes it as a plain button.
        phone.waitFor("[кнопка]")
        val image = phone.numberOf("[кнопка]")
        phone.tap(image)
        // The full-screen view is a separate window; screen() prints that separator between
        // windows.
        phone.waitFor("--- поверх ---")
        // Control #1 belongs to the topmost window, the full-screen view, and tapping it must
        // close that view.
        phone.tap(1)
        assertFalse("--- поверх ---" in phone.screen())
        phone.hold(image)
        phone.tap("Скачать")
        until { PhoneMediaProvider.saved.any { it.name == "cat.png" } }
        assertArrayEquals("png-bytes".toByteArray(), PhoneMediaProvider.saved.last().readBytes())
        // Saved images must go under Pictures/Valnelix in the media provider.
        assertTrue(PhoneMediaProvider.saved.last().path.contains("Pictures/Valnelix"))
    }

    @Test
    fun aSharedFileGoesToTheDialogPicked() {
        val chatId = dialog(2, 1, "Жду фото")
        val shared = file("trip.txt", "маршрут")
        // A stored user id lets the share launch skip sign-in and go straight to the chat chooser.
        AuthPrefs(app).setUserId(1)
        val phone = start(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, HostFilesProvider.uriOf(shared))
        )
        phone.waitFor("Выберите чат, чтобы отправить файл")
        phone.tap("Борис")
        // Choosing the dialog must send the shared file there without any tap on the send button.
        until { lastMessage(chatId).file_name == "trip.txt" }
        phone.waitFor("[trip.txt]")
        phone.back()
        phone.waitFor("Чаты")
        // After going back the chooser prompt must be gone, so the shared file is not offered
        // again.
        assertFalse("Выберите чат" in phone.screen())
    }
}

/*
 * Exercises ChatViewModel directly against the test server, with no screen: each view model gets
 * its own ChatRepository for one user id and the shared valnelix_settings preferences. Since all
 * view models share those preferences, a freshly built vm(userId) sees what an earlier one stored,
 * which the tests use to check per-user persistence. Polling is driven by hand with pollOnce, and
 * sync progress is read from the sync_last_event_id_<user> key.
 */
package ru.valnelix.app

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.data.ChatRepository
import ru.valnelix.app.data.api.SendMessageRequest
import ru.valnelix.app.ui.ChatViewModel

/** The rules under the chat screens, on the view model with the server replacement behind it. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest : AppTestBase() {

    private val prefs get() = app.getSharedPreferences("valnelix_settings", Context.MODE_PRIVATE)

    private fun vm(userId: Long) = ChatViewModel(ChatRepository(api(userId)), userId, prefs)

    /** A view model that has synced once, so that later events count as new. */
    private fun synced(userId: Long) = vm(userId).also { vm ->
        vm.pollOnce()
        // Waiting for the key means the first poll has stored a sync position before the test
        // produces new events.
        until { prefs.contains("sync_last_event_id_$userId") }
    }

    @Test
    fun newMessagesMarkClosedDialogsUnreadPerUserButCallsDoNot() {
        val chatId = dialog(2, 1)
        val anna = synced(1)
        runBlocking { api(2).sendMessage(SendMessageRequest(chatId, "x", "Привет")) }
        anna.pollOnce()
        until { chatId in anna.dialogsWithUnread.value }
        until { anna.dialogs.value.singleOrNull()?.dialog_id == chatId }
        // A freshly built view model for user 1 sees the same set, so unread marks come from the
        // stored preferences, not memory.
        assertEquals(setOf(chatId), vm(1).dialogsWithUnread.value)
        // The sender's own view model must show nothing unread.
        assertTrue(vm(2).dialogsWithUnread.value.isEmpty())

        anna.clearDialogUnread(chatId)
        runBlocking { api(2).sendCallEvent(1, 0, "call-1", 2, "missed") }
        anna.pollOnce()
        // Waits on the stored event id rather than on the unread set, because the expected result
        // is an absence that would pass before the call event was even read.
        until { prefs.getLong("sync_last_event_id_1", 0) >= 4 }
        assertFalse(chatId in vm(1).dialogsWithUnread.value)
    }

    @Test
    fun statusesOnlyGoUpAndWaitForTheirMessage() {
        val chatId = dialog(2, 1)
        val anna = synced(1)
        anna.setCurrentChat(chatId)
        anna.isChatOpened = true
        // Seen and delivered arrive for message 1 before the message exists; they must be held and
        // applied once it loads.
        anna.applySeen(1)
        anna.applyDelivered(1)
        runBlocking { api(2).sendMessage(SendMessageRequest(chatId, "x", "Привет")) }
        anna.pollOnce()
        until { anna.messages.value.isNotEmpty() }
        assertEquals("seen", anna.messages.value.single().status)
        anna.applyStatusChanged(1, "sent")
        anna.applyStatusChanged(1, "failed")
        // Lower statuses arriving later must not replace seen.
        assertEquals("seen", anna.messages.value.single().status)
    }

    @Test
    fun aHistoryThatArrivesAfterTheChatWasLeftStaysOutOfTheNextChat() {
        val first = dialog(2, 1, "Из первого чата")
        val second = dialog(3, 1)
        val anna = vm(1)
        anna.setCurrentChat(first)
        // The returned job is kept so the test can wait for this first load to finish after the
        // chat has changed.
        val late = anna.loadInitial()
        anna.setCurrentChat(second)
        until { late.isCompleted }
        // The late history of the first chat must be dropped, leaving the second chat empty.
        assertTrue(anna.messages.value.isEmpty())
    }

    @Test
    fun aDeferredOnlineSnapshotYieldsToLaterPresence() {
        val anna = vm(1)
        anna.applyOnlineSnapshot(listOf(3L))
        anna.setCurrentPeer(3)
        // A snapshot applied before any peer is chosen still counts once peer 3 becomes current.
        assertTrue(anna.canCallPeer())

        val annaWithBoris = vm(1)
        annaWithBoris.applyOnlineSnapshot(listOf(1L))
        annaWithBoris.setPeerOnline(2)
        annaWithBoris.setCurrentPeer(2)
        // A later online event for peer 2 outweighs the earlier snapshot that did not list it.
        assertTrue(annaWithBoris.canCallPeer())
        annaWithBoris.setPeerOffline(2, "2026-12-16T10:00:00Z")
        assertFalse(annaWithBoris.canCallPeer())
        // Going offline stores the given timestamp as the peer's last-seen value.
        assertEquals("2026-12-16T10:00:00Z", annaWithBoris.peerLastSeen.value)
    }

    @Test
    fun storedUsersAreSignedInUntilCleared() {
        val auth = AuthPrefs(app)
        assertEquals(null, auth.getUserId())
        auth.setUserId(0)
        // An id of 0 is stored but does not count as signed in.
        assertFalse(auth.isAuthorized())
        auth.setUserId(7)
        assertTrue(auth.isAuthorized())
        auth.clear()
        assertEquals(null, auth.getUserId())
    }
}

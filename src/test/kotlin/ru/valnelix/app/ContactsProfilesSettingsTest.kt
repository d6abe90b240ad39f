/*
 * Covers the contacts, profile and settings screens through Phone, with user 1 signed in through
 * phoneAs. Controls that have no stable label are reached by number: the count of numbered lines
 * on the dialogs tab gives the last control, and fixed offsets from it reach the other entries.
 * Effects on the server are then checked through the API as the user concerned.
 */
package ru.valnelix.app

import android.Manifest
import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.call.CallActivity
import ru.valnelix.app.data.api.ProfileUpdateRequest
import ru.valnelix.stubs.phone.Phone
import ru.valnelix.stubs.phone.PhoneContactsProvider

@RunWith(RobolectricTestRunner::class)
class ContactsProfilesSettingsTest : AppTestBase() {

    /** The last numbered control: the FAB on the dialogs tab. */
    private fun controls(phone: Phone) = phone.screen().lines().count { it.trimStart().startsWith("#") }

    @Test
    fun aContactOpensItsChatAfterThePermissionIsGiven() {
        // Борис's number is in 8 (…) form while user 2 is +79990000002, so the lookup must match
        // across formats; Дмитрий's number belongs to no user.
        PhoneContactsProvider.contacts = listOf("Борис" to "8 (999) 000-00-02", "Дмитрий" to "+7 999 555-44-33")
        val phone = phoneAs(1).waitFor("Чаты")
        // Denied first so the screen shows its own permission button; Phone grants the permission
        // once the app requests it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        phone.tap(controls(phone))
        phone.tap("Разрешить доступ")
        phone.waitFor("Дмитрий")
        phone.tap("Дмитрий")
        until { ShadowToast.showedToast("Этого номера нет в Valnelix") }
        phone.tap("Борис")
        phone.waitFor("Позвонить")
        // Opening the contact must leave exactly one dialog for user 1, with peer 2.
        assertEquals(2L, runBlocking { api(1).listDialogs() }.dialogs.single().peer_id)
    }

    @Test
    fun thePeersProfileLeadsBackToTheChatOrToACall() {
        // The peer's profile is set first so its bio can be looked for on the profile screen.
        runBlocking { api(2).updateProfileMe(ProfileUpdateRequest("Борис", "Люблю звонить")) }
        dialog(2, 1, "Привет")
        val phone = phoneAs(1).waitFor("Борис")
        phone.tap("Борис")
        // The first tap opens the chat from the list; the second taps the name inside the chat.
        phone.tap("Борис")
        phone.waitFor("Люблю звонить").waitFor("+79990000002")
        phone.tap("Написать")
        phone.waitFor("Привет")
        phone.tap("Борис")
        phone.tap("Позвонить")
        phone.waitFor("Позвонить пользователю?")
        phone.tap("Вызов")
        until { phone.activity is CallActivity }
        // The call screen must be started for peer 2.
        assertEquals(2L, phone.activity.intent.getLongExtra("peer_id", -1))
    }

    @Test
    fun myProfileIsEditedAndGetsANewAvatar() {
        val phone = phoneAs(1).waitFor("Чаты")
        // Two controls before the last one; the screen it opens shows the user's own number.
        phone.tap(controls(phone) - 2)
        phone.waitFor("+79990000001")
        phone.tap("Редактировать")
        // replace = true empties the name field first, while the bio text is added to what the
        // field already holds.
        phone.type("Анна К.", phone.numberOf("поле «Имя»"), replace = true)
        phone.type("Пишу код", phone.numberOf("поле «О себе»"))
        phone.tap("Сохранить")
        until { ShadowToast.showedToast("Сохранено") }
        val me = runBlocking { api(1).getProfileMe() }
        assertEquals("Анна К." to "Пишу код", me.display_name to me.bio)
        phone.waitFor("Пишу код")

        phone.tap("Сменить фото")
        phone.pick(File.createTempFile("avatar", ".png").apply { writeText("png") })
        until { ShadowToast.showedToast("Аватар обновлён") }
        // Any avatar URL shows the upload reached the profile.
        assertNotNull(runBlocking { api(1).getProfileMe() }.avatar_url)
    }

    @Test
    fun theDarkThemeIsKeptAndSigningOutEndsTheUsersConnection() {
        val phone = phoneAs(1).waitFor("В сети")
        // The watcher connects before sign-out so it can receive the offline event.
        val peer = Peer(2)
        phone.tap(controls(phone) - 1)
        phone.waitFor("Тёмная тема: вкл")
        phone.tap("Тёмная тема")
        phone.waitFor("Тёмная тема: выкл")
        // The default is true, so false proves that the switch was stored.
        assertFalse(app.getSharedPreferences("valnelix_settings", Context.MODE_PRIVATE).getBoolean("dark_theme", true))
        phone.tap("Выйти из аккаунта")
        phone.waitFor("Начать общение")
        assertNull(AuthPrefs(app).getUserId())
        // the peer sees the signed-out user go offline, and online again once signed back in
        assertEquals(1L, peer.next("user_offline").getLong("user_id"))
        signIn(phone, "9990000001")
        phone.type(server.codeFor("+79990000001")!!)
        phone.tap("Далее")
        phone.waitFor("Чаты")
        assertEquals(1L, peer.next("user_online").getLong("user_id"))
    }
}

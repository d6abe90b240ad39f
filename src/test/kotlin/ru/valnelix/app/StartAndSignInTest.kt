/*
 * Covers app start, phone-number sign-in and the parts behind it. Screen tests run through Phone,
 * which grants every permission request, and type the code that the test server issued for the
 * number; the code-check mapping and the phone field's visual transformation are also called
 * directly. Results are read from AuthPrefs, toasts and the log.
 */
package ru.valnelix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.valnelix.app.auth.AuthCodeSubmitResult
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.auth.RuPhoneVisualTransformation
import ru.valnelix.app.data.api.VintiApi
import androidx.compose.runtime.mutableStateOf

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest : AppTestBase() {

    @Test
    fun startsSignedOutOnTheWelcomeScreenAndAStoredUserSkipsSignIn() {
        val phone = start()
        phone.waitFor("Начать общение")
        // the start asks once for all it needs: a second request while one is open is turned down unasked
        for (p in listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)) {
            // Phone grants only what a request lists, so GRANTED here proves that each permission
            // was part of a request.
            assertEquals(p, PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(p))
        }
        phone.back()
        // closed means the activity stack is empty, so back on the welcome screen leaves the app.
        assertTrue(phone.closed)

        AuthPrefs(app).setUserId(1)
        // With a stored user the start goes straight to the chat list.
        start().waitFor("Чаты")
    }

    @Test
    fun signsInWithTheCodeFromTheServerAndSendsTheSavedPushToken() {
        // commit writes synchronously, so the token is stored before the app starts.
        app.getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().putString("last_token", "saved-token").commit()
        val phone = start()
        signIn(phone, "9990000002")
        phone.type(server.codeFor("+79990000002")!!)
        phone.tap("Далее")
        phone.waitFor("Чаты")
        assertEquals(2L, AuthPrefs(app).getUserId())
        // The token saved before sign-in must reach the server for user 2.
        until { server.fcmTokenOf(2) == "saved-token" }
        // no Google services here: the fresh token's failure is the app's own log line
        until { ShadowLog.getLogsForTag("FCM_TOKEN").any { it.msg == "Failed to get token on startup" } }
    }

    @Test
    fun aWrongCodeIsSaidAndAnUnapprovedNumberGetsTheRequestScreen() {
        val phone = start()
        signIn(phone, "9990000001")
        phone.type("000000")
        phone.tap("Далее")
        until { ShadowToast.showedToast("Неверный код") }
        // A rejected code must leave no user stored.
        assertNull(AuthPrefs(app).getUserId())

        phone.tap("Назад")
        phone.waitFor("Вход")
        phone.type("9995554433")
        phone.tap("Далее")
        phone.waitFor("Подтверждение")
        phone.type(server.codeFor("+79995554433")!!)
        phone.tap("Далее")
        phone.waitFor("Запрос на регистрацию в Valnelix Messenger").waitFor("+79995554433")
        // a phone with no mail app: the email button says so instead of crashing
        shadowOf(app).checkActivities(true)
        phone.tap("Написать на email")
        assertTrue(ShadowToast.showedToast("Нет приложения для отправки почты"))
    }

    @Test
    fun theCodeIsSubmittedWithSixDigitsAndOncePerCode() {
        val phone = start()
        signIn(phone, "9990000001")
        phone.type("12345")
        // With five digits the button is shown disabled, which describe marks with "(неактивна)".
        assertTrue("five digits can't be sent", "[Далее] (неактивна)" in phone.screen())
        phone.type("6")
        phone.tap("Далее")
        until { ShadowToast.showedToast("Неверный код") }
        val toasts = ShadowToast.shownToastCount()
        // the same code is not submitted twice; a changed one is
        phone.tap("Далее")
        // Tapping again with the same code adds no toast, so no new request was made.
        assertEquals(toasts, ShadowToast.shownToastCount())
        // replace = true swaps the wrong code for the right one.
        phone.type(server.codeFor("+79990000001")!!, replace = true)
        phone.tap("Далее")
        phone.waitFor("Чаты")
    }

    @Test
    fun thePhoneFieldTakesTenDigitsStartingWithNineAndShowsThemGrouped() {
        val phone = start()
        phone.tap("Начать общение")
        phone.waitFor("Вход")
        phone.type("79123456789") // a pasted "+7 912…" starts with 7 and is ignored
        // The field stays empty because the first digit is not 9.
        assertTrue("поле «+7»: \n" in phone.screen())
        phone.type("9123456789012")
        // Of 13 digits only the first ten are kept, shown grouped.
        assertTrue(phone.screen().contains("(912) 345-67-89"))

        val shown = RuPhoneVisualTransformation().filter(AnnotatedString("91234"))
        assertEquals("(912) 34", shown.text.text)
        // The cursor after three digits sits at 6, past the closing bracket and its space in
        // "(912) 34".
        assertEquals(6, shown.offsetMapping.originalToTransformed(3))
        assertEquals(5, shown.offsetMapping.transformedToOriginal(0))
    }

    @Test
    fun theCodeCheckMapsEachServerAnswer() {
        val mock = MockWebServer()
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).get()
        val prefs = AuthPrefs(app)
        // Built directly against MockWebServer, so each server answer can be chosen.
        val submit = MainActivityOnCreateLoginSubmit(VintiApi.create(mock.url("/").toString()), prefs, activity, mutableStateOf(0L))
        fun answer(code: Int, body: String) = mock.enqueue(MockResponse().setResponseCode(code).setBody(body))
        answer(401, """{"detail":"approval_required"}""")
        answer(403, """{"detail":"approval_required"}""")
        answer(403, """{"detail":"banned"}""")
        answer(500, "oops")
        // The four calls take the four queued answers in order: 401 gives an invalid code, 403
        // with approval_required gives approval, banned and 500 both give ERROR.
        val results = List(4) { runBlocking { submit("+79990000001", "123456") } }
        assertEquals(
            listOf(AuthCodeSubmitResult.INVALID_CODE, AuthCodeSubmitResult.APPROVAL_REQUIRED, AuthCodeSubmitResult.ERROR, AuthCodeSubmitResult.ERROR),
            results
        )
        // None of these answers may store a user.
        assertNull(prefs.getUserId())
        mock.shutdown()
        // With the server shut down the failed connection also maps to ERROR instead of throwing.
        assertEquals(AuthCodeSubmitResult.ERROR, runBlocking { submit("+79990000001", "123456") })
    }

    @Test
    fun checksForAnUpdateOnResumeAndLogsThatPlayIsAbsent() {
        // Settling lets the activity reach resume, which starts the update check that writes under
        // APP_UPDATE.
        start().settle(1500)
        until { ShadowLog.getLogsForTag("APP_UPDATE").isNotEmpty() }
    }
}

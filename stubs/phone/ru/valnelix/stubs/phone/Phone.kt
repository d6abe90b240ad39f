// Stand-in for the phone that hosts the app (Robolectric plays the Android device here). It does the
// phone's part and no more: launches the app and the activities that the app starts, closes finished
// ones, answers permission requests as a user who allows, serves the phone's providers
// (PhoneProviders.kt), prints what is on screen (the Compose semantics of the current activity), the
// toasts and the intents meant for other apps, and takes the user's hands: tap, long press, type,
// back, pick a file. Time runs on as it does on a phone. See README ("Run", "Stand-ins").
package ru.valnelix.stubs.phone

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import ru.valnelix.app.MainActivity

class Phone(private val say: (String) -> Unit = {}) {

    private class Screen(val controller: ActivityController<out Activity>) {
        var stopped = false
        val activity: Activity get() = controller.get()
    }

    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<Screen>()
    private var toastsSeen = ShadowToast.shownToastCount()
    private var pendingPick: Pair<Activity, Intent>? = null
    private var clock = System.nanoTime()

    /** Intents that the app meant for other apps (browser, mail, file viewer), in order. */
    val otherApps = mutableListOf<Intent>()
    val closed: Boolean get() = stack.isEmpty()
    val activity: Activity get() = stack.last().activity

    init {
        // frames follow the clock, as a display's vsync does (Robolectric's default runs them at once,
        // so that an animation that never ends - a popup's position polling - never lets time go on)
        ShadowChoreographer.setPaused(true)
        // as Android does at the app's start: its own providers first (Firebase's init among them)
        @Suppress("UNCHECKED_CAST")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        Robolectric.setupContentProvider(PhoneContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(PhoneMediaProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(HostFilesProvider::class.java, HostFilesProvider.AUTHORITY)
    }

    /** Starts the app as the launcher does; a share launch passes its ACTION_SEND intent. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): Phone {
        launch(intent.setClass(app, MainActivity::class.java))
        settle()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().forEach(::close)
        stack.lastOrNull()?.takeIf { !it.stopped }?.let {
            it.controller.pause().stop()
            it.stopped = true
        }
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Screen(Robolectric.buildActivity(cls, intent).setup())
        say("Телефон: открыт экран ${cls.simpleName}")
    }

    private fun close(screen: Screen) {
        if (!screen.stopped) screen.controller.pause().stop()
        screen.controller.destroy()
        stack.remove(screen)
    }

    /** Closes the app's activities, top first, as leaving the app for good does. */
    fun quit() {
        stack.asReversed().toList().forEach(::close)
        settle(100)
    }

    /** Lets the phone run for ms of real time: the app's clock keeps pace, the phone does its part. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 400) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            Thread.sleep(20)
            val now = System.nanoTime()
            // Compose's snapshot notices are posted once per process; Robolectric's fresh looper for
            // each new app start loses that post, so the phone sends them as Compose's tests do
            Snapshot.sendApplyNotifications()
            // at most 100 ms a step: frames slower than real time let the app's clock lag, never run away
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(minOf(now - clock, 100_000_000L)))
            clock = now
            // the layout passes that a phone's display triggers (remeasured lazy lists among them)
            if (stack.isNotEmpty()) roots().forEach { it.measureAndLayoutForTest() }
            duties()
        } while (System.nanoTime() < end && stack.isNotEmpty())
    }

    /** The permission dialog, answered as a user who allows. */
    private fun allow(request: Intent) {
        val permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        shadowOf(app).grantPermissions(*permissions)
        val result = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        say("Телефон: разрешено ${permissions.joinToString { it.substringAfterLast('.') }}")
    }

    private fun duties() {
        for (intent in generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()) {
            when {
                intent.component?.packageName == app.packageName -> launch(intent)
                intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> allow(intent)
                intent.action == Intent.ACTION_GET_CONTENT || intent.action == Intent.ACTION_OPEN_DOCUMENT -> {
                    pendingPick = activity to intent
                    say("Телефон: приложение просит файл (${intent.type}): pick ПУТЬ")
                }
                else -> {
                    otherApps += intent
                    say("Телефон: для другого приложения: ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}".trim())
                }
            }
        }
        for (screen in stack.toList().filter { it.activity.isFinishing }) {
            val wasTop = screen === stack.last()
            close(screen)
            say("Телефон: закрыт экран ${screen.activity.javaClass.simpleName}")
            if (wasTop && stack.isNotEmpty()) stack.last().let {
                it.controller.restart().resume()
                it.stopped = false
            }
        }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) {
            toastsSeen = toasts
            say("Всплывающее сообщение: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    // ---- what is on screen ----

    private fun activityOf(context: Context): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let(::activityOf)

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The Compose roots of the current activity: its window first, then its dialogs and popups. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<ViewRootForTest> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        val windows = (field.get(WindowManagerGlobal.getInstance()) as List<View>).toList()
        return windows.filter { it.isAttachedToWindow }.flatMap(::composeRoots).filter { activityOf(it.view.context) === activity }
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> =
        if (!node.layoutInfo.isPlaced || SemanticsProperties.InvisibleToUser in node.config) emptyList()
        else listOf(node) + node.children.flatMap(::nodes)

    private fun SemanticsNode.isControl() = SemanticsProperties.EditableText in config ||
        SemanticsActions.OnClick in config || SemanticsActions.OnLongClick in config

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }

    private fun describe(node: SemanticsNode): String? {
        val c = node.config
        val label = node.labels().joinToString(" ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) ": вкл" else ": выкл" }
        return when {
            edit != null -> "поле «$label»: $edit"
            node.isControl() -> "[${label.ifBlank { "кнопка" }}${toggle ?: ""}]" +
                (if (SemanticsProperties.Disabled in c) " (неактивна)" else "")
            label.isNotBlank() -> label
            else -> null
        }
    }

    /** The controls that the user can reach: those of the topmost window, numbered from 1. */
    private fun controls(): List<SemanticsNode> =
        roots().lastOrNull()?.let { nodes(it.semanticsOwner.rootSemanticsNode) }.orEmpty().filter { it.isControl() }

    fun screen(): String = buildString {
        appendLine("=== ${activity.javaClass.simpleName} ===")
        val roots = roots()
        roots.forEachIndexed { i, root ->
            if (i > 0) appendLine("--- поверх ---")
            var n = 0
            for (node in nodes(root.semanticsOwner.rootSemanticsNode)) {
                val line = describe(node) ?: continue
                val number = if (i == roots.lastIndex && node.isControl()) "#${++n} " else ""
                appendLine("  $number${line.replace("\n", "\n    ")}")
            }
        }
    }

    // ---- the user's hands ----

    private fun find(label: String): SemanticsNode {
        val all = controls()
        return all.firstOrNull { label in it.labels() }
            ?: all.firstOrNull { n -> n.labels().any { it.contains(label, ignoreCase = true) } }
            ?: throw NoSuchElementException("нет «$label» на экране")
    }

    private fun control(number: Int) =
        controls().getOrNull(number - 1) ?: throw NoSuchElementException("нет элемента #$number на экране")

    private fun perform(node: SemanticsNode, action: () -> Unit) {
        if (SemanticsProperties.Disabled in node.config) throw IllegalStateException("«${node.labels().joinToString(" ")}» неактивна")
        action()
        settle()
    }

    fun tap(label: String) = tap(find(label))

    fun tap(number: Int) = tap(control(number))

    private fun tap(node: SemanticsNode) = perform(node) { node.config[SemanticsActions.OnClick].action!!.invoke() }

    fun hold(label: String) = hold(find(label))

    fun hold(number: Int) = hold(control(number))

    private fun hold(node: SemanticsNode) = perform(node) { node.config[SemanticsActions.OnLongClick].action!!.invoke() }

    /** Scrolls the screen's list back to its first item, as a swipe down a long list does. */
    fun scrollToStart() {
        val list = roots().lastOrNull()?.let { nodes(it.semanticsOwner.rootSemanticsNode) }.orEmpty()
            .firstOrNull { SemanticsActions.ScrollToIndex in it.config } ?: throw NoSuchElementException("на экране нет списка")
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        settle()
    }

    /** A finger pulling the screen's list down from near its top, as pull-to-refresh asks. */
    fun pull() {
        val view = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float, t: Long) =
            MotionEvent.obtain(down, down + t, action, 160f, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 120f, 0)
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, 120f + i * 15, i * 16L)
        touch(MotionEvent.ACTION_UP, 420f, 21 * 16L)
        settle()
    }

    /** Types after the field's text: into field #number, else the focused field, else the first one. */
    fun type(text: String, number: Int? = null, replace: Boolean = false) {
        val fields = controls().filter { SemanticsProperties.EditableText in it.config }
        val field = number?.let(::control)
            ?: fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: throw NoSuchElementException("на экране нет поля ввода")
        val before = if (replace) "" else field.config[SemanticsProperties.EditableText].text
        perform(field) { field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(before + text)) }
    }

    fun back() {
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Answers the app's request for a file with one of the host's files. */
    fun pick(file: File) {
        val (requester, request) = pendingPick ?: throw IllegalStateException("приложение не просит файл")
        pendingPick = null
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, Intent().setData(HostFilesProvider.uriOf(file)))
        settle()
    }

    /** Runs the phone until the screen shows text; fails with the screen after timeoutMs. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): Phone {
        val end = System.currentTimeMillis() + timeoutMs
        while (text !in screen()) {
            if (System.currentTimeMillis() > end) throw AssertionError("«$text» не появилось:\n${screen()}")
            settle(100)
        }
        return this
    }
}

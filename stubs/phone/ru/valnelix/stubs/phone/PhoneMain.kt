// The phone stand-in's start (see Phone.kt and README): runs the app on Robolectric against a server
// and takes the user's commands from standard input, one a line.
package ru.valnelix.stubs.phone

import android.content.Intent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val HELP = """Команды: tap ТЕКСТ | tap N | hold ТЕКСТ | hold N | type ТЕКСТ | type #N ТЕКСТ | clear #N |
  top (список к началу) | pull (потянуть список вниз) | back | pick ПУТЬ | wait СЕКУНДЫ | screen | quit"""

/** The phone's session: one launch of the app, driven by the lines on standard input. */
@RunWith(RobolectricTestRunner::class)
class PhoneSession {
    @Test
    fun run() {
        PhoneContactsProvider.load(File(System.getProperty("phone.contacts")))
        val phone = Phone(::println)
        val share = System.getProperty("phone.share")?.let(::File)
        val intent = if (share == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_SEND)
            .setType(System.getProperty("phone.shareType") ?: HostFilesProvider.typeOf(share))
            .putExtra(Intent.EXTRA_STREAM, HostFilesProvider.uriOf(share))
        phone.start(intent).settle(1500)
        print(phone.screen())
        println(HELP)

        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }.apply { isDaemon = true }.start()

        while (!phone.closed) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                phone.settle(100)
                continue
            }
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            val number = Regex("^#?(\\d+)\\s*(.*)$").find(arg)
            try {
                when (command) {
                    "tap" -> if (arg.all { it.isDigit() || it == '#' }) phone.tap(arg.trim('#').toInt()) else phone.tap(arg)
                    "hold" -> if (arg.all { it.isDigit() || it == '#' }) phone.hold(arg.trim('#').toInt()) else phone.hold(arg)
                    "top" -> phone.scrollToStart()
                    "pull" -> phone.pull()
                    "type" -> if (arg.startsWith("#") && number != null) {
                        phone.type(number.groupValues[2], number.groupValues[1].toInt())
                    } else phone.type(arg)
                    "clear" -> phone.type("", number?.groupValues?.get(1)?.toInt(), replace = true)
                    "back" -> phone.back()
                    "pick" -> phone.pick(File(arg))
                    "wait" -> phone.settle(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "screen" -> Unit
                    "quit" -> return phone.quit()
                    else -> println(HELP)
                }
                phone.settle(1000)
            } catch (e: Exception) {
                println("Не вышло: ${e.message}")
            }
            if (!phone.closed) print(phone.screen())
        }
    }
}

/**
 * java @target/classpath.args ru.valnelix.stubs.phone.PhoneMainKt --server URL
 *     [--contacts FILE] [--share FILE [--type MIME]]
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    System.setProperty("valnelix.server", options["server"] ?: "http://127.0.0.1:8080/")
    System.setProperty("phone.contacts", options["contacts"] ?: "stubs/phone/contacts.txt")
    options["share"]?.let { System.setProperty("phone.share", File(it).absolutePath) }
    options["type"]?.let { System.setProperty("phone.shareType", it) }
    val result = JUnitCore.runClasses(PhoneSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

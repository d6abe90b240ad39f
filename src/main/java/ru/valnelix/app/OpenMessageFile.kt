/*
 * Downloads a message attachment and opens it using the message's mime type, with toasts for the
 * start and for failure.
 */
package ru.valnelix.app

import android.content.Context
import android.widget.Toast
import ru.valnelix.app.data.api.MessageDto

suspend fun openMessageFile(context: Context, absUrl: String?, m: MessageDto) {
    try {
        Toast.makeText(context, "Скачиваю файл…", Toast.LENGTH_SHORT).show()
        downloadAndOpenRemoteFile(context, absUrl, m.mime)
    } catch (e: Exception) {
        // Exceptions are printed and shown as a toast instead of reaching the caller.
        e.printStackTrace()
        Toast.makeText(context, "Не удалось открыть файл", Toast.LENGTH_SHORT).show()
    }
}

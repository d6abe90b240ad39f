/*
 * Saves a message attachment to Downloads with its mime type.
 */
package ru.valnelix.app

import android.content.Context
import ru.valnelix.app.data.api.MessageDto

suspend fun saveMessageFile(context: Context, absUrl: String?, m: MessageDto) {
    // A null URL throws here.
    saveFileToDownloads(context, absUrl!!, m.mime)
}

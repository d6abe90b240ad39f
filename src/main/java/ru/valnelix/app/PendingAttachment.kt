/*
 * Holds a content URI with its file name, MIME type and size in bytes; the size may be null.
 */
package ru.valnelix.app

import android.net.Uri

internal data class PendingAttachment(
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long?
)

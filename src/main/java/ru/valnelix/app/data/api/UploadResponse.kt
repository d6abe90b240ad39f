/*
 * Describes a file whose id, URL and kind are non-null, while its original name, MIME type and
 * size may be null.
 */
package ru.valnelix.app.data.api

data class UploadResponse(
    val file_id: String,
    val url: String,
    val original_name: String?,
    val mime: String?,
    val size: Long?,
    val kind: String
)

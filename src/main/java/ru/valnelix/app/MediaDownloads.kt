package ru.valnelix.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val downloadClient = OkHttpClient()

/** The file's bytes and Content-Type; X-User-Id goes along when a user id is given. Throws on failure. */
private suspend fun download(url: String, userId: Long? = null): Pair<ByteArray, String?> = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url)
        .apply { if (userId != null) header("X-User-Id", userId.toString()) }
        .build()
    downloadClient.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
        resp.body!!.bytes() to resp.header("Content-Type")?.substringBefore(';')
    }
}

private fun fileNameOf(url: String): String =
    Uri.decode(url.substringBefore('?').substringAfterLast('/')).ifBlank { "file" }

/** Stores the bytes in a MediaStore collection, in the app's folder under the given public directory. */
private suspend fun saveToMediaStore(
    context: Context, collection: Uri, directory: String, name: String, mime: String, bytes: ByteArray
) = withContext(Dispatchers.IO) {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/Valnelix")
    }
    val uri = context.contentResolver.insert(collection, values) ?: throw IOException("MediaStore refused $name")
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("no stream for $uri")
}

suspend fun saveImageToGallery(context: Context, url: String, meId: Long) {
    try {
        val (bytes, type) = download(url, meId)
        val mime = type?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        saveToMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, fileNameOf(url), mime, bytes)
        Toast.makeText(context, "Изображение сохранено в галерею", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Не удалось сохранить изображение", Toast.LENGTH_SHORT).show()
    }
}

suspend fun saveFileToDownloads(context: Context, url: String, mime: String?) {
    try {
        val (bytes, type) = download(url)
        saveToMediaStore(
            context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS,
            fileNameOf(url), mime ?: type ?: "application/octet-stream", bytes
        )
        Toast.makeText(context, "Файл сохранён в Загрузки", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Не удалось сохранить файл", Toast.LENGTH_SHORT).show()
    }
}

/** Downloads the file into the app's cache and opens it in a viewer for its type. Throws on failure. */
suspend fun downloadAndOpenRemoteFile(context: Context, url: String?, mime: String?) {
    if (url.isNullOrBlank()) throw IOException("no file url")
    val (bytes, type) = download(url)
    val file = File(File(context.cacheDir, "downloads").apply { mkdirs() }, fileNameOf(url))
    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime ?: type ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

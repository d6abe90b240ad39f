// Stand-ins for the phone's own content providers, which Robolectric doesn't have: the address book
// (ContactsContract: phone numbers and lookups by number) read from a small file, the MediaStore
// (pictures and downloads saved as files in the phone's storage folder), and the host files that the
// user picks or shares into the app. See README ("Stand-ins").
package ru.valnelix.stubs.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection


/** What none of the phone's providers here does: no types, inserts, deletes or updates unless overridden. */
abstract class PhoneProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null
}

/** The address book: "name;number" lines. Serves Phone.CONTENT_URI and PhoneLookup by number. */
class PhoneContactsProvider : PhoneProvider() {
    companion object {
        var contacts: List<Pair<String, String>> = emptyList()

        fun load(file: File) {
            contacts = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { it.substringBefore(';').trim() to it.substringAfter(';').trim() }
        }

        /** The last ten digits: "+7 999 …", "8 (999) …" and "9…" name the same number. */
        private fun key(number: String) = number.filter { it.isDigit() }.takeLast(10)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? {
        val lookup = uri.pathSegments.firstOrNull() == "phone_lookup"
        val rows = if (lookup) contacts.filter { key(it.second) == key(uri.lastPathSegment.orEmpty()) } else contacts.sortedBy { it.first }
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        return MatrixCursor(columns).apply {
            rows.forEach { (name, number) ->
                addRow(columns.map { c ->
                    when (c) {
                        ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME -> name
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.NUMBER -> number
                        else -> null
                    }
                })
            }
        }
    }

}

/** The MediaStore: each insert is a file under storage/RELATIVE_PATH, written through openFile. */
class PhoneMediaProvider : PhoneProvider() {
    companion object {
        var storage: File = File(System.getProperty("java.io.tmpdir"), "phone-storage")
        val saved = mutableListOf<File>()
    }

    private val files = mutableMapOf<String, File>()

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val dir = File(storage, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
        val file = File(dir.apply { mkdirs() }, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file")
        val item = Uri.withAppendedPath(uri, (files.size + 1).toString())
        files[item.toString()] = file
        saved += file
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(
            files[uri.toString()] ?: throw java.io.FileNotFoundException(uri.toString()),
            ParcelFileDescriptor.parseMode(mode)
        )

}

/** Host files that the user picks or shares: content://ru.valnelix.stubs.files/<absolute path>. */
class HostFilesProvider : PhoneProvider() {
    companion object {
        const val AUTHORITY = "ru.valnelix.stubs.files"

        fun uriOf(file: File): Uri = Uri.parse("content://$AUTHORITY" + Uri.encode(file.absolutePath, "/"))

        fun typeOf(file: File): String = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    }

    private fun fileOf(uri: Uri) = File(uri.path ?: "/")

    override fun getType(uri: Uri): String? = typeOf(fileOf(uri))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? {
        val file = fileOf(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

}

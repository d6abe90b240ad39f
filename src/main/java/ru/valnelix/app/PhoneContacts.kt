package ru.valnelix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import ru.valnelix.app.ui.contacts.PhoneContact

private fun canReadContacts(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

/**
 * The phone's contact for a number: its name and photo URI. Nulls for a blank number, without the
 * contacts permission, or when no contact has that number.
 */
fun lookupContactNameAndPhoto(context: Context, phone: String?): Pair<String?, String?> {
    if (phone.isNullOrBlank() || !canReadContacts(context)) return null to null
    return try {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI)
        context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) to c.getString(1) else null
        } ?: (null to null)
    } catch (t: Throwable) {
        Log.w("CONTACTS", "lookup failed for $phone", t)
        null to null
    }
}

/** Every phone number in the phone's contacts, sorted by name. */
fun loadPhoneContacts(context: Context): List<PhoneContact> {
    if (!canReadContacts(context)) return emptyList()
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
    )
    return context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
    )?.use { c ->
        generateSequence { if (c.moveToNext()) PhoneContact(c.getString(0) ?: "", c.getString(1) ?: "") else null }
            .filter { it.phone.isNotBlank() }
            .toList()
    } ?: emptyList()
}

/** A Russian number as the server stores it: "+7" and ten digits ("8 912 …" and "912 …" included). */
fun normalizePhone(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    return when {
        digits.length == 11 && digits[0] == '8' -> "+7" + digits.substring(1)
        digits.length == 10 -> "+7$digits"
        else -> "+$digits"
    }
}

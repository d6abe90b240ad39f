/*
 * Saves an image to the gallery and passes the user id along. A null URL throws.
 */
package ru.valnelix.app

import android.content.Context

suspend fun saveMessageImage(context: Context, absUrl: String?, meId: Long) {
    saveImageToGallery(context, absUrl!!, meId)
}

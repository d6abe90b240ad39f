/*
 * Shows one image, loaded from the URL held in imageViewerUrl, in a full-width box between 240 and
 * 520 dp tall. That state is both read for the image request and cleared by a tap, so whatever
 * watches it can react when it becomes null.
 */
package ru.valnelix.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun MessageBubbleImage(imageViewerUrl: MutableState<String?>, context: Context, meId: Long) {
    // Tapping anywhere in the box sets the shared URL state to null.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 240.dp, max = 520.dp)
            .background(MaterialTheme.colorScheme.surface)
            .clickable { imageViewerUrl.value = null },
        contentAlignment = Alignment.Center
    ) {
        // Each request sends the current user's id as an X-User-Id header. Fit scales the image to
        // lie wholly inside the box, with the surface colour showing around it.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageViewerUrl.value)
                .addHeader("X-User-Id", meId.toString())
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

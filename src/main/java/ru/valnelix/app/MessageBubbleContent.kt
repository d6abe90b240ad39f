/*
 * Draws the inside of one chat bubble: an image or file attachment if the message has one, its
 * text, and the send time in the bottom corner, plus a status dot for the user's own messages. An
 * attachment with no media_url yet shows a "sending" placeholder. Once a URL exists, a tap opens
 * the image viewer through the shared imageViewerUrl state or opens the file, and a long press
 * opens a menu for that bubble whose only item downloads it on the given scope. The time and dot
 * are laid over the column's bottom edge, which is why the column keeps bottom padding.
 */
package ru.valnelix.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.valnelix.app.data.api.MessageDto

/**
 * Implements the composable function type itself, so an instance can be passed wherever the
 * bubble's content lambda is expected. mine selects the padding and the status overlay, and meId
 * goes into image and download requests. imageViewerUrl belongs to the caller; this class only
 * writes an image URL into it.
 */
internal class MessageBubbleContent(
    private val mine: Boolean,
    private val message: MessageDto,
    private val baseUrl: String,
    private val context: Context,
    private val meId: Long,
    private val scope: CoroutineScope,
    private val imageViewerUrl: MutableState<String?>
) : (@Composable () -> Unit) {
    @Composable
    override operator fun invoke() {
        // The outer Box is the frame that both the content column and the time overlay align
        // against.
        Box(modifier = Modifier.padding(10.dp)) {
            // The bottom padding leaves room for the time (and, on own messages, the dot) drawn
            // over the lower edge; own bubbles get 2dp more.
            Column(
                modifier = Modifier.padding(bottom = if (mine) 16.dp else 14.dp)
            ) {
                // Kinds are compared as plain strings; any kind other than "image" or "file" draws
                // no attachment, only text.
                if (message.kind == "image") {
                    val mediaUrl = message.media_url
                    // A null media_url means the image has no server URL yet, so a fixed 180x120dp
                    // placeholder with a sending notice stands in for it.
                    if (mediaUrl == null) {
                        Box(
                            modifier = Modifier
                                .width(180.dp)
                                .height(120.dp)
                                .clip(MaterialTheme.shapes.medium)
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Изображение отправляется...",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                    } else {
                        // A blank media_url becomes "" here, and the tap handler below then leaves
                        // imageViewerUrl unchanged.
                        val imageUrl = buildAbsoluteUrl(baseUrl, mediaUrl)
                        // Remembered at this call site, so each image bubble keeps its own menu
                        // flag across recompositions.
                        val menuOpen = remember { mutableStateOf(false) }

                        // The image is loaded through Coil with the current user's id attached as
                        // an X-User-Id header.
                        val request = ImageRequest.Builder(context)
                            .data(imageUrl)
                            .addHeader("X-User-Id", meId.toString())
                            .build()

                        // Crop fills the bounds, capped at 180x120dp; a tap writes the URL into
                        // imageViewerUrl and a long press opens the download menu.
                        AsyncImage(
                            model = request,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .widthIn(max = 180.dp)
                                .heightIn(max = 120.dp)
                                .clip(MaterialTheme.shapes.medium)
                                .combinedClickable(
                                    onClick = {
                                        if (!imageUrl.isNullOrBlank()) imageViewerUrl.value = imageUrl
                                    },
                                    onLongClick = { setMenuOpen(menuOpen, true) }
                                )
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // Placed right after the image in the column; closing it by dismissal or
                        // by choosing the item resets the same flag.
                        DropdownMenu(
                            expanded = isMenuOpen(menuOpen),
                            onDismissRequest = { setMenuOpen(menuOpen, false) }
                        ) {
                            DropdownMenuItem(
                                text = { Text("Скачать") },
                                onClick = {
                                    setMenuOpen(menuOpen, false)
                                    scope.launch {
                                        // Runs on the caller's scope, so the save carries on after
                                        // the menu closes but is cancelled together with that
                                        // scope.
                                        saveMessageImage(context, imageUrl, meId)
                                    }
                                }
                            )
                        }
                    }
                }

                // Checked separately from images; the label comes from buildDisplayFileName, which
                // falls back to the URL's last segment or a generic word when file_name is blank.
                if (message.kind == "file") {
                    val fileName = buildDisplayFileName(message)
                    val mediaUrl = message.media_url
                    // As with images, a null media_url marks a file still being sent; in that
                    // state the row has no click handlers.
                    if (mediaUrl == null) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.AttachFile, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "$fileName отправляется...",
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                    } else {
                        val fileUrl = buildAbsoluteUrl(baseUrl, mediaUrl)
                        val menuOpen = remember { mutableStateOf(false) }
                        // A tap goes to onFileClick to open the file; a long press opens the same
                        // kind of download menu as for images.
                        Row(
                            modifier = Modifier.combinedClickable(
                                onClick = { onFileClick(fileUrl, context, scope, message) },
                                onLongClick = { setMenuOpen(menuOpen, true) }
                            ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.AttachFile, contentDescription = null)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = fileName,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        DropdownMenu(
                            expanded = isMenuOpen(menuOpen),
                            onDismissRequest = { setMenuOpen(menuOpen, false) }
                        ) {
                            DropdownMenuItem(
                                text = { Text("Скачать") },
                                onClick = {
                                    setMenuOpen(menuOpen, false)
                                    scope.launch {
                                        // Unlike the image save, this one is passed the whole
                                        // message rather than the user id.
                                        saveMessageFile(context, fileUrl, message)
                                    }
                                }
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }

                // The text is shown below any attachment; null or blank text adds nothing, so an
                // attachment-only bubble has no empty line.
                if (!message.text.isNullOrBlank()) {
                    Text(
                        text = message.text ?: "",
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp)
                    )
                }
            }
            // formatMessageTime returns "" for a missing or unreadable created_at. The time label
            // is then left out, but an own message still gets its dot.
            val time = formatMessageTime(message.created_at)
            if (mine) {
                val isSending = message.status == "sending"
                // "seen" gets a fixed color of its own, "failed" gets the theme's error color, and
                // any other status is gray.
                val statusColor = when (message.status) {
                    "seen" -> Color(0xFF2ECC71)
                    "failed" -> MaterialTheme.colorScheme.error
                    else -> Color.Gray
                }
                // matchParentSize makes this overlay exactly as large as the padded content. The
                // dot then sits at the bottom-left and the time at the bottom-right without
                // changing the bubble's size.
                Box(modifier = Modifier.matchParentSize()) {
                    // Status dot is hidden while the message is still being sent
                    if (!isSending) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .size(7.dp)
                                .background(statusColor, CircleShape)
                        )
                    }
                    if (time.isNotEmpty()) {
                        Text(
                            text = time,
                            modifier = Modifier.align(Alignment.BottomEnd),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                        )
                    }
                }
            } else if (time.isNotEmpty()) {
                // Other people's messages have no dot, so the time is aligned directly in the
                // outer Box.
                Text(
                    text = time,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                )
            }
        }
    }

    /**
     * These helpers take all their inputs as parameters and hold no state of their own.
     */
    companion object {
        private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
        private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * A blank URL (buildAbsoluteUrl returns "" for a blank media_url) shows a short "no file
         * link" toast instead. Otherwise openMessageFile runs on the caller's scope.
         */
        private fun onFileClick(url: String, context: Context, scope: CoroutineScope, message: MessageDto) {
            if (!url.isNullOrBlank()) {
                scope.launch { openMessageFile(context, url, message) }
            } else {
                Toast.makeText(context, "Нет ссылки на файл", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Composable holder that shows a dialog's subtitle text.
 */
package ru.valnelix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class DialogSubtitleContent(private val subtitle: String) {
    @Composable
    operator fun invoke() {
        // Limited to one line, so longer subtitles are cut with an ellipsis.
        Text(subtitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

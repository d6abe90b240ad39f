/*
 * Composable holder that shows a dialog's title text.
 */
package ru.valnelix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class DialogTitleContent(private val title: String) {
    @Composable
    operator fun invoke() {
        // Limited to one line, so longer titles are cut with an ellipsis.
        Text(text = title, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/*
 * Renders one chat row by index: an optional date separator, then the message bubble aligned by
 * sender, then a fixed gap. It is built with the row list, the current user's id and a state
 * holding the messages, and is invoked per row from composable code.
 */
package ru.valnelix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.valnelix.app.data.api.MessageDto

internal class ChatMessageItem(
    private val items: List<MessageDto>,
    private val meId: Long,
    private val messages: androidx.compose.runtime.State<List<MessageDto>>
) {
    @Composable
    operator fun invoke(index: Int) {
        val dto = items[index]
        // The previous message is read from the messages state, not from items, and is null at
        // index 0.
        val prev = messages.value.getOrNull(index - 1)

        // A date separator starts the list and every new day
        val dateKey = messageDateKey(dto.created_at)
        // With no previous message prevDateKey is null, so the keys are compared against null.
        val prevDateKey = prev?.let { messageDateKey(it.created_at) }
        // For example, if two neighbouring messages share a date key, no separator appears before
        // the second; a changed key adds one.
        val showDate = index == 0 || dateKey != prevDateKey

        if (showDate) {
            DateSeparator(
                label = formatChatDateSeparator(dto.created_at),
                modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)
            )
        }

        // Messages whose sender id equals meId sit at the row's end side, all others at the start.
        val isMe = dto.sender_user_id == meId
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            MessageBubble(
                m = dto,
                meId = meId,
                baseUrl = serverBaseUrl
            )
        }
        Spacer(Modifier.height(6.dp))
    }
}

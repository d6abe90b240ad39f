/*
 * Suspending wrapper, so it must run inside a coroutine; it delegates to the view model.
 */
package ru.valnelix.app

import ru.valnelix.app.ui.ChatViewModel

internal suspend fun markChatForeignSeen(vm: ChatViewModel) {
    vm.markLastForeignSeen()
}

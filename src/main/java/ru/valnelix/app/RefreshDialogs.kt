/*
 * Drives a refresh flag around reloading dialogs and running one forced poll.
 */
package ru.valnelix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import ru.valnelix.app.ui.ChatViewModel

/** Спиннер для списка диалогов. */
suspend fun refreshDialogs(vm: ChatViewModel, isRefreshing: MutableState<Boolean>) {
    isRefreshing.value = true
    try {
        vm.loadDialogs()
        vm.pollOnce(true)
        // Keeps the flag true for at least 700 ms after loading. The finally block clears it even
        // on failure or cancellation.
        delay(700)
    } finally {
        isRefreshing.value = false
    }
}

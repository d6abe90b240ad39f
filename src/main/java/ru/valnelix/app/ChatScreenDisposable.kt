/*
 * Teardown for a chat screen's effect: it unregisters the lifecycle observer, clears the view
 * model's opened flag and the resumed state, and resets the global active chat id to null.
 */
package ru.valnelix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ru.valnelix.app.ui.ChatViewModel

internal class ChatScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
    private val vm: ChatViewModel,
    private val chatResumed: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
        vm.isChatOpened = false
        chatResumed.value = false
        ChatRuntimeState.activeChatId = null
    }
}

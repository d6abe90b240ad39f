/*
 * A process-wide holder of the active chat ID and the foreground flag; @Volatile makes each write
 * visible to reads on other threads.
 */
package ru.valnelix.app

object ChatRuntimeState {
    @Volatile
    var activeChatId: Long? = null

    @Volatile
    var isAppForeground: Boolean = false
}

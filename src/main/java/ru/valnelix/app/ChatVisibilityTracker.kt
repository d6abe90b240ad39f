/*
 * A process-wide mutable record of the current chat ID and whether the app and a chat are visible.
 */
package ru.valnelix.app

object ChatVisibilityTracker {

    var currentChatId: Long? = null

    var isAppVisible: Boolean = false

    var isChatOpen: Boolean = false
}

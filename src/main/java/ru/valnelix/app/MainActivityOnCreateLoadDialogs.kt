/*
 * Suspends until dialogs load, then calls startLegacySlowPolling and connectWs, in that order.
 */
package ru.valnelix.app

internal class MainActivityOnCreateLoadDialogs(private val activity: MainActivity) {
    suspend operator fun invoke() {
        activity.vm.loadDialogs()
        activity.vm.startLegacySlowPolling()
        activity.connectWs()
    }
}

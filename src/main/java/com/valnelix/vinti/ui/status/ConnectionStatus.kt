/*
 * Three connection states; their ordinal order is CONNECTING, CONNECTED, then OFFLINE.
 */
package com.valnelix.vinti.ui.status

enum class ConnectionStatus {
    CONNECTING,
    CONNECTED,
    OFFLINE
}

/*
 * Holds ready-made button contents for the call screen as row-scoped composable lambdas that
 * buttons can take as their content slot. The accept and end-call icons are tinted white. The
 * Bluetooth content is an untinted icon followed by a "BT" label 8dp to its right.
 */
package ru.valnelix.app.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object CallButtonIcons {
    val acceptCallIcon: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Call,
            contentDescription = "Accept call",
            tint = Color.White
        )
    }
    
    val endCallIcon: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.CallEnd,
            contentDescription = "End call",
            tint = Color.White
        )
    }
    
    /**
     * Same icon and description as endCallIcon.
     */
    val hangUpIcon: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.CallEnd,
            contentDescription = "End call",
            tint = Color.White
        )
    }
    
    /**
     * Holds two children in one lambda; they line up horizontally because the lambda runs in the
     * button's RowScope.
     */
    val bluetoothLabel: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Bluetooth,
            contentDescription = "Bluetooth"
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "BT")
    }
}

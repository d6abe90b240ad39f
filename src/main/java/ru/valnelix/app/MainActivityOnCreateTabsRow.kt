/*
 * Renders three TabIcon entries, for dialogs, profile and settings, spread evenly across the width
 * above the navigation bar. Each icon is told whether it matches the tab held in the caller's
 * MutableState, and its click writes its own tab back to that state. Because the row reads
 * currentTab.value, any change recomposes it, so exactly one icon is marked selected.
 */
package ru.valnelix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Bottom bar with one icon per main tab; tapping an icon switches the current tab.
internal class MainActivityOnCreateTabsRow(
    private val currentTab: MutableState<MainActivity.MainTab>
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 6.dp),
            Arrangement.SpaceEvenly,
            Alignment.Top
        ) {
            // Each click lambda is remembered once; it writes to the state object rather than a
            // captured value, so it stays correct across recompositions.
            TabIcon(
                Icons.Filled.ChatBubble,
                currentTab.value == MainActivity.MainTab.DIALOGS,
                remember { { currentTab.value = MainActivity.MainTab.DIALOGS } }
            )
            TabIcon(
                Icons.Filled.Person,
                currentTab.value == MainActivity.MainTab.PROFILE,
                remember { { currentTab.value = MainActivity.MainTab.PROFILE } }
            )
            TabIcon(
                Icons.Filled.Settings,
                currentTab.value == MainActivity.MainTab.SETTINGS,
                remember { { currentTab.value = MainActivity.MainTab.SETTINGS } }
            )
        }
    }
}

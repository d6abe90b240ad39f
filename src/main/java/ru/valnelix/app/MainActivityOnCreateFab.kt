/*
 * Draws a floating add button whose click sets the caller's showContacts flag. Reading
 * currentTab.value here makes the button appear or vanish on recomposition whenever the tab
 * changes.
 */
package ru.valnelix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Shown only on the dialogs tab; opens the contacts list.
internal class MainActivityOnCreateFab(
    private val currentTab: MutableState<MainActivity.MainTab>,
    private val showContacts: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (currentTab.value == MainActivity.MainTab.DIALOGS) {
            // remember keeps one click lambda across recompositions; it writes to the shared state
            // object, so it never holds a stale value.
            FloatingActionButton(remember { { showContacts.value = true } }) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }
    }
}

/*
 * No-argument callback that asks for the READ_CONTACTS permission; the launcher's own callback
 * receives the Boolean result.
 */
package ru.valnelix.app

import android.Manifest

internal class RequestContactsPermissionAction(
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
    override fun invoke() = permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
}

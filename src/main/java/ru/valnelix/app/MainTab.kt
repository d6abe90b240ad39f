/*
 * Names the three top-level tabs; because the enum is private, only code in this file can use it.
 */
package ru.valnelix.app

private enum class MainTab {

    DIALOGS,

    PROFILE,

    SETTINGS
}

/*
 * Names a preferences file and two keys for startup permission state.
 */
package ru.ralmevia.app.permissions

internal object StartupPermissionPreferences {
    const val FILE = "startup_permissions"
    const val ONBOARDING_COMPLETED = "onboarding_completed"
    const val DENIED_ONCE = "denied_once"
}

@file:JvmName("StartupPermissionPolicyKt")

package ru.ralmevia.app.permissions

/**
 * True only after a recorded denial while permissions are still missing. A first launch or a later
 * grant returns false.
 */
internal fun shouldOfferPermissionSettings(deniedOnce: Boolean, permissionsGranted: Boolean): Boolean =
    deniedOnce && !permissionsGranted

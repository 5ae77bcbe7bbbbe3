/*
 * Chooses which gallery and notification permissions to request for an SDK level, and checks
 * whether a granted set gives gallery access, using the same SDK thresholds for both.
 */
package ru.ralmevia.app.permissions

import android.os.Build

internal object StartupPermissionPolicy {
    const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
    const val READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES"
    const val READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
    const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /**
     * Checks the newest level first: sdk 34 and up requests both media permissions, 33 requests
     * only images, and anything lower requests the older storage permission.
     */
    fun galleryPermissionsFor(sdk: Int): Array<String> = when {
        sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED)
        sdk >= Build.VERSION_CODES.TIRAMISU -> arrayOf(READ_MEDIA_IMAGES)
        else -> arrayOf(READ_EXTERNAL_STORAGE)
    }

    /**
     * Below 33 this returns an empty array, so there is nothing to request.
     */
    fun notificationPermissionsFor(sdk: Int): Array<String> =
        if (sdk >= Build.VERSION_CODES.TIRAMISU) arrayOf(POST_NOTIFICATIONS) else emptyArray()

    /**
     * On 34 and up either media permission is enough, so a set holding only
     * READ_MEDIA_VISUAL_USER_SELECTED yields true.
     */
    fun hasGalleryAccess(sdk: Int, grantedPermissions: Set<String>): Boolean = when {
        sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
            grantedPermissions.contains(READ_MEDIA_IMAGES) ||
                grantedPermissions.contains(READ_MEDIA_VISUAL_USER_SELECTED)

        sdk >= Build.VERSION_CODES.TIRAMISU -> grantedPermissions.contains(READ_MEDIA_IMAGES)
        else -> grantedPermissions.contains(READ_EXTERNAL_STORAGE)
    }
}

/**
 * True only after a denial while permissions are still missing: (true, false) gives true, and
 * (false, false) gives false.
 */
internal fun shouldOfferPermissionSettings(deniedOnce: Boolean, permissionsGranted: Boolean): Boolean =
    deniedOnce && !permissionsGranted

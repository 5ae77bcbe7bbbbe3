/*
 * Pins which gallery and notification permissions StartupPermissionPolicy requests at each SDK
 * level, what counts as gallery access, and when the settings screen should be offered.
 */
package ru.ralmevia.app.permissions

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ralmevia.app.permissions.StartupPermissionPolicy.POST_NOTIFICATIONS
import ru.ralmevia.app.permissions.StartupPermissionPolicy.READ_EXTERNAL_STORAGE
import ru.ralmevia.app.permissions.StartupPermissionPolicy.READ_MEDIA_IMAGES
import ru.ralmevia.app.permissions.StartupPermissionPolicy.READ_MEDIA_VISUAL_USER_SELECTED

@RunWith(RobolectricTestRunner::class)
class StartupPermissionPolicyTest {
    private val policy = StartupPermissionPolicy

    @Test
    fun galleryAccessIsCheckedAgainstThePermissionsRequestedForEachSdk() {
        // SDK 32 asks for READ_EXTERNAL_STORAGE, SDK 33 for READ_MEDIA_IMAGES, and SDK 34 adds
        // access to photos the user selected.
        assertEquals(listOf(READ_EXTERNAL_STORAGE), policy.galleryPermissionsFor(32).toList())
        assertEquals(listOf(READ_MEDIA_IMAGES), policy.galleryPermissionsFor(33).toList())
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED), policy.galleryPermissionsFor(34).toList())
        for (sdk in 32..35) {
            val requested = policy.galleryPermissionsFor(sdk)
            // For SDK 32 to 35, holding everything that is requested gives gallery access, and an
            // unrelated permission does not.
            assertTrue("sdk $sdk", policy.hasGalleryAccess(sdk, requested.toSet()))
            assertFalse("sdk $sdk", policy.hasGalleryAccess(sdk, setOf(POST_NOTIFICATIONS)))
        }
        // On SDK 34, access to the selected photos alone is enough.
        assertTrue(policy.hasGalleryAccess(34, setOf(READ_MEDIA_VISUAL_USER_SELECTED)))
        // On SDK 33, the old storage permission no longer counts.
        assertFalse(policy.hasGalleryAccess(33, setOf(READ_EXTERNAL_STORAGE)))
        // Notifications need a runtime permission only from SDK 33.
        assertEquals(emptyList<String>(), policy.notificationPermissionsFor(32).toList())
        assertEquals(listOf(POST_NOTIFICATIONS), policy.notificationPermissionsFor(33).toList())
    }

    @Test
    fun missingPermissionsListGalleryFirstAndSettingsAreOfferedOnlyAfterADenial() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Nothing is granted yet: the gallery permissions come first, then notifications. The
        // partial-access entry shows that the runtime SDK here is 34 or later.
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED, POST_NOTIFICATIONS), missingStartupPermissions(app).toList())
        shadowOf(app).grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED, POST_NOTIFICATIONS)
        // READ_MEDIA_IMAGES is still listed as missing, yet the next assertion finds gallery
        // access, because access to selected photos is enough.
        assertEquals(listOf(READ_MEDIA_IMAGES), missingStartupPermissions(app).toList())
        assertTrue(hasGalleryPermission(app))
        assertTrue(hasNotificationPermission(app))

        // Each pair is (denied, granted); settings are offered only when the permission was denied
        // and is still not granted.
        assertEquals(listOf(false, true, false, false),
            listOf(false to false, true to false, true to true, false to true).map { (denied, granted) -> shouldOfferPermissionSettings(denied, granted) })
    }
}

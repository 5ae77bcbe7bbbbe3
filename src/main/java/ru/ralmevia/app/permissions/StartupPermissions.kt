/*
 * Gates the app's content behind a one-time startup prompt for gallery and notification
 * permissions and records the outcome in a private SharedPreferences file. The composable works
 * out once which permissions are missing. Unless onboarding was already marked complete, it shows
 * a rationale dialog. Confirming it runs a gallery request, chained to a notification request on
 * API 33 and above. Each request path ends in finishStartupPermissionRequest, which writes
 * "onboarding_completed" and "denied_once" and sets whether the settings help dialog appears.
 * Content is composed before the dialogs, so it renders underneath them.
 */
package ru.ralmevia.app.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

@Composable
fun StartupPermissionsGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    val prefs = remember(context) {
        context.getSharedPreferences("startup_permissions", Context.MODE_PRIVATE)
    }
    // Computed once per context and not refreshed after grants, so the effect below also keys on
    // requestFinished to avoid re-prompting.
    val missingPermissions = remember(context) { missingStartupPermissions(context) }
    // rememberSaveable keeps these flags across configuration changes, so a rotation neither
    // reopens nor loses a dialog.
    var showRationale by rememberSaveable { mutableStateOf(false) }
    var showDeniedHelp by rememberSaveable { mutableStateOf(false) }
    var requestFinished by rememberSaveable { mutableStateOf(false) }

    // The notification request is the last step of the chain; its result value is ignored and the
    // real granted state is re-read inside finishStartupPermissionRequest.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { requestFinished = true
        finishStartupPermissionRequest(context, prefs) { showDeniedHelp = it }
    }
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Chains into the notification request only on API 33+ when it is not yet granted;
        // otherwise the chain ends here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission(context)) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestFinished = true
            finishStartupPermissionRequest(context, prefs) { showDeniedHelp = it }
        }
    }

    // Runs on first composition and again when requestFinished flips, returning early once the
    // chain has finished.
    LaunchedEffect(missingPermissions, requestFinished) {
        if (requestFinished) return@LaunchedEffect
        // Nothing missing, so onboarding is marked done silently and no dialog is shown.
        if (missingPermissions.isEmpty()) {
            prefs.edit().putBoolean("onboarding_completed", true).apply()
        } else if (!prefs.getBoolean("onboarding_completed", false)) {
            showRationale = true
        }
    }

    content()

    if (showRationale) {
        AlertDialog(
            onDismissRequest = {
                showRationale = false
                prefs.edit()
                    .putBoolean("onboarding_completed", true)
                    .putBoolean("denied_once", true)
                    .apply()
            },
            title = { Text("Доступ к медиа") },
            text = {
                Text(
                    "Воробей Шка предлагает сохранять свои изображения и уведомлять вас о готовности изображений, пока Android не завершит генерацию в фоне. " +
                        "Приложение не загружает разрешения и не читает медиа без прямых действий в интерфейсе.",
                )
            },
            confirmButton = {
                Button(onClick = {
                    showRationale = false
                    prefs.edit().putBoolean("onboarding_completed", true).apply()
                    val galleryPermissions = missingPermissions
                        .filterNot { it == Manifest.permission.POST_NOTIFICATIONS }
                        .toTypedArray()
                    if (galleryPermissions.isNotEmpty()) {
                        // galleryPermissions is missingPermissions without POST_NOTIFICATIONS; for
                        // example, missing [READ_MEDIA_IMAGES, POST_NOTIFICATIONS] launches
                        // [READ_MEDIA_IMAGES] here, and the notification request follows from the
                        // gallery callback.
                        galleryLauncher.launch(galleryPermissions)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission(context)) {
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Nothing left to request, so the flow finishes directly with the current
                        // grant state.
                        requestFinished = true
                        finishStartupPermissionRequest(context, prefs) { showDeniedHelp = it }
                    }
                }) {
                    Text("Продолжить")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showRationale = false
                    prefs.edit()
                        .putBoolean("onboarding_completed", true)
                        .putBoolean("denied_once", true)
                        .apply()
                }) {
                    Text("Позже")
                }
            },
        )
    }

    if (showDeniedHelp) {
        // The settings button opens this app's details page only when the context is an Activity;
        // otherwise it just closes the dialog.
        AlertDialog(
            onDismissRequest = { showDeniedHelp = false },
            title = { Text("Доступ не разрешён") },
            text = {
                Text(
                    "Изображения можно вводить вручную. " +
                        "Сохранение, локальная история и уведомление о готовности работают только вместе с локальной генерацией.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDeniedHelp = false
                    activity?.openApplicationSettings()
                }) {
                    Text("Настройки")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeniedHelp = false }) {
                    Text("Закрыть")
                }
            },
        )
    }
}

/**
 * Gallery permissions for the running SDK that are not granted, followed by POST_NOTIFICATIONS on
 * API 33+ when it is not granted; an empty result means nothing to ask.
 */
fun missingStartupPermissions(context: Context): Array<String> = buildList {
    StartupPermissionPolicy.galleryPermissionsFor(Build.VERSION.SDK_INT)
        .filterTo(this) { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

private fun finishStartupPermissionRequest(
    context: Context,
    prefs: android.content.SharedPreferences,
    onDeniedHelp: (Boolean) -> Unit,
) {
    // Both checks must pass; below API 33 the notification check is always true, so only gallery
    // access decides.
    val allAccepted = hasGalleryPermission(context) && hasNotificationPermission(context)
    prefs.edit()
        .putBoolean("onboarding_completed", true)
        .putBoolean("denied_once", !allAccepted)
        .apply()
    // Passes the denied flag and its negation; the returned boolean becomes showDeniedHelp in the
    // caller.
    onDeniedHelp(shouldOfferPermissionSettings(!allAccepted, allAccepted))
}

/**
 * Collects the granted gallery permissions into a set and lets the policy decide whether that set
 * counts as access at this SDK level.
 */
fun hasGalleryPermission(context: Context): Boolean {
    val granted = StartupPermissionPolicy.galleryPermissionsFor(Build.VERSION.SDK_INT)
        .filterTo(mutableSetOf()) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    return StartupPermissionPolicy.hasGalleryAccess(Build.VERSION.SDK_INT, granted)
}

/**
 * Returns true below API 33 without checking, because POST_NOTIFICATIONS is a runtime permission
 * only from API 33.
 */
fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

fun Activity.openApplicationSettings() {
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The "package" URI with this app's package name points the settings screen at this
            // app's details page.
            data = Uri.fromParts("package", packageName, null)
        },
    )
}

/**
 * Does nothing when the context is not an Activity.
 */
fun openApplicationSettings(context: Context) {
    (context as? Activity)?.openApplicationSettings()
}

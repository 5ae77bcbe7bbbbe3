/*
 * Queues the APK download for the given update with the system DownloadManager, then marks the
 * state as downloading and shows a toast. The APK URL comes from the ralmevia.updates.url system
 * property or its fallback, not from UpdateInfo, whose version name only labels the notification
 * title and the saved file name. Any exception while building or queuing the request goes to
 * errorMessage instead of propagating, and pendingUpdate stays as it was.
 */
package ru.ralmevia.app.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import kotlinx.coroutines.flow.update
import ru.ralmevia.app.model.UpdateInfo

fun ProductionAppViewModel.startUpdateDownload(update: UpdateInfo) {
    try {
        // Trailing slashes are trimmed so the joined path has exactly one slash before apks.
        val apkUrl = (System.getProperty("ralmevia.updates.url", "https://app.example/").trimEnd('/') + "/apks/app-debug.apk")
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle("ВоробИИшка ${update.latestVersionName}")
            .setDescription("Скачивание новой версии...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ralmevia-${update.latestVersionName}.apk")
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedOverMetered(true)
        val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        // Clearing pendingUpdate hides the update prompt once the download is queued.
        _state.update { current ->
            current.copy(
                pendingUpdate = null,
                downloadingUpdate = true
            )
        }
        Toast.makeText(
            appContext,
            "Скачивание начато. Следите за уведомлением.",
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        _state.update { current ->
            current.copy(
                errorMessage = "Не удалось начать скачивание: ${e.message}"
            )
        }
    }
}

/*
 * Release metadata; both checks compare its version codes with a build code.
 */
package ru.ralmevia.app.model

data class UpdateInfo(
    val latestVersionName: String,
    val latestVersionCode: Int,
    val sizeBytes: Long,
    val sha256: String,
    val changelog: String,
    val minSupportedCode: Int = 0,
) {
    // 87 is the version code of the installed build
    @JvmOverloads
    fun isUpdateAvailable(currentCode: Int = 87): Boolean {
        // The comparison is strict, so latest 87 against current 87 offers no update.
        return latestVersionCode > currentCode
    }

    @JvmOverloads
    fun isForceUpdate(currentCode: Int = 87): Boolean {
        // A zero minSupportedCode never forces; a minimum of 90 forces current 87.
        return currentCode < minSupportedCode && minSupportedCode > 0
    }
}

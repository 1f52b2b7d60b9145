/*
 * Describes one serializable update release and checks it with validate, which throws
 * IllegalArgumentException with a user-facing message at the first rule the release or installed
 * app breaks.
 */
package com.talveto.pos.update

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val notes: String,
    val minimumSyncVersionCode: Long = 1
) {
    fun validate(installedPackage: String, installedVersion: Long, sdk: Int) {
        require(installedPackage == PACKAGE && packageName == PACKAGE) { "This update is for a different app." }
        // Equal version codes pass, so re-offering the installed build is not rejected here.
        require(versionCode > 0 && versionCode >= installedVersion) { "The update channel is older than this app. Keep your installed version." }
        require(29 <= minSdk && minSdk <= sdk) { "This update needs a newer Android version." }
        require(versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+"))) { "Invalid update version." }
        // A malformed URL yields null, so the check below fails instead of throwing
        // URISyntaxException; port -1 means no explicit port.
        val parsed = runCatching { URI(url) }.getOrNull()
        require(
            parsed?.scheme == "https" && parsed.host == "pos-updates.example" && parsed.port == -1 &&
                parsed.userInfo == null && parsed.query == null && parsed.fragment == null &&
                parsed.path == "/downloads/Pos-Preview-$versionName.apk"
        ) { "Untrusted update address." }
        require(sha256.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid update checksum." }
        // Size must be 1 byte to 209715200 bytes (200 MiB); zero fails.
        require(sizeBytes in 1..(200L * 1024 * 1024)) { "Invalid update size." }
        require(notes.length <= 4000) { "Update notes are too long." }
        // For versionCode 5, minimumSyncVersionCode may be 1 to 5.
        require(minimumSyncVersionCode in 1..versionCode) { "Invalid minimum sync version." }
    }

    companion object {
        const val PACKAGE = "com.talveto.pos.stallumi"
        const val MANIFEST_URL = "https://pos-updates.example/updates/android-preview.json"
    }
}

/*
 * Checks a channel-specific JSON release manifest, downloads the listed APK, verifies it and hands
 * it to the system package installer, all while publishing progress through one state flow. Each
 * public action reads and replaces that flow. The busy flag keeps a check and a download from
 * running at the same time, and job holds the running coroutine so cancel() can stop it. The calls
 * build on each other: check() stores a release, download() needs that release to be newer than
 * the running build, and install() needs the ready flag that only a successful download sets.
 */
package com.talveto.pos.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.BuildConfig
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@HiltViewModel
class AppUpdateViewModel @Inject constructor(@param:ApplicationContext private val context: Context) : ViewModel() {
    /**
     * These private preferences persist two values: the beta channel flag and a generated
     * installation ID.
     */
    private val preferences = context.getSharedPreferences("stally-update-channel", Context.MODE_PRIVATE)
    /**
     * Only the beta flag is read from storage here; every other field of the starting state uses
     * AppUpdateState's defaults.
     */
    private val mutable = MutableStateFlow(AppUpdateState(preferences.getBoolean("beta", false)))
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The ID is created once as a random UUID with its hyphens removed (32 hex characters), saved,
     * and reused on every later launch for the install header in check().
     */
    private val installation = preferences.getString("installation", null) ?: UUID.randomUUID().toString().replace("-", "").also {
        preferences.edit().putString("installation", it).apply()
    }
    /**
     * This holds the most recent check or download coroutine, and each launch overwrites it.
     */
    private var job: Job? = null

    /**
     * Switching channels is ignored while busy, because it replaces the whole state and would drop
     * the running operation's release, progress and ready flag.
     */
    fun selectBeta(enabled: Boolean) {
        if (mutable.value.busy) return
        preferences.edit().putBoolean("beta", enabled).apply()
        mutable.value = AppUpdateState(enabled)
        check()
    }

    /**
     * With redirects disabled, a 3xx reply keeps its own response code and fails the HTTP_OK
     * checks in check() and download().
     */
    private fun connect(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 15_000
        readTimeout = 30_000
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache")
    }

    fun check() {
        if (mutable.value.busy) return
        // The whole state is replaced here, so a release found by an earlier check is cleared
        // until this one finishes.
        mutable.value = AppUpdateState(busy = true, message = "Checking Stally’s update server…", beta = preferences.getBoolean("beta", false))
        job = viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    // The beta flag read here was just copied from preferences by the assignment
                    // above.
                    val url = if (mutable.value.beta) "https://updates.example/updates/android-beta.json" else "https://updates.example/updates/android-preview.json"
                    val connection = connect(url)
                    connection.setRequestProperty("X-Stally-Install", installation)
                    try {
                        // check() throws IllegalStateException, so safeMessage() passes these
                        // texts on to the user.
                        check(connection.responseCode == HttpsURLConnection.HTTP_OK) {
                            if (mutable.value.beta && connection.responseCode == HttpsURLConnection.HTTP_NOT_FOUND)
                                "No beta update is published yet. Use the stable channel."
                            else "The update server is unavailable. Try again later."
                        }
                        connection.inputStream.use { input ->
                            val bytes = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            // Reads at most one byte past the limit so oversized responses can be rejected.
                            while (bytes.size() <= 16_384) {
                                // Traced at the limit: after exactly 16,384 bytes the loop runs
                                // once more asking for min(4096, 1) = 1 byte, so end-of-stream
                                // passes, while one more byte makes 16,385 and fails the next
                                // check.
                                val read = input.read(buffer, 0, minOf(buffer.size, 16_385 - bytes.size()))
                                if (read < 0) break
                                bytes.write(buffer, 0, read)
                            }
                            check(bytes.size() <= 16_384) { "Invalid update response." }
                            // validate() runs with the app's package name, version code and SDK
                            // level before the release can reach the state.
                            json.decodeFromString<UpdateRelease>(String(bytes.toByteArray(), Charsets.UTF_8)).also {
                                it.validate(context.packageName, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)
                            }
                        }
                    } finally { connection.disconnect() }
                }
                // A release that is not newer is still stored, and download() refuses it by
                // comparing version codes again.
                mutable.value = AppUpdateState(
                    busy = false,
                    release = release,
                    beta = preferences.getBoolean("beta", false),
                    message = if (release.versionCode > BuildConfig.VERSION_CODE.toLong()) "A new Stally update is available." else "You’re on the latest Stally version.",
                )
            } catch (e: CancellationException) {
                // Busy is cleared so a new check can start, and cancellation is rethrown so the
                // coroutine actually ends instead of reporting an error.
                mutable.update { it.copy(busy = false) }
                throw e
            } catch (e: Exception) {
                // On failure the state is rebuilt from the beta flag alone, so no stale release
                // stays downloadable.
                mutable.value = AppUpdateState(
                    beta = preferences.getBoolean("beta", false),
                    message = "Could not check for updates. Check your internet connection and try again. ${e.safeMessage()}",
                )
            }
        }
    }

    fun download() {
        val release = mutable.value.release ?: return
        // Downloads need an idle model and a strictly higher versionCode than the installed build.
        if (mutable.value.busy || release.versionCode <= BuildConfig.VERSION_CODE.toLong()) return
        mutable.update { it.copy(busy = true, downloading = true, progress = 0f, ready = false, message = "Downloading Stally…") }
        job = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The release is validated again, because the state may hold it long after
                    // check() first validated it.
                    release.validate(context.packageName, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)
                    val file = File(folder(), "download.part")
                    val destination = apk()
                    // Any earlier verified APK is removed first, so apk() exists only after this
                    // download passes every check and the rename.
                    destination.delete()
                    val connection = connect(release.url)
                    try {
                        check(connection.responseCode == HttpsURLConnection.HTTP_OK) { "Download unavailable. Check again later." }
                        val digest = MessageDigest.getInstance("SHA-256")
                        var bytes = 0L
                            connection.inputStream.use { input ->
                                file.outputStream().use { output ->
                                    val buffer = ByteArray(65_536)
                                    while (true) {
                                        // This lets cancel() stop between buffer reads by throwing
                                        // CancellationException, which the handler below reports.
                                        coroutineContext.ensureActive()
                                        val read = input.read(buffer); if (read < 0) break
                                            bytes += read
                                            // The download is aborted as soon as the running count
                                            // passes the declared size, instead of downloading the
                                            // whole oversized body.
                                            check(bytes <= release.sizeBytes) { "Download size did not match. Try again." }
                                        output.write(buffer, 0, read); digest.update(buffer, 0, read)
                                        // Progress is a fraction, so 5,000,000 of 20,000,000 bytes
                                        // gives 0.25.
                                        mutable.update { state -> state.copy(progress = bytes.toFloat() / release.sizeBytes) }
                                    }
                                }
                            }
                            // Both conditions must hold: the byte count is exact and the lowercase
                            // hex digest matches the manifest's sha256, ignoring case.
                            check(bytes == release.sizeBytes && hex(digest.digest()).equals(release.sha256, true)) { "Download verification failed. Try again." }
                            verifyPackage(file, release)
                            // The rename happens only after the size, hash, package and signer
                            // checks. After it, the finally block's delete of the .part path finds
                            // nothing to remove.
                            check(file.renameTo(destination)) { "Could not save the verified update." }
                    } finally { connection.disconnect(); file.delete() }
                }
                // Setting ready is what allows install() to proceed.
                mutable.update { it.copy(busy = false, downloading = false, ready = true, message = "Update verified. Finish any current sale before installing. Android will ask you to confirm.") }
            } catch (e: CancellationException) {
                mutable.update { it.copy(busy = false, downloading = false, message = "Download cancelled. You can try again.") }
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(busy = false, downloading = false, message = "Could not download the update. ${e.safeMessage()}") }
            }
        }
    }

    /**
     * The update folder lives under the cache directory and is created on each access if it is
     * missing.
     */
    private fun folder() = File(context.cacheDir, "app-updates").apply { mkdirs() }

    private fun apk() = File(folder(), "verified-update.apk")

    /**
     * The archive must carry this app's package name and the release's versionCode. The SHA-256
     * fingerprints of its signing certificates must also equal those of the installed app as a
     * non-empty set.
     */
    private fun verifyPackage(file: File, release: UpdateRelease) {
        val downloaded = context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        val existing = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        check(downloaded?.packageName == context.packageName && downloaded.longVersionCode == release.versionCode) { "Update package or version does not match Stally." }
        // SHA-256 fingerprints of the signing certificates
        fun signers(info: android.content.pm.SigningInfo?) = info?.apkContentsSigners.orEmpty()
            .map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()
        val installed = signers(existing.signingInfo)
        val downloadedSigners = signers(downloaded.signingInfo)
        // The non-empty requirement stops two empty sets from counting as a match.
        check(installed.isNotEmpty() && installed == downloadedSigners) { "Update signing certificate does not match this Stally app." }
    }

    /**
     * This cancels whichever check or download launched last; it does nothing once that job has
     * finished.
     */
    fun cancel() {
        job?.cancel()
    }

    fun install() {
        val release = mutable.value.release ?: return
        // Installation is allowed only after a verified download and while no other operation is
        // running.
        if (!mutable.value.ready || mutable.value.busy) return
        try {
            check(apk().isFile) { "The download was cleared. Download it again." }
            // Without the unknown-sources permission, the settings screen opens and the user has
            // to tap install again after granting it.
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                mutable.update { it.copy(message = "Allow Stally to install updates, return here, then tap Install update. You can turn this permission off afterwards.") }
            } else {
                // The cached APK is verified again right before it is shared, so the checks also
                // apply to the file as it exists now.
                verifyPackage(apk(), release)
                // getUriForFile needs a FileProvider configured for this authority that covers the
                // app-updates cache folder.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk())
                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                mutable.update { it.copy(message = "Follow Android’s Update prompt. If you cancel, you can tap Install update again.") }
            }
        } catch (e: Exception) {
            mutable.update { state -> state.copy(message = "Could not open the installer. ${e.safeMessage()}") }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so byte -1 gives "ff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Only IllegalStateException and IllegalArgumentException messages are shown, cut to 180
     * characters; any other exception gets a generic sentence.
     */
    private fun Exception.safeMessage() = if (this is IllegalStateException || this is IllegalArgumentException) message.orEmpty().take(180) else "Please try again."
}

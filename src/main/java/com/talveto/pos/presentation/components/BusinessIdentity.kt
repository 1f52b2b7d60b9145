/*
 * Shows a business name beside an optional logo and lets the user pick, shrink and store that logo
 * as a PNG data URL. BusinessIdentity decodes the logo string for display. BusinessLogoPicker
 * opens the system content picker, prepares the chosen image off the main thread, checks it with
 * BusinessLogo.valid, then passes the result to onChange. Its busy flag disables the buttons and
 * is mirrored to the caller through reportBusy.
 */
package com.talveto.pos.presentation.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.BusinessLogo
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

@Composable fun BusinessIdentity(name: String, logo: String, modifier: Modifier = Modifier) {
    // Keyed on logo, so decoding only reruns when the string changes. Everything up to the first
    // comma, the data URL header, is dropped before Base64 decoding. Any failure yields null
    // through runCatching, so a bad logo just shows no image.
    val image = remember(logo) { runCatching { if (logo.isNotEmpty() && BusinessLogo.valid(logo)) Base64.getDecoder().decode(logo.substringAfter(',')).let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }?.asImageBitmap() else null }.getOrNull() }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        image?.let { Image(it, "$name logo", Modifier.size(48.dp)) }
        // weight(1f) lets the text take the width left after the logo; a blank name falls back to
        // a placeholder.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(name.ifBlank { "Your business" }, style = MaterialTheme.typography.titleLarge); Text("with Stally", style = MaterialTheme.typography.labelMedium) }
    }
}

@Composable fun BusinessLogoPicker(name: String, logo: String, onChange: (String) -> Unit, enabled: Boolean = true, reportBusy: (Boolean) -> Unit = {}) {
    // On leaving composition the caller is told work is no longer busy, so it is not left stuck if
    // the picker disappears mid-preparation. rememberUpdatedState makes both this and the launcher
    // call the newest reportBusy.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; val latestReportBusy by rememberUpdatedState(reportBusy); DisposableEffect(Unit) { onDispose { latestReportBusy(false) } }
    // A null uri means the user dismissed the picker, and nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { scope.launch {
        busy = true; latestReportBusy(true); error = null
        try {
            // Reads at most 4 MB, downsamples, then re-encodes as a PNG of at most 256 px on the long side.
            val prepared = withContext(Dispatchers.IO) {
                // The size limit is checked before each chunk is written, so reading stops before
                // passing 4,000,000 bytes. The bounds-only decode reads dimensions without
                // allocating pixels, rejecting unreadable images and any above 40 million pixels.
                val bytes = context.contentResolver.openInputStream(it)?.use { input -> val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; if (output.size() + read > 4_000_000) throw IllegalArgumentException("Choose a logo smaller than 4 MB."); output.write(buffer, 0, read) }; output.toByteArray() } ?: throw IllegalStateException("Could not open the image."); val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 40_000_000) throw IllegalArgumentException("Choose a smaller PNG or JPG image.")
                // The sample size is the long side divided by 512, so 3000 px gives 5. The scale
                // then maps the decoded long side to 256, so 600x400 becomes 256x170 and smaller
                // images are enlarged. The scaled bitmap is recycled only when it is a separate
                // object, since decoded is recycled anyway.
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = (max(bounds.outWidth, bounds.outHeight) / 512).coerceAtLeast(1) }) ?: throw IllegalStateException("Unsupported image."); val scale = 256f / max(decoded.width, decoded.height); val scaled = Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true); val png = ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.PNG, 100, png); val value = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()); if (scaled != decoded) scaled.recycle(); decoded.recycle(); if (!BusinessLogo.valid(value)) throw IllegalArgumentException("This logo is too detailed. Choose a simpler image."); value
            }
            // Runs after withContext returns, back on the launching scope rather than the IO
            // dispatcher.
            onChange(prepared)
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { error = exception.message ?: "Could not read your logo." } finally { busy = false; latestReportBusy(false) }
    } } }
    // Both buttons are disabled while preparing. "Use initial" clears the logo by passing an empty
    // string.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { BusinessIdentity(name, logo); FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton({ launcher.launch("image/*") }, enabled = enabled && !busy, shape = MaterialTheme.shapes.small) { Text(if (busy) "Preparing logo…" else if (logo.isEmpty()) "Add your logo" else "Change logo") }; if (logo.isNotEmpty()) TextButton({ onChange("") }, enabled = enabled && !busy) { Text("Use initial") } }; error?.let { Text(it, color = MaterialTheme.colorScheme.error) } }
}

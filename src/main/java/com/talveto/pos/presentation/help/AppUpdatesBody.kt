/*
 * Lays out the updates screen from one AppUpdateState snapshot and hands every tap back through
 * the callbacks, keeping no state of its own. The installed version comes from BuildConfig and the
 * candidate from state.release. A when block then picks at most one action button, placed between
 * the release notes and the check button, which is always present.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.BuildConfig
import com.talveto.pos.update.AppUpdateState

/**
 * Body of the updates screen. Download is offered only for a release newer than this build,
 * install only once the download is verified.
 */
@Composable
internal fun AppUpdatesBody(
    onBack: () -> Unit,
    state: AppUpdateState,
    onSelectBeta: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    onDownload: () -> Unit,
) {
    // A local val lets the null check in the download branch smart-cast release before versionCode
    // is read.
    val release = state.release
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("App updates", style = MaterialTheme.typography.headlineMedium)
        Text("Installed: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Beta updates", Modifier.weight(1f))
            // Disabled while state.busy is set, as are the download and check buttons, so no new
            // request can be started mid-operation.
            Switch(checked = state.beta, onCheckedChange = onSelectBeta, enabled = !state.busy)
        }
        Text(state.message)
        // Progress is passed as a lambda, so the bar reads state.progress when it draws; values
        // run from 0 to 1.
        if (state.downloading) LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
        release?.let {
            Text("Version ${it.versionName} (${it.versionCode})", style = MaterialTheme.typography.titleMedium)
            Text(it.notes)
        }
        when {
            // The first true branch wins: downloading outranks ready, which outranks the offer.
            // With VERSION_CODE 41, a release of 42 shows Download and a release of 41 shows no
            // action button.
            state.downloading -> OutlinedButton(onClick = onCancel) { Text("Cancel download") }
            state.ready -> Button(onClick = onInstall) { Text("Install update") }
            release != null && release.versionCode > BuildConfig.VERSION_CODE ->
                Button(onClick = onDownload, enabled = !state.busy) { Text("Download update") }
        }
        OutlinedButton(onClick = onCheck, enabled = !state.busy) { Text("Check for updates") }
    }
}

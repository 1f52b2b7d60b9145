/*
 * Shows the pairing screen. The panel is drawn from the view model's state, and the QR scanner
 * hands scanned text back to the model. When the status reaches CONNECTED, onConnected is called.
 * Two buttons let the user leave without connecting, and any state message is shown last.
 */
package com.talveto.pos.presentation.setup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.talveto.pos.network.ConnectionStatus

@Composable
fun ConnectScreen(
    onConnected: () -> Unit,
    onUseLocal: () -> Unit = {},
    model: SetupViewModel = hiltViewModel(),
) {
    val ui by model.ui.collectAsStateWithLifecycle()
    // result.contents is null when the scan is cancelled, so applyScannedPairing only ever
    // receives scanned text.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(model::applyScannedPairing)
    }

    // Keyed on the status, so the check reruns only when it changes. If the status is already
    // CONNECTED on first composition, onConnected fires at once, and it fires again after any drop
    // and reconnect.
    LaunchedEffect(ui.clientState.status) {
        if (ui.clientState.status == ConnectionStatus.CONNECTED) onConnected()
    }

    Surface {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ConnectionPanel(
                ui,
                model,
                {
                    // Limits the scan to QR codes and leaves rotation unlocked, so the tablet can
                    // be held either way while scanning.
                    scanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats("QR_CODE")
                            .setPrompt("Scan sales QR")
                            .setOrientationLocked(false),
                    )
                },
            )
            // Skipping calls the same callback as a real connection, so the caller cannot tell the
            // two apart.
            OutlinedButton(onClick = onConnected) { Text("Skip for now") }
            OutlinedButton(onClick = onUseLocal) { Text("Use this tablet only") }
            // Only shown when the state carries a message. A null message adds nothing to the
            // column.
            ui.message?.let { Text(it) }
        }
    }
}

/*
 * Renders the device settings screen and its tablet connection panel. SettingsScreen owns the
 * dialog flags, the restore target and three activity launchers for pairing QR scans, JSON backup
 * export and backup file picking, and hands them to SettingsScreenContent. Flags that the child
 * sets as holders make the retry and restore dialogs here appear. ConnectionPanel picks its
 * controls by device role: the cashier host shows hotspot, QR and server status, and other roles
 * show scan and reconnect controls. Most connection actions first go through the handler from
 * rememberDevicePermissionAction, paired with a DeviceFeature.
 */
package com.talveto.pos.presentation.setup

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.presentation.components.QrImage

/**
 * Device settings: tablet connection operations, receipt retry,
 * backup and restore.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onSetup: () -> Unit,
    onAccount: () -> Unit,
    onSales: () -> Unit,
    onUpdates: () -> Unit,
    vm: SetupViewModel = hiltViewModel(),
) {
    // The State holder is passed down as it is, not unwrapped with by, so SettingsScreenContent
    // reads the current value itself on each recomposition.
    val ui = vm.ui.collectAsStateWithLifecycle()
    // The section index starts at 0 and is remembered here, so the child changes the selection by
    // writing this holder.
    val section = remember { mutableIntStateOf(0) }
    val logoBusy = remember { mutableStateOf(false) }
    // The child raises this flag, and the retry dialog below shows whenever it is true.
    val confirmRetry = remember { mutableStateOf(false) }
    // These two are read only in this function, so they are delegated with by rather than passed
    // down.
    var confirmRestore by remember { mutableStateOf(false) }
    var restoreUri by remember { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current

    // The scan result's contents are null when the scan is cancelled, so only a real pairing
    // string reaches the view model.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val contents = result.contents
        if (contents != null) vm.applyScannedPairing(contents)
    }
    // The picker creates a JSON file, and a null uri from a cancelled picker skips the export.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        uri?.let(vm::exportBackup)
    }
    // Picking a file does not restore it straight away; it stores the uri and raises the
    // confirmation dialog, and the restore runs only from that dialog's confirm button.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            restoreUri = uri
            confirmRestore = true
        }
    }

    // Send, Cancel and dismissing outside the dialog all clear the flag, but only Send calls
    // retryReceipts.
    if (confirmRetry.value) {
        AlertDialog(
            onDismissRequest = { confirmRetry.value = false },
            confirmButton = {
                TextButton(onClick = { confirmRetry.value = false; vm.retryReceipts() }) {
                    Text("Send")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRetry.value = false }) { Text("Cancel") }
            },
            title = { Text("Send receipts again?") },
            text = { Text("A printer may print the same receipts again.") },
        )
    }

    // Cancelling leaves restoreUri set, and the next pick overwrites it; confirm does nothing if
    // the uri is null.
    if (confirmRestore) {
        AlertDialog(
            onDismissRequest = { confirmRestore = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRestore = false
                        restoreUri?.let(vm::restoreBackup)
                    },
                ) { Text("Replace and restore") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRestore = false }) { Text("Cancel") }
            },
            title = { Text("Replace all orders and shifts?") },
            text = {
                Text("The current device data for this role will be replaced. A rolling pre-restore backup will be saved first.")
            },
        )
    }

    // The dialog flag stays in this function and is passed down as a holder. The dialog above
    // then shows when the child raises the flag.
    Surface {
        SettingsScreenContent(
            onBack = onBack, onOpenSales = onSales, onOwnerSync = onAccount, onUpdates = onUpdates,
            onSetup = onSetup, section = section, state = ui, vm = vm, context = context,
            scanner = scanLauncher, export = exportLauncher, restore = restoreLauncher,
            confirmRetry = confirmRetry, logoBusy = logoBusy,
        )
    }
}

/* ---------- connection panel ---------- */

@Composable
fun ConnectionPanel(
    state: SetupUiState,
    vm: SetupViewModel,
    onScan: () -> Unit,
) {
    val permissionAction = rememberDevicePermissionAction()
    // Only CASHIER_HOST takes the hotspot branch; every other role gets the sales-tablet scan
    // controls.
    val isCashier = state.role == DeviceRole.CASHIER_HOST
    // For the host, one or more connected clients counts as connected; for example, a single
    // joined kitchen tablet gives connectedClients of 1 and shows Connected.
    val connected = if (isCashier) {
        state.serverState.connectedClients > 0
    } else {
        state.clientState.status == ConnectionStatus.CONNECTED
    }
    Text(
        if (isCashier) "Kitchen tablet" else "Sales tablet",
        style = MaterialTheme.typography.headlineSmall,
    )
    // While paused, the panel shows only the resume button and returns early, so neither role's
    // controls nor the notification and reset buttons render.
    if (state.connectionPaused) {
        Text(
            "Tablet connection paused. Local sales remain available. Resume here, or reopen device setup, " +
                "to reconnect. The hotspot may need a fresh QR scan.",
        )
        Button(
            onClick = { permissionAction(DeviceFeature.WIFI, vm::resumeConnection) },
        ) { Text("Resume connection") }
        return
    }
    Text(
        if (connected) "Connected" else "Not connected — local work is still available",
        color = if (connected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    )

    if (isCashier) {
        Text(
            "Tap Connect kitchen, then scan this QR from the kitchen tablet. " +
                "No internet or typed password is needed.",
        )
        Button(
            onClick = {
                permissionAction(
                    DeviceFeature.WIFI,
                    vm::startHotspot,
                )
            },
        ) {
            // The same button starts the hotspot and shows its state; its label changes once
            // hotspotState.isActive is true.
            Text(if (state.hotspotState.isActive) "Hotspot ready" else "Connect kitchen")
        }
        // The QR shows only when both the QR text and the token are non-blank, and its hint
        // depends on whether the hotspot is active.
        if (state.pairingQr.isNotBlank() && state.pairingToken.isNotBlank()) {
            QrImage(state.pairingQr, Modifier.size(250.dp))
            Text(
                if (state.hotspotState.isActive) {
                    "Scan on the kitchen tablet and accept Android's Wi-Fi prompt."
                } else {
                    "Shared Wi-Fi pairing. Start the app hotspot above if the tablets are not already on the same network."
                },
            )
        }
        // Hotspot and server errors come from separate states, so both lines can show at once.
        state.hotspotState.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        state.serverState.lastError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // A new join code signs out every kitchen tablet joined with the old one.
        TextButton(onClick = vm::renewPairingToken) { Text("Refresh join code") }
        // A stopped server shows the automatic-retry notice plus a manual restartConnection
        // button.
        if (!state.serverState.isRunning) {
            Text("Retrying the kitchen connection automatically. You can keep taking orders here.")
            OutlinedButton(onClick = vm::restartConnection) {
                Text("Retry now")
            }
        }
    } else {
        Text(
            "Scan once to save the sales tablet. The app reconnects when the same network returns. " +
                "If the sales hotspot changes, scan its latest QR.",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The scan callback comes from the caller and runs through the same Wi-Fi permission
            // handler as the reconnect button.
            Button(onClick = { permissionAction(DeviceFeature.WIFI, onScan) }) {
                Text("Scan sales pairing")
            }
            OutlinedButton(
                onClick = { permissionAction(DeviceFeature.WIFI, vm::reconnect) },
            ) { Text("Try saved sales") }
        }
        // linkMessage shows only while disconnected, but the client's lastError below shows
        // whatever the connection state.
        if (!connected) {
            state.linkMessage?.let { Text(it) }
        }
        state.clientState.lastError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }

    // Android 13 (API 33, TIRAMISU) added the runtime notification permission, so older versions
    // skip this button.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        TextButton(
            onClick = {
                permissionAction(DeviceFeature.NOTIFICATIONS) {
                    vm.resumeAfterPermissions()
                }
            },
        ) { Text("Allow notifications used by this tablet") }
    }
    // Both roles reach this reset button, but only when the connection is not paused.
    TextButton(onClick = vm::shutdown) { Text("Reset this tablet connection") }
}

/**
 * The label takes all width left by weight(1f), which keeps the switch at the row's end; the
 * checked state stays with the caller and changes through onCheckedChange.
 */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

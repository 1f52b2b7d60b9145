/*
 * Shows the app's settings screen as a header row of navigation buttons, a tab row and one
 * scrolling panel whose content depends on the chosen tab. Everything shown is read from the
 * SetupUiState snapshot, and user actions go either to SetupViewModel methods or to the caller's
 * navigation callbacks. The selected tab, the retry-confirmation flag and the logo-busy flag are
 * all MutableState objects owned by the caller, so they live as long as the caller keeps them. The
 * scanner, export and restore launchers are only launched here, and their results go to whatever
 * callbacks the caller registered with them.
 */
package com.talveto.pos.presentation.setup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.talveto.pos.BuildConfig
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.PrinterPaperWidth
import com.talveto.pos.presentation.components.BusinessLogoPicker
import com.talveto.pos.presentation.components.StalliGuide
import com.talveto.pos.presentation.components.StalliPose

/**
 * Stateless apart from the remembered scroll position: section holds the tab index, where 0 to 4
 * pick a panel and any other value shows no panel, only the message card. confirmRetry is only
 * ever set to true here, so asking and then retrying is up to the caller. logoBusy is written by
 * the logo picker and read to block saving.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreenContent(
    onBack: () -> Unit,
    onOpenSales: () -> Unit,
    onOwnerSync: () -> Unit,
    onUpdates: () -> Unit,
    onSetup: () -> Unit,
    section: MutableIntState,
    state: State<SetupUiState>,
    vm: SetupViewModel,
    context: Context,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    export: ManagedActivityResultLauncher<String, Uri?>,
    restore: ManagedActivityResultLauncher<Array<String>, Uri?>,
    confirmRetry: MutableState<Boolean>,
    logoBusy: MutableState<Boolean>
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // FlowRow wraps these three buttons onto more lines when the screen is too narrow for them
        // in one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) { TextButton(onClick = onBack) { Text("Back") }; TextButton(onClick = onOwnerSync) { Text("Owner sync") }; TextButton(onClick = onUpdates) { Text("Updates") } }
        // The order of these labels must match the branches of the when below, because the tab
        // index chooses both the label and the panel.
        val sections = listOf("Devices", "Printer", "Business", "Backup", "Advanced")
        // Clicking a tab writes its index into section, which recomposes both the tab row and the
        // panel from the same value.
        ScrollableTabRow(selectedTabIndex = section.intValue) { sections.forEachIndexed { index, label -> Tab(selected = section.intValue == index, onClick = { section.intValue = index }, text = { Text(label) }) } }
        // weight(1f) gives this column whatever height the header and tabs leave, so only the
        // panel scrolls. Every section uses the same remembered scroll state, so switching tabs
        // does not reset the scroll position.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { when (section.intValue) {
            // The scan lambda passed to ConnectionPanel asks only for QR codes and leaves
            // orientation unlocked. Only the KITCHEN_CLIENT role sees the standby text, chosen by
            // standbyReady, and the button to switch to sales. Every other role sees the fixed
            // reassurance line, and the sound toggle shows for all roles.
            0 -> { StalliGuide("Bring the team together.", "Keep both devices nearby. I’ll help you choose a network and scan the pairing code.", StalliPose.Connect); ConnectionPanel(state.value, vm) { scanner.launch(ScanOptions().setDesiredBarcodeFormats("QR_CODE").setPrompt("Scan the sales tablet QR").setOrientationLocked(false)) }; if (state.value.role == DeviceRole.KITCHEN_CLIENT) { Text(if (state.value.standbyReady) "Sales menu saved on this tablet for offline use. Your original menu is kept separately." else "A synced sales menu is not available yet. Offline sales will use this tablet's existing menu."); Button(onClick = onOpenSales) { Icon(Icons.Default.Storefront, null); Text("Use this tablet for sales") } } else Text("Sales and preparation both remain available here, even when the kitchen tablet is off."); ToggleRow("Kitchen order sound", state.value.soundEnabled, vm::setSound) }
            // One chip per PrinterPaperWidth entry, and a chip is selected when its value equals
            // the stored width. Retry all does not retry directly but only raises confirmRetry. It
            // is disabled when pendingReceipts is zero or below.
            1 -> { PrinterSetupPanel(state.value, vm); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PrinterPaperWidth.entries.forEach { width -> FilterChip(selected = state.value.printerPaperWidth == width, onClick = { vm.setPrinterPaperWidth(width) }, label = { Text(width.label) }) } }; Text("${state.value.pendingReceipts} receipts waiting"); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onClick = vm::inspectReceipts) { Icon(Icons.Default.History, null); Text("History") }; Button(onClick = { confirmRetry.value = true }, enabled = state.value.pendingReceipts > 0) { Icon(Icons.Default.Refresh, null); Text("Retry all") } } }
            // Every field and the picker are disabled while isSavingBusiness is true. Each text
            // field shows the state value and sends each edit to its setter, so the field shows
            // only what the view model stores. Saving is also blocked while the picker reports
            // logoBusy, and the button swaps its icon and text while a save runs.
            2 -> { BusinessLogoPicker(state.value.businessName, state.value.businessLogo, vm::setBusinessLogo, !state.value.isSavingBusiness) { logoBusy.value = it }; OutlinedTextField(state.value.businessName, vm::setBusinessName, label = { Text("Store name") }, modifier = Modifier.fillMaxWidth(), enabled = !state.value.isSavingBusiness); OutlinedTextField(state.value.currencySymbol, vm::setCurrency, label = { Text("Currency symbol") }, enabled = !state.value.isSavingBusiness); OutlinedTextField(state.value.collectionMessage, vm::setCollectionMessage, label = { Text("Collection message") }, modifier = Modifier.fillMaxWidth(), enabled = !state.value.isSavingBusiness); Button(onClick = vm::saveBusinessInfo, enabled = !state.value.isSavingBusiness && !logoBusy.value) { Icon(if (state.value.isSavingBusiness) Icons.Default.Sync else Icons.Default.Save, null); Text(if (state.value.isSavingBusiness) "Please wait…" else "Save business profile") }; Text("Menu and prices are edited from the Menu button on the sales screen.") }
            // The suggested export name is built from the current time in milliseconds, so a time
            // of 1700000000000 gives "Stally-backup-1700000000000.json". Restore accepts JSON,
            // generic binary or plain text files. A non-null storageError is shown in the theme's
            // error color.
            3 -> { StalliGuide("A little peace of mind.", "Keep a copy of each tablet so your menu and sales have a safe place to land.", StalliPose.Care); Text("Protect your menu and sales", style = MaterialTheme.typography.titleLarge); Text("Export each tablet before installing updates. The backup includes this tablet's original menu, photos, business settings and orders. Keep the file somewhere outside this tablet."); Button(onClick = { export.launch("Stally-backup-${System.currentTimeMillis()}.json") }) { Icon(Icons.Default.Save, null); Text("Export must-never-lose data") }; OutlinedButton(onClick = { restore.launch(arrayOf("application/json", "application/octet-stream", "text/plain")) }) { Icon(Icons.Default.FileOpen, null); Text("Import backup") }; state.value.storageError?.let { Text(it, color = MaterialTheme.colorScheme.error) } }
            // With no addresses, joinToString returns an empty string and ifBlank shows "No Wi-Fi
            // address" instead. Any role other than CASHIER_HOST is labelled Kitchen. The action
            // string is the platform Wi-Fi settings screen. The version comes from the build.
            4 -> { Text("This tablet: ${if (state.value.role == DeviceRole.CASHIER_HOST) "Sales" else "Kitchen"}"); Text("Changing roles is for installation setup. Use Sales + Kitchen for temporary backup operation."); ToggleRow("Pin this app to the screen", state.value.kioskEnabled, vm::setKiosk); Text("Network addresses: ${state.value.hostIps.joinToString().ifBlank { "No Wi-Fi address" }}"); Text("Connection port: ${state.value.hostPort}"); OutlinedButton(onClick = vm::restartConnection) { Icon(Icons.Default.History, null); Text("Restart connection") }; OutlinedButton(onClick = { context.startActivity(Intent("android.settings.WIFI_SETTINGS")) }) { Icon(Icons.Default.Wifi, null); Text("Open Wi-Fi Settings") }; if (state.value.role == DeviceRole.CASHIER_HOST) OutlinedButton(onClick = vm::setKitchenRole) { Icon(Icons.Default.PointOfSale, null); Text("Use this tablet as kitchen") }; OutlinedButton(onClick = onSetup) { Text("Re-run device setup") }; OutlinedButton(onClick = vm::refreshDiagnostics) { Icon(Icons.Default.Refresh, null); Text("Check devices") }; Text("App ${BuildConfig.VERSION_NAME} • ${BuildConfig.APPLICATION_ID}") } }
            // Shown under whichever panel is active, and only while message is non-null. It always
            // uses the check icon, whatever the message says. Dismiss hands clearing the message
            // to the view model.
            state.value.message?.let { message -> Card { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(8.dp)); Text(message, modifier = Modifier.weight(1f)); TextButton(onClick = vm::dismissMessage) { Text("Dismiss") } } } }
        }
    }
}

/*
 * Renders the receipt-printer setup section: a header showing the saved printer and its status,
 * chips to pick a transport, controls for that transport, an auto-cut switch and a test-print
 * button. Saved values come from SetupUiState. The chip choice and the network host and port
 * fields are local edits tied to those saved values. Every action goes to SetupViewModel, so
 * picking a chip only changes which controls appear until a printer is selected or saved there.
 */
package com.talveto.pos.presentation.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.PrinterTransport
import com.talveto.pos.printer.PrinterStatus

@Composable
internal fun PrinterSetupPanel(state: SetupUiState, vm: SetupViewModel) {
    val context = LocalContext.current
    // One permission action is shared by the Bluetooth pairing actions and the test-print button.
    val requestPermission = rememberDevicePermissionAction()
    // Local edits start over whenever the saved printer settings change.
    var transport by remember(state.printerTransport) { mutableStateOf(state.printerTransport) }
    var networkHost by remember(state.printerHost) { mutableStateOf(state.printerHost) }
    var networkPort by remember(state.printerPort) { mutableStateOf(state.printerPort) }
    Text("Receipt printer", style = MaterialTheme.typography.titleLarge)
    // The name falls back to a prompt when blank, but the transport label always comes from the
    // saved state, not the chip the user is viewing.
    Text("Selected: ${state.printerName.ifBlank { "Choose a printer below" }} · ${state.printerTransport.label}")
    // Statuses not listed here show the ready text. ERROR shows the view model's message, or a
    // generic one when printerError is null.
    Text(when (state.printerStatus) {
        PrinterStatus.CONNECTING -> "Connecting to printer…"
        PrinterStatus.PRINTING -> "Sending receipt…"
        PrinterStatus.CONNECTED -> "Receipt sent. Check the paper before retrying."
        PrinterStatus.ERROR -> state.printerError ?: "Printer needs attention."
        else -> "Ready to test."
    })
    Text("Choose how your ESC/POS printer connects. Save or select it, then print a test. Your saved sales stay available if printing fails.")
    // Tapping a chip changes only the local transport, which switches the controls below. Nothing
    // is saved.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PrinterTransport.entries.forEach { option -> FilterChip(selected = transport == option, onClick = { transport = option }, label = { Text(option.label) }) } }
    when (transport) {
        PrinterTransport.BLUETOOTH -> {
            Text("Pair with Android once, refresh this list, then choose the printer. Bluetooth Classic ESC/POS is supported; BLE-only and vendor-specific printers may need another driver.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PairingActions(context, requestPermission, vm) }
            // Each paired printer becomes its own button that selects it through the view model.
            // An empty list shows no buttons.
            state.pairedPrinters.forEach { printer -> OutlinedButton(onClick = { vm.selectPrinter(printer) }) { Text(printer.name) } }
        }
        PrinterTransport.NETWORK -> {
            Text("Connect the printer and this tablet to the same trusted Wi-Fi/router. Enter the printer IP from its network test slip. Raw ESC/POS is commonly port 9100; confirm on the printer. No internet is needed. Reserve its IP on the router for reliable reconnection.")
            // Host and port stay local strings while typing. They are passed unchanged to
            // saveNetworkPrinter only when Save is tapped.
            OutlinedTextField(networkHost, { networkHost = it }, label = { Text("Printer IP or hostname") }, placeholder = { Text("192.168.1.50") }, singleLine = true)
            OutlinedTextField(networkPort, { networkPort = it }, label = { Text("Port") }, singleLine = true)
            Button(onClick = { vm.saveNetworkPrinter(networkHost, networkPort) }) { Text("Save network printer") }
            Text("Standard network printers usually send unencrypted print data. Use your private shop network.")
        }
        PrinterTransport.USB -> {
            Text("Connect a USB printer-class ESC/POS printer using a data cable and a USB-C OTG adapter. Tap Refresh, choose the printer and accept Android's USB prompt. USB serial and built-in POS printers may need a vendor driver.")
            OutlinedButton(onClick = vm::refreshUsbPrinters) { Text("Refresh USB printers") }
            // The label joins the printer name and deviceName so that two printers with the same
            // name can be told apart.
            state.usbPrinters.forEach { printer -> OutlinedButton(onClick = { vm.selectUsbPrinter(printer) }) { Text("${printer.name} · ${printer.deviceName}") } }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("Automatic paper cut", modifier = Modifier.weight(1f))
        // The switch reads the saved flag directly, so it changes only after the view model
        // updates state.
        Switch(checked = state.printerAutoCut, onCheckedChange = vm::setPrinterAutoCut)
    }
    Text("Turn cutting off for portable printers with a tear bar. A successful send does not prove paper came out—check the test receipt.")
    // The branch checks the saved transport, not the chip. For Bluetooth, testPrint is passed to
    // the permission action under DeviceFeature.PRINTER. Other transports call testPrint directly.
    Button(onClick = { if (state.printerTransport == PrinterTransport.BLUETOOTH) requestPermission(DeviceFeature.PRINTER, vm::testPrint) else vm.testPrint() }) { Text("Print test receipt") }
}

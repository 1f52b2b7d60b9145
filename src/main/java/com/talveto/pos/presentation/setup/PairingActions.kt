package com.talveto.pos.presentation.setup

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Bluetooth printers are paired in Android's own settings; the list here shows only bonded
 * devices, read after the nearby-devices permission is granted.
 */
@Composable
internal fun PairingActions(context: Context, requestPermission: (DeviceFeature, () -> Unit) -> Unit, vm: SetupViewModel) {
    OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }) { Text("Open Bluetooth settings") }
    Button(onClick = { requestPermission(DeviceFeature.PRINTER, vm::refreshPrinters) }) { Text("Refresh paired printers") }
}

/*
 * Gates a device-feature action behind runtime permissions in Compose. The returned function runs
 * the action at once when every permission the feature lists for the running SDK level is granted.
 * Otherwise it stores the feature and action and shows an explainer dialog. Confirming that dialog
 * launches the multi-permission request. The result callback then checks again and either runs the
 * stored action or shows a dialog that links to the app's system settings page. Only one feature
 * and action are held at a time, so a second call before the first resolves replaces it.
 */
package com.talveto.pos.presentation.setup

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun rememberDevicePermissionAction(): (DeviceFeature, () -> Unit) -> Unit {
    val context = LocalContext.current
    var feature by remember { mutableStateOf<DeviceFeature?>(null) }
    // Holds the action to run once permissions arrive. Every dismissal clears it, and the result
    // callback takes it before invoking, so it runs at most once.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    var showExplainer by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val action = pending
        pending = null
        val current = feature
        // Checks the actual grant state instead of the result map, so a partial grant still counts
        // as a refusal and opens the settings dialog.
        if (current != null && current.granted(context)) action?.invoke() else showSettings = true
    }

    if (showExplainer) {
        AlertDialog(
            onDismissRequest = { showExplainer = false; pending = null },
            confirmButton = {
                TextButton({
                    showExplainer = false
                    // The feature is set before showExplainer becomes true, so the assertion holds
                    // while this dialog is visible.
                    launcher.launch(feature!!.permissions(Build.VERSION.SDK_INT).toTypedArray())
                }) { Text("Allow") }
            },
            dismissButton = {
                TextButton({ showExplainer = false; pending = null }) { Text("Not now") }
            },
            title = { Text(feature!!.title) },
            text = { Text(feature!!.explanation) },
        )
    }
    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton({
                    showSettings = false
                    context.startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    ))
                }) { Text("Settings") }
            },
            dismissButton = { TextButton({ showSettings = false }) { Text("Close") } },
            title = { Text("Permission required") },
            text = { Text("Enable the permission from system settings to use this feature.") },
        )
    }

    // The callback is keyed on the context. Writing the state above triggers recomposition, which
    // shows the explainer.
    return remember(context) {
        { item: DeviceFeature, action: () -> Unit ->
            if (item.granted(context)) action() else { feature = item; pending = action; showExplainer = true }
        }
    }
}

private fun DeviceFeature.granted(context: Context) =
    permissions(Build.VERSION.SDK_INT).all {
        // On an empty permission list, all() returns true, so a feature that needs no permissions
        // on this SDK runs its action directly.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/*
 * The screen connects this tablet to an owner sync service, edits its connection settings, starts
 * a sync and asks which way to settle a menu conflict. OwnerSyncScreen reads vm.sync.state and
 * vm.error as lifecycle-aware state, and keeps its own edit buffers for the address, the
 * credential and the enable switch, plus a nullable resolution flag. Button presses go to vm.save,
 * vm.now or vm.resolve, and the screen redraws from the state that comes back. The confirmation
 * dialog is composed after the Surface and shows whenever resolution is non-null. The top-level
 * lambdas hold ready-made slot content for buttons and labels.
 */
package com.talveto.pos.presentation.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.owner.OwnerSyncState
import java.time.Instant

/**
 * The null contentDescription makes the icon decorative, so accessibility services rely on the
 * text beside it.
 */
internal val saveIcon: @Composable (RowScope.() -> Unit) = { Icon(Icons.Outlined.Save, contentDescription = null) }

internal val saveConnectionText: @Composable (() -> Unit) = { Text("Save connection") }

internal val publishMenuText: @Composable (() -> Unit) = { Text("Publish this tablet\u2019s menu") }

/**
 * Duplicates saveConnectionText's text with a RowScope receiver, fitting row content slots such as Button's.
 */
internal val saveConnectionRowText: @Composable (RowScope.() -> Unit) = { Text("Save connection") }

/**
 * Like saveConnectionRowText, this repeats publishMenuText's words with a RowScope receiver so it
 * fits row content slots.
 */
internal val publishMenuRowText: @Composable (RowScope.() -> Unit) = { Text("Publish this tablet\u2019s menu") }

internal val useOwnerMenuRowText: @Composable (RowScope.() -> Unit) = { Text("Use the published owner menu") }

internal val confirmMenuChoiceRowText: @Composable (RowScope.() -> Unit) = { Text("Confirm menu choice") }

internal val cancelRowText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

/**
 * Configures and controls the optional business account and sync service.
 */
@Composable
fun OwnerSyncScreen(
    onBack: () -> Unit,
    onAccount: () -> Unit = {},
    vm: OwnerSyncViewModel = hiltViewModel(),
) {
    // Each new value of sync recomposes the screen, and collection pauses while the lifecycle is
    // below STARTED.
    val sync by vm.sync.state.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // null = closed; true/false records publish-vs-replace direction.
    var resolution by remember { mutableStateOf<Boolean?>(null) }
    // Un-keyed remember reads sync.url only on first composition, so later changes to the state do
    // not overwrite what the user has typed here; enabled below behaves the same way.
    var url by remember { mutableStateOf(sync.url) }
    // The credential is never prefilled from state and always starts empty.
    var token by remember { mutableStateOf("") }
    var enabled by remember { mutableStateOf(sync.enabled) }

    Surface {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Business account & sync", style = MaterialTheme.typography.headlineMedium)
            // The business and user line appears only when a username is present.
            if (sync.username.isNotBlank()) {
                Text("${sync.business} · ${sync.username}")
            }
            Button(onClick = onAccount) {
                Text(
                    if (sync.username.isBlank()) "Sign in / create account"
                    else "Manage account connection",
                )
            }
            Text(
                "Optional internet service. Sales are always saved locally first. When enabled, " +
                    "this app syncs sales and kitchen progress every minute while running. " +
                    "Browser orders arrive through this service. The sales tablet receives " +
                    "owner menu publications; kitchen tablets receive a standby menu for " +
                    "backup trading.",
            )
            // Details start collapsed each time this composable enters composition.
            var showDetails by remember { mutableStateOf(false) }
            TextButton(onClick = { showDetails = !showDetails }) {
                Text(if (showDetails) "Hide connection details" else "Advanced connection details")
            }
            if (showDetails) {
                // Once an account is signed in (username non-blank), the address is read-only
                // here.
                OutlinedTextField(
                    url, { url = it }, Modifier.fillMaxWidth(),
                    enabled = sync.username.isBlank(),
                    label = { Text("Owner service address") },
                    singleLine = true,
                )
                OutlinedTextField(
                    token, { token = it }, Modifier.fillMaxWidth(),
                    label = { Text("Current device credential") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true,
                )
                Row(verticalAlignment = Alignment.Top) {
                    Switch(enabled, { enabled = it })
                    Text("Enable uploads and trusted owner menu updates")
                }
                // Save sends the current buffers and then clears the token, so the credential does
                // not stay in the text field. It is disabled while a sync is busy.
                Button(
                    onClick = { vm.save(url, token, enabled); token = "" },
                    enabled = !sync.busy,
                ) { Text("Save sync settings") }
            }
            // The buttons depend on the saved sync.enabled rather than the local switch, so
            // flipping the switch has no effect on them until a save updates the state.
            OutlinedButton({ vm.now() }, enabled = sync.enabled && !sync.busy) {
                Text(if (sync.busy) "Syncing…" else "Sync now")
            }
            // Pressing this only opens the dialog with publish = true; nothing reaches the view
            // model until the user confirms.
            OutlinedButton(
                onClick = { resolution = true },
                enabled = sync.enabled && !sync.busy,
            ) { Text("Publish this tablet menu") }
            OutlinedButton(
                onClick = { resolution = false },
                enabled = sync.enabled && !sync.busy,
            ) { Text("Replace local menu") }
            Text("Applied menu revision: ${sync.revision}")
            // lastSuccess is in epoch milliseconds, and Instant.toString shows it as ISO-8601 in
            // UTC, so 0 displays as 1970-01-01T00:00:00Z.
            sync.lastSuccess?.let { Text("Last successful upload: ${Instant.ofEpochMilli(it)}") }
            sync.message?.let { Text(it) }
            // The view model error is shown separately from sync.message, so both can appear at
            // once.
            error?.let { Text(it) }
            Text(
                "Keep each device credential private. Revoke it from the owner browser if a " +
                    "device is lost. Credentials are excluded from portable backups. Local menu " +
                    "conflicts are preserved for review.",
            )
        }
    }

    // The dialog stays open while resolution is non-null. Confirm clears it before calling
    // vm.resolve, so the dialog closes whatever the result. Dismissing or cancelling clears it
    // without any call.
    resolution?.let { publish ->
        AlertDialog(
            onDismissRequest = { resolution = null },
            confirmButton = {
                TextButton({ resolution = null; vm.resolve(publish) }) {
                    Text(if (publish) "Publish" else "Replace")
                }
            },
            dismissButton = {
                TextButton({ resolution = null }) { Text("Cancel") }
            },
            title = {
                Text(
                    if (publish) "Publish this tablet’s menu?"
                    else "Replace the editable menu?",
                )
            },
            text = {
                Text(
                    if (publish)
                        "This replaces the owner’s published menu with this tablet’s current " +
                            "menu. Unsaved browser drafts will need review. Sales history is " +
                            "unchanged."
                    else
                        "This replaces this tablet’s editable menu with the latest owner " +
                            "publication, including prices and availability. Existing baskets " +
                            "and sales history stay unchanged. Export a backup first if you " +
                            "need the local edits.",
                )
            },
        )
    }
}

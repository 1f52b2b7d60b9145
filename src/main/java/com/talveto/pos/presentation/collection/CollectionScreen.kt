/*
 * Builds the order-collection screen, where a QR scan result goes to CollectionViewModel.scan and
 * the view model's order, message and busy flows decide what is shown. Once an order is loaded,
 * its items and status appear, handover confirmation is offered only when
 * CollectionTicket.eligibility returns null, and a dialog can show the customer ticket. That
 * dialog requests a receipt link from the owner sync in a coroutine keyed on the order and a retry
 * counter. It then shows progress, a share action, a sign-in hint or an error with retry.
 */
package com.talveto.pos.presentation.collection

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.talveto.pos.domain.model.CollectionTicket
import com.talveto.pos.domain.model.Order
import com.talveto.pos.presentation.components.QrImage
import java.util.concurrent.CancellationException

@Composable
fun CollectionScreen(
    onBack: () -> Unit,
    model: CollectionViewModel = hiltViewModel(),
) {
    val order by model.order.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    // Not keyed on the order, so scanning another order does not reset it.
    var showTicket by remember { mutableStateOf(false) }
    // A cancelled scan gives null contents, in which case the lambda returns early and scan is not
    // called.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { model.scan(it.contents ?: return@rememberLauncherForActivityResult) }
    Surface {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onBack) { Text("← BACK", fontWeight = FontWeight.Bold) }
            Text("Collect an order", style = MaterialTheme.typography.headlineMedium)
            Text("Use one collection station while tablets are disconnected. A second offline tablet cannot know that an order was handed out here.")
            Button(onClick = { scanner.launch(ScanOptions().setDesiredBarcodeFormats("QR_CODE").setPrompt("Scan customer collection ticket").setOrientationLocked(false)) }, enabled = !busy) {
                Text("SCAN CUSTOMER QR")
            }
            order?.let { scanned ->
                Text("Order #${scanned.orderNumber}", style = MaterialTheme.typography.headlineLarge)
                Text(scanned.items.joinToString("\n") { "${it.quantity} × ${it.name}" })
                Text("Status: ${scanned.status.name.lowercase()}")
                // Any non-null eligibility result hides the confirm button while the order details
                // stay visible.
                if (CollectionTicket.eligibility(scanned) == null) {
                    Button(onClick = model::collect, enabled = !busy) { Text("CONFIRM HANDOVER") }
                }
                // The customer's own ticket, with its collection QR and online receipt link.
                OutlinedButton(onClick = { showTicket = true }) { Text("Customer ticket") }
                // If encode throws, runCatching yields an empty code, so the dialog still opens
                // without a collection QR.
                if (showTicket) CustomerTicket(scanned, collectionCode = runCatching { CollectionTicket.encode(scanned) }.getOrDefault("")) { showTicket = false }
            }
            message?.let { Text(it) }
            Text("No camera or damaged ticket? Match the order number and items in the kitchen screen before manual handover.")
        }
    }
}

@Composable
fun CustomerTicket(
    order: Order,
    model: TicketViewModel = hiltViewModel(),
    collectionCode: String = "",
    onDismiss: () -> Unit,
) {
    val sync by model.ownerSync.state.collectAsStateWithLifecycle()
    // Each piece of state is keyed on order.id, so the ticket for a different order starts fresh
    // as busy, with no error or link.
    var receiptUrl by remember(order.id) { mutableStateOf<String?>(null) }
    var attempts by remember(order.id) { mutableIntStateOf(0) }
    var busy by remember(order.id) { mutableStateOf(true) }
    var error by remember(order.id) { mutableStateOf<String?>(null) }
    // Re-runs whenever the order id changes or the retry button increments attempts, and a new run
    // cancels the previous one.
    LaunchedEffect(order.id, attempts) {
        busy = true
        error = null
        try {
            receiptUrl = model.ownerSync.prepareReceipt(order)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // sync is read at the moment of failure, so the message depends on whether owner sync
            // was enabled then.
            error = if (sync.enabled) "Offline for now. Take a photo of this ticket, or print a receipt." else "Sign in to share online receipts. You can still photograph this ticket."
        } finally {
            // Runs on every outcome, including cancellation, so the spinner is cleared after each
            // run.
            busy = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("DONE") } },
        title = { Text("Order #${order.orderNumber}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Scan to collect. A payment receipt is available when the tablet can reach Scoop Cloud.")
                // The default empty code hides the QR and this line.
                if (collectionCode.isNotEmpty()) {
                    QrImage(collectionCode, Modifier.size(200.dp), "Collection QR code")
                    Text(collectionCode, style = MaterialTheme.typography.bodySmall)
                }
                when {
                    busy -> {
                        CircularProgressIndicator()
                        Text("Preparing receipt…")
                    }
                    !sync.enabled -> Text("Sign in to share online receipts. You can still photograph this ticket.")
                    receiptUrl != null -> {
                        // Read during composition because the click lambda cannot access
                        // composition locals.
                        val context = LocalContext.current
                        Text("Payment receipt ready.")
                        Button(onClick = {
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, "Payment receipt for order #${order.orderNumber}: $receiptUrl")
                            }, "Share payment receipt"))
                        }) { Text("Share link") }
                    }
                    else -> {
                        Text(error ?: "Receipt unavailable.")
                        // Bumping attempts changes the effect key, which restarts the receipt
                        // request.
                        Button(onClick = { attempts += 1 }) { Text("TRY AGAIN") }
                    }
                }
            }
        },
    )
}

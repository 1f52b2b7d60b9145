/*
 * Shows the cash-up page, where staff open a cash shift, add or remove cash and count and close
 * it, with past shifts listed below. CashUpScreen reads the view model's UI state and shows either
 * an open button or the live totals, action buttons and recent movements. Under these it lists
 * past shifts. One dialog serves all four actions. It keeps its inputs in saveable state keyed on
 * the mode, checks them locally and sends them to model.submit, whose callback closes the dialog.
 * ShiftTotals draws the totals card for a single shift.
 */
package com.talveto.pos.presentation.cashup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.CashShift
import com.talveto.pos.domain.model.Money
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

@Composable
fun CashUpScreen(
    onBack: () -> Unit,
    model: CashUpViewModel = hiltViewModel(),
) {
    // The State object is kept, not just its value, because MovementRow and ShiftCard are handed
    // it and read it themselves; this function reads it through the delegate below.
    val ui = model.ui.collectAsStateWithLifecycle()
    val state by ui
    // Dialog mode: "open", "close", "in" or "out"; null when no dialog is shown
    val dialogMode = rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the history card whose audit detail is open
    val selected = rememberSaveable { mutableStateOf<String?>(null) }

    // Built once per composition, so the system time zone is the one in effect when the screen
    // first appears.
    val stamp =
        remember {
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm").withZone(ZoneId.systemDefault())
        }

    val current = state.active
    // History drops the open shift by id; with no open shift the comparison is against null, so
    // every row with a non-null id stays.
    val history = state.rows.filter { it.id != current?.id }
    Surface {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                TextButton(onClick = onBack) {
                    Text("Back")
                }
            }
            if (current == null) {
                item {
                    // All action buttons stay disabled while the model reports busy, so no second
                    // request starts during one in flight.
                    Button(onClick = { dialogMode.value = "open" }, enabled = !state.busy) {
                        Text("Open cash shift")
                    }
                }
            } else {
                item { ShiftTotals(current, state.currency) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { dialogMode.value = "in" }, enabled = !state.busy) {
                            Text("Cash in")
                        }
                        Button(onClick = { dialogMode.value = "out" }, enabled = !state.busy) {
                            Text("Cash out")
                        }
                        Button(onClick = { dialogMode.value = "close" }, enabled = !state.busy) {
                            Text("Count and close")
                        }
                    }
                }
                item { RecentMovementsHeader(current) }
                // Newest first, the last ten entries of the open shift.
                items(current.entries.takeLast(10).reversed(), key = { it.id }) { MovementRow(stamp, it, ui) }
            }
            // Every history card shares the same selected-id state, so opening one card's detail
            // replaces any other.
            items(history, key = { it.id }) { row -> ShiftCard(row, stamp, selected, model, ui) }
            // Outcomes such as an export are shown here once the dialog is closed.
            if (dialogMode.value == null) state.message?.let { item { Text(it) } }
        }
    }

    val mode = dialogMode.value
    if (mode != null) {
        // Shift as it was when the dialog was opened
        val active = remember(mode) { current }
        // Each input is keyed on the mode and lives only while the dialog is shown, so switching
        // or reopening starts from blank fields, yet a configuration change keeps what was typed.
        val amount = rememberSaveable(mode) { mutableStateOf("") }
        val staff = rememberSaveable(mode) { mutableStateOf("") }
        val note = rememberSaveable(mode) { mutableStateOf("") }
        val confirmed = rememberSaveable(mode) { mutableStateOf(false) }
        // One request id per dialog opening, kept across recreation, so every tap of the confirm
        // button in that dialog sends the same id.
        val entryKey = rememberSaveable(mode) { UUID.randomUUID().toString() }
        // Entry count of the shift when the dialog opened, or 0 with no shift, passed on as
        // expectedEntries; the closing text warns that a new cash entry will require a recount.
        val entries = rememberSaveable(mode) { active?.entries?.size ?: 0 }
        // A null parse result keeps the confirm button disabled.
        val value = Money.parse(amount.value)
        val closing = mode == "close"
        val opening = mode == "open"
        // Difference is counted minus expected, so counting 10000 against an expected 10250 gives
        // Money(-250). subtractExact throws on Long overflow and runCatching turns that into null,
        // which blocks closing.
        val variance =
            runCatching {
                if (closing && value != null && active != null) {
                    Money(Math.subtractExact(value.value, active.expected.value))
                } else {
                    null
                }
            }.getOrNull()
        // Cash in and out need a positive amount and a reason, while open and close accept any
        // parsed amount but need a name. Closing also needs the checkbox, a difference that did
        // not overflow, and a reason unless the difference equals Money.ZERO.
        val canSubmit =
            value != null &&
                (opening || closing || value.value > 0L) &&
                (if (opening || closing) staff.value.isNotBlank() else note.value.isNotBlank()) &&
                (
                    !closing ||
                        (confirmed.value && variance != null && (variance == Money.ZERO || note.value.isNotBlank()))
                )
        // Any mode other than the first three, in practice "out", takes the last title.
        val title =
            when (mode) {
                "open" -> "Open cash shift"
                "close" -> "Count and close"
                "in" -> "Record cash added"
                else -> "Record cash removed"
            }
        // Tapping outside or pressing back is ignored while busy, so the dialog cannot vanish
        // mid-request.
        AlertDialog(
            onDismissRequest = { if (!state.busy) dialogMode.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        if (value != null) {
                            // The value check also lets Kotlin smart-cast to non-null Money. The
                            // trailing lambda clears the mode, which closes the dialog when the
                            // model invokes it.
                            model.submit(
                                mode = mode,
                                requestId = entryKey,
                                amount = value,
                                name = staff.value,
                                reason = note.value,
                                shift = active,
                                expectedEntries = entries,
                            ) { dialogMode.value = null }
                        }
                    },
                    enabled = canSubmit && !state.busy,
                ) {
                    Text(title)
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogMode.value = null }, enabled = !state.busy) {
                    Text("Cancel")
                }
            },
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (closing) {
                        Text(
                            text = "Pause cash handling while you count. A new cash entry will require you to recount.",
                        )
                    }
                    // Raw text is kept so partial input survives; it is parsed again on every
                    // recomposition.
                    OutlinedTextField(
                        value = amount.value,
                        onValueChange = { amount.value = it },
                        enabled = !state.busy,
                        label = {
                            Text(
                                when {
                                    opening -> "Opening float"
                                    closing -> "Counted cash"
                                    else -> "Amount"
                                },
                            )
                        },
                        singleLine = true,
                    )
                    if (opening || closing) {
                        // Only opening and closing ask for a name.
                        OutlinedTextField(
                            value = staff.value,
                            onValueChange = { staff.value = it.take(80) },
                            enabled = !state.busy,
                            label = { Text("Your name") },
                            singleLine = true,
                        )
                    }
                    // Closing, cash in and cash out ask for a reason; on closing it is only
                    // required when a difference exists.
                    if (!opening) {
                        OutlinedTextField(
                            value = note.value,
                            onValueChange = { note.value = it.take(300) },
                            enabled = !state.busy,
                            label = { Text(if (closing) "Reason for any difference" else "Reason") },
                        )
                    }
                    if (closing) {
                        // Expected comes from the snapshot taken when the dialog opened, the same
                        // figure the difference uses.
                        Text("Expected ${active?.expected?.format(state.currency)}")
                        if (variance != null) {
                            Text("Difference ${variance.format(state.currency)}")
                        }
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Ticking is required for closing by canSubmit; it is reset whenever
                            // the dialog reopens.
                            Checkbox(
                                checked = confirmed.value,
                                onCheckedChange = { confirmed.value = it },
                                enabled = !state.busy,
                            )
                            Text("I counted this cash. Closing cannot be edited.")
                        }
                    }
                    // Messages show here while a dialog is open; the list hides them until it
                    // closes.
                    state.message?.let { Text(it) }
                }
            },
        )
    }
}

/**
 * Lays out one shift's money in a card: opening float, a total per CashEntryKind, and expected
 * cash in larger type. Counted cash and difference appear only once the shift has a counted
 * amount. Each figure goes through Money.format with the given currency, and the difference line
 * expects shift.difference to be set whenever countedCash is.
 */
@Composable
internal fun ShiftTotals(
    shift: CashShift,
    currency: String,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Opening float: ${shift.openingFloat.format(currency)}")
            Text("Cash sales: ${shift.total(CashEntryKind.SALE).format(currency)}")
            Text("Cash refunds: ${shift.total(CashEntryKind.REFUND).format(currency)}")
            Text("Cash in: ${shift.total(CashEntryKind.CASH_IN).format(currency)}")
            Text("Cash out: ${shift.total(CashEntryKind.CASH_OUT).format(currency)}")
            Text(
                "Expected cash: ${shift.expected.format(currency)}",
                style = MaterialTheme.typography.titleLarge,
            )
            val counted = shift.countedCash
            if (counted != null) {
                Text(
                    "Counted: ${counted.format(currency)} · " +
                        "Difference: ${shift.difference!!.format(currency)}",
                )
            }
        }
    }
}

/*
 * Renders the kitchen display: a top bar with connection controls, an optional row of station
 * filter chips, and one of three views (live orders, history or performance) chosen by the view
 * model's screen mode. KitchenScreen collects the view model's UI state and derives the station
 * list and a station-filtered copy of that state. It plays a beep for every alert the view model
 * emits and keeps a once-per-second clock. The live view splits orders into preparing and ready
 * grids, and each card button passes its whole order back to a view-model method (advance, cancel
 * or markCollected). The composables below it only take lists, the clock value and callbacks.
 */
package com.talveto.pos.presentation.kitchen

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.presentation.components.Stalli
import com.talveto.pos.presentation.components.StatusChip
import com.talveto.pos.presentation.components.color
import com.talveto.pos.presentation.components.label
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Entry point of the kitchen screen. Nothing is filtered in the view model: all station filtering
 * and clock ticking happen here on every recomposition, and the results flow down as plain
 * parameters.
 */
@Composable
fun KitchenScreen(
    onOpenConnect: () -> Unit,
    onBack: (() -> Unit)? = null,
    onSync: () -> Unit = {},
    onReconnect: () -> Unit = {},
    onSales: (() -> Unit)? = null,
    onCollection: (() -> Unit)? = null,
    model: KitchenViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen sees no state changes while it is in the background.
    val ui by model.ui.collectAsStateWithLifecycle()
    // "All" is a sentinel compared by string, not a station name. If a real station were called
    // "All", its chip and the all-stations chip would both look selected.
    var stationFilter by remember { mutableStateOf("All") }

    // Stations come only from open orders (preparing and ready), so history orders never add a
    // chip. For example, routes Grill, Bar, Grill give the sorted distinct list [Bar, Grill].
    val allOpen = ui.preparing + ui.ready
    val stations = allOpen
        .flatMap { it.payment?.kitchenRoutes ?: emptyList() }
        .map { it.station }
        .distinct()
        .sorted()
    // When a station is picked, an order stays only if one of its kitchen routes matches. Orders
    // with no payment or no routes drop out of both lists, and every other field of the state,
    // history included, is copied unchanged.
    val filtered = if (stationFilter == "All") ui else ui.copy(
        preparing = ui.preparing.filter { o -> o.payment?.kitchenRoutes?.any { it.station == stationFilter } == true },
        ready = ui.ready.filter { o -> o.payment?.kitchenRoutes?.any { it.station == stationFilter } == true },
    )
    // The generator is built once and held across recompositions, at volume 90 on the notification
    // stream, whose scale runs from 0 to 100.
    val tone = remember { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) }
    // Releases the generator's native resources when the screen leaves composition. Without this,
    // each visit to the screen would keep a tone generator alive.
    DisposableEffect(Unit) { onDispose { tone.release() } }
    // Keyed on Unit, so collection starts once and is not restarted on recomposition. Each alert
    // emission plays a 240 ms beep, and the value emitted is ignored.
    LaunchedEffect(Unit) {
        model.alerts.collect {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 240)
        }
    }
    // Publishes the wall clock every second so elapsed times and over-target warnings refresh
    // without new order data. The loop is cancelled when the screen leaves composition.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1000)
        }
    }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            // The connected flag chooses both the text and the colour, so the status chip shows
            // either connected in the secondary colour or connecting in the error colour.
            KitchenTopBar(
                isHost = ui.isHost,
                connectionText = if (ui.connected) "Connected to server" else "Connecting...",
                connectionColor = if (ui.connected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                onReconnect = onReconnect,
                onSync = onSync,
                onOpenConnect = onOpenConnect,
                onBack = onBack,
                onSales = onSales,
                onCollection = onCollection,
            )
            // The view switch; performance also has its own way back to the live board.
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(ui.screen == KitchenScreenMode.LIVE, model::showLive, { Text("Live") })
                FilterChip(ui.screen == KitchenScreenMode.HISTORY, model::showHistory, { Text("History") })
                FilterChip(ui.screen == KitchenScreenMode.PERFORMANCE, model::showPerformance, { Text("Performance") })
            }
            ui.message?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }

            // The chip row is hidden when no open order has a kitchen route and no station is
            // picked, so a picked filter can always be cleared.
            if (stations.isNotEmpty() || stationFilter != "All") {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                    FilterChip(stationFilter == "All", { stationFilter = "All" }, { Text("All stations") }, Modifier.padding(end = 6.dp))
                    stations.forEach { station ->
                        FilterChip(stationFilter == station, { stationFilter = station }, { Text(station) }, Modifier.padding(end = 6.dp))
                    }
                }
            }

            // Performance mode replaces the whole body below the top bar, and its back action
            // returns to live mode through the view model. The host counts as connected for it
            // even when ui.connected is false.
            when (ui.screen) {
                KitchenScreenMode.LIVE -> LiveSplit(filtered, now, model)
                KitchenScreenMode.HISTORY -> HistoryList(filtered.history, filtered.currencySymbol)
                KitchenScreenMode.PERFORMANCE ->
                    KitchenPerformanceScreen(
                        onBack = { model.showLive() },
                        onSync = onSync,
                        onReconnect = onReconnect,
                        peerConnected = ui.connected || ui.isHost,
                        serverName = ui.locationName,
                        model = hiltViewModel<KitchenPerformanceViewModel>(),
                    )
            }
        }
    }
}

/**
 * Picks the layout from the width available: below 700 dp one list is shown at a time behind two
 * tabs, and at 700 dp or more both lists sit side by side.
 */
@Composable
private fun LiveSplit(state: KitchenUiState, now: Long, model: KitchenViewModel) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compactKitchen = maxWidth < 700.dp
        if (compactKitchen) {
            // readyMode is remembered inside the compact branch, so it resets to Preparing
            // whenever the width crosses 700 dp and this branch leaves composition.
            var readyMode by remember { mutableStateOf(false) }
            Column(Modifier.fillMaxSize()) {
                FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(!readyMode, { readyMode = false }, { Text("Preparing (${state.preparing.size})") })
                    FilterChip(readyMode, { readyMode = true }, { Text("Ready (${state.ready.size})") })
                }
                // weight(1f) gives the grid the height left under the tab row, so the lazy grid is
                // measured with a bounded height.
                Box(Modifier.weight(1f)) {
                    if (readyMode) CollectionGrid(state.ready, model::markCollected)
                    else PreparingGrid(state.preparing, now, model::advance, model::cancel)
                }
            }
            // Ends the lambda early, so the two-column layout below is never composed alongside
            // the compact one.
            return@BoxWithConstraints
        }
        // Both columns take equal weight, with a 2 dp divider between them, so each gets half of
        // the width left after the divider.
        Row(Modifier.fillMaxSize()) {
            KitchenColumn("Preparing (${state.preparing.size})", Modifier.weight(1f).fillMaxHeight()) {
                PreparingGrid(state.preparing, now, onAdvance = model::advance, onCancel = model::cancel)
            }
            Box(Modifier.fillMaxHeight().width(2.dp).background(MaterialTheme.colorScheme.outlineVariant))
            KitchenColumn(
                "Ready for collection (${state.ready.size})",
                Modifier.weight(1f).fillMaxHeight(),
                background = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.25f),
            ) {
                CollectionGrid(state.ready, model::markCollected)
            }
        }
    }
}

/**
 * Stacks a title over content and paints an optional background behind both.
 */
@Composable
private fun KitchenColumn(
    title: String,
    modifier: Modifier = Modifier,
    background: Color = Color.Transparent,
    content: @Composable () -> Unit,
) {
    Column(modifier.background(background)) {
        Text(title, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleLarge)
        // weight(1f) lets the content fill all the height under the title, which the lazy grids
        // inside need in order to scroll.
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

/**
 * A host tablet shows only a fixed status chip. Other devices also get the live connection chip
 * plus sync and reconnect controls. The connect button and the optional back button appear in both
 * cases.
 */
@Composable
private fun KitchenTopBar(
    isHost: Boolean,
    connectionText: String,
    connectionColor: Color,
    onReconnect: () -> Unit,
    onSync: () -> Unit,
    onOpenConnect: () -> Unit,
    onBack: (() -> Unit)?,
    onSales: (() -> Unit)?,
    onCollection: (() -> Unit)?,
) {
    // FlowRow wraps the controls onto further lines instead of clipping them when the bar is
    // narrow.
    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (onBack != null) IconButton(onClick = onBack) { Icon(KitchenBackIcon(), "Back") }
        Column {
            Text(
                "STALLY / IN THE KITCHEN",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text("Keep it moving.", style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.width(16.dp))
        if (isHost) {
            StatusChip("On this tablet", MaterialTheme.colorScheme.secondary)
        } else {
            StatusChip(connectionText, connectionColor)
            IconButton(onClick = onSync) { Icon(KitchenSyncIcon(), "Sync") }
            OutlinedButton(onClick = onReconnect, shape = MaterialTheme.shapes.small) {
                KitchenReconnectLabel()
            }
            Spacer(Modifier.width(8.dp))
        }
        IconButton(onClick = onOpenConnect) { Icon(KitchenConnectIcon(), "Settings") }
        if (onSales != null) OutlinedButton(onClick = onSales, shape = MaterialTheme.shapes.small) { Text("Sales") }
        if (onCollection != null) OutlinedButton(onClick = onCollection, shape = MaterialTheme.shapes.small) { Text("Collection point") }
    }
}

/**
 * Shows an empty state and returns early when there is no history, so the list is only composed
 * when there is at least one order.
 */
@Composable
private fun HistoryList(list: List<Order>, currency: String) {
    if (list.isEmpty()) {
        EmptyState("No orders yet today")
        return
    }
    // A single formatter serves every row instead of one being built per row. It uses the device's
    // default locale and time zone.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows are keyed by order id, so ids must be unique: a duplicate key makes the lazy list
        // throw.
        items(list, key = { it.id }) { order -> HistoryRow(order, currency, timeFmt) }
    }
}

/**
 * One history line: order number, details, status chip and total, with fixed widths for the number
 * and the total so the columns line up across rows.
 */
@Composable
private fun HistoryRow(order: Order, currency: String, timeFmt: SimpleDateFormat) {
    Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "#${order.orderNumber}",
                Modifier.width(64.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            Column(Modifier.weight(1f)) {
                // An order is tagged as a browser order when its payment's device id starts with
                // "browser-".
                if (order.payment?.deviceId?.startsWith("browser-") == true) Text("Browser order", style = MaterialTheme.typography.labelLarge)
                // A note is shown only if it contains "[Review:", and then in the error colour.
                // Other notes are hidden in history.
                order.note?.takeIf { it.contains("[Review:") }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                Text(order.items.joinToString(", ") { "${it.quantity}× ${it.name}" }, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
                // createdAt is read as epoch milliseconds and shown as 24-hour time, e.g. an order
                // placed at 14:05 local time shows "14:05 • " then the payment method label.
                Text(
                    "${timeFmt.format(Date(order.createdAt))} • ${order.paymentMethod.label}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            StatusChip(order.status.label(), order.status.color())
            Spacer(Modifier.width(12.dp))
            Text(order.total.format(currency), Modifier.width(90.dp), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Cards get at least 240 dp each, and the grid fits as many columns as the width allows. For
 * example, a grid 600 dp wide, less 24 dp of padding, holds two columns.
 */
@Composable
internal fun PreparingGrid(
    list: List<Order>,
    now: Long,
    onAdvance: (Order) -> Unit,
    onCancel: (Order) -> Unit,
) {
    if (list.isEmpty()) {
        EmptyState("All caught up.")
        return
    }
    LazyVerticalGrid(
        GridCells.Adaptive(240.dp),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(list, key = { it.id }) { o -> PreparingCard(o, now, onAdvance, onCancel) }
    }
}

/**
 * One order card for the preparing list. Its elapsed time and target warning are computed from the
 * now value passed in, so the card updates each second.
 */
@Composable
internal fun PreparingCard(
    order: Order,
    now: Long,
    onAdvance: (Order) -> Unit,
    onCancel: (Order) -> Unit,
) {
    val accent = order.status.color()
    Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "#${order.orderNumber}",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.weight(1f))
                StatusChip(order.status.label(), accent)
            }
            // Shows the last six characters of the browser device id, or the whole id if it is
            // shorter.
            if (order.payment?.deviceId?.startsWith("browser-") == true) Text("Browser order · ${order.payment.deviceId.takeLast(6)}", style = MaterialTheme.typography.labelLarge)
            val routes = order.payment?.kitchenRoutes.orEmpty()
            // An order routed twice to the same station lists that station once, e.g. Grill, Bar,
            // Grill shows "Grill / Bar".
            if (routes.isNotEmpty()) Text(routes.map { it.station }.distinct().joinToString(" / "))
            // Longest target among the order's kitchen routes, 10 minutes when there are none.
            val target = (routes.maxOfOrNull { it.targetMinutes } ?: 10) * 60_000L
            // For example, with route targets of 8 and 12 minutes the target is 720,000 ms, so an
            // order 13 minutes old shows this warning. The comparison is strict, so an order
            // exactly at its target does not.
            if ((now - order.createdAt) > target) Text("Over preparation target", color = MaterialTheme.colorScheme.error)
            Text(formatElapsed(now - order.createdAt) + " elapsed", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            // Each item line is followed by its modifier names indented by three spaces, and the
            // modifier line appears only when the item has modifiers.
            order.items.forEach { item ->
                Text("${item.quantity}× ${item.name}", style = MaterialTheme.typography.bodyLarge)
                if (item.modifiers.isNotEmpty()) {
                    Text(
                        "   " + item.modifiers.joinToString(", ") { it.name },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Blank or whitespace-only notes are skipped, and unlike history any non-blank note is
            // shown.
            order.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label depends on the order's status, while the click hands the whole order
                // to onAdvance, which decides the next status.
                Button(
                    onClick = { onAdvance(order) },
                    Modifier.weight(1f).height(52.dp),
                    shape = MaterialTheme.shapes.small,
                ) { Text(advanceLabel(order.status), fontWeight = FontWeight.Bold) }
                OutlinedButton(
                    onClick = { onCancel(order) },
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { KitchenCancelLabel() }
            }
        }
    }
}

/**
 * Same empty-state and keyed-grid pattern as PreparingGrid, but with 220 dp minimum cells and
 * wider 16 dp padding and spacing.
 */
@Composable
internal fun CollectionGrid(list: List<Order>, onCollect: (Order) -> Unit) {
    if (list.isEmpty()) {
        EmptyState("Nothing ready yet")
        return
    }
    LazyVerticalGrid(
        GridCells.Adaptive(220.dp),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(list, key = { it.id }) { o -> CollectionCard(o, onCollect) }
    }
}

/**
 * A ready order with its handover button. The button hands the whole order to onCollect.
 */
@Composable
private fun CollectionCard(order: Order, onCollect: (Order) -> Unit) {
    Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), border = BorderStroke(2.dp, order.status.color())) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text("#${order.orderNumber}", color = MaterialTheme.colorScheme.onSurface, fontSize = 34.sp, fontWeight = FontWeight.Black)
            order.items.forEach { item -> Text("${item.quantity}× ${item.name}", style = MaterialTheme.typography.bodyLarge) }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { onCollect(order) },
                Modifier.fillMaxWidth().height(52.dp),
                shape = MaterialTheme.shapes.small,
            ) { Text(advanceLabel(order.status), fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Fills the space it is given and centres the Stalli composable above the message.
 */
@Composable
private fun EmptyState(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Stalli()
            Text(message, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Only NEW, PREPARING and READY have an action label, and any other status shows a dash on the
 * button.
 */
internal fun advanceLabel(status: OrderStatus): String = when (status) {
    OrderStatus.NEW -> "Start preparing"
    OrderStatus.PREPARING -> "Mark ready"
    OrderStatus.READY -> "Collected"
    else -> "—"
}

/**
 * Formats milliseconds as minutes and zero-padded seconds. For example, 125,400 ms gives 125 s and
 * "2:05", and 3,725 s gives "62:05" because minutes never roll into hours. A negative value, such
 * as a createdAt later than the device clock, clamps to "0:00".
 */
private fun formatElapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

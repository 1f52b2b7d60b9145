/*
 * Keeps the help guides as label-and-steps pairs, along with the screen's step and topic counters,
 * and passes both to HelpScreenBody, whose invoke draws the page inside a Surface. The three
 * guides have three, four and three steps.
 */
package com.talveto.pos.presentation.help

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

/** Offline guides; topic 1 shows the Connect pose and topic 2 the Care pose in [HelpScreenBody]. */
private val guides = listOf(
    "Sell" to listOf(
        "Open Menu on the sales screen to add categories, products and prices, or start from a starter menu.",
        "Tap products to build an order, choose the payment method, then send it. Each order gets a number.",
        "Call the number when the order is ready. Cash-up and reports total the day for you.",
    ),
    "Connect devices" to listOf(
        "Choose Sales on the till and Kitchen on the second tablet under How will you use this device.",
        "On the sales tablet open Settings, Devices and tap Connect kitchen to show the pairing QR.",
        "On the kitchen tablet tap Scan sales pairing and accept Android's Wi-Fi prompt.",
        "If the kitchen tablet is off, keep selling: orders are kept on the sales tablet.",
    ),
    "Keep data safe" to listOf(
        "Set an owner PIN under Owner access so staff can't change settings, refunds or reports.",
        "Export a backup from Settings, Backup before updating, and keep the file off this tablet.",
        "Restore from that file if a tablet is replaced. Check for app updates from Help.",
    ),
)

@Composable
fun HelpScreen(
    onBack: () -> Unit,
    onTour: () -> Unit,
    onPlans: () -> Unit,
    onSetupChecklist: () -> Unit,
    onAppUpdates: () -> Unit,
) {
    // Both counters start at 0, the first step of the first guide; remember keeps them across
    // recompositions of this function.
    val step = remember { mutableIntStateOf(0) }
    val topic = remember { mutableIntStateOf(0) }
    // A new HelpScreenBody is built on each recomposition and invoked at once. Arguments go by
    // position, so onAppUpdates fills onUpdates and onSetupChecklist fills onSetup.
    Surface { HelpScreenBody(onBack, guides, onAppUpdates, step, topic, onTour, onSetupChecklist, onPlans)() }
}

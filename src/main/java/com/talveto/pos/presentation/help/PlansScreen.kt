/*
 * Shows which plan the business is on and compares the Free and Pro tiers, reading plan state from
 * the sync state exposed by OwnerSyncViewModel. The screen derives the Pro heading from a single
 * permission check, shows an expiry date only when one is set, and offers a button that calls
 * model.now, whose outcome appears as the message at the bottom.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.presentation.components.StalliGuide
import com.talveto.pos.presentation.components.StalliPose
import com.talveto.pos.presentation.owner.OwnerSyncViewModel
import java.text.DateFormat
import java.util.Date

@Composable
fun PlansScreen(onBack: () -> Unit, model: OwnerSyncViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition of this screen.
    val state by model.sync.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        StalliGuide("Free to trade. More room to grow.", "One business plan across your linked devices.", StalliPose.Celebrate)
        // The heading depends only on whether the plan allows "analytics", so any plan granting
        // that permission is reported as Pro.
        Text(if (state.plan.allows("analytics")) "Your business has Pro access" else "Your business is on Stally Free", style = MaterialTheme.typography.titleLarge)
        Text("Stally Free", style = MaterialTheme.typography.headlineSmall)
        Text("Orders, products and modifiers · Offline selling · Two-device teamwork · Browser sync when connected · Printed and paperless receipts · Cash-up and 7-day summaries · Records, export and recovery")
        HorizontalDivider()
        Text("Stally Pro", style = MaterialTheme.typography.headlineSmall)
        Text("Recipe and packaging costing · Detailed trends and historical comparisons · Event performance and stock tools")
        Text("Marketing delivery and integrated QR payments need additional provider setup; they are not ready for general use.")
        Text("Subscriptions are not on sale yet. Pricing will be published before checkout becomes available. No payment will be taken. Messaging and payment processing may carry separate fees.")
        // validUntil goes to Date(long), so it is read as epoch milliseconds in the default
        // locale's date format; a value of 0 or below hides the line entirely.
        if (state.plan.validUntil > 0) Text("Pro access until ${DateFormat.getDateInstance().format(Date(state.plan.validUntil))}. Offline access has a limited grace period.")
        Text("When Pro ends, free selling continues. Your records stay saved. Existing costs remain available; new cost editing requires Pro.")
        // The click result is not handled here; any feedback comes back through state.message.
        Button(onClick = model::now) { Text("Protect the plan on this device") }
        // A null message renders nothing.
        state.message?.let { Text(it) }
    }
}

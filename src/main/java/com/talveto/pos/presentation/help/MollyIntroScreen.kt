/*
 * Shows a four-slide onboarding carousel whose slide index is restored from private shared
 * preferences on entry and saved again whenever it changes. The lists of titles, messages,
 * supporting lines and poses are all indexed by that one step value. Back and Next move the index.
 * Skip and the last slide's button both run a local finish routine, which marks the intro as seen,
 * drops the saved step and then calls onDone.
 */
package com.talveto.pos.presentation.help

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talveto.pos.presentation.components.Stalli
import com.talveto.pos.presentation.components.StalliPose
import androidx.compose.runtime.Composable
import kotlin.ranges.coerceIn

/**
 * Four-slide intro carousel with Molly. The current slide is kept in shared preferences
 * so it can be resumed; finishing or skipping marks the intro as seen.
 */
@Composable
fun MollyIntroScreen(
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The saved step is clamped to 0..3, so a stale value such as 7 becomes 3 and can never index
    // past the lists. remember reads the preferences only on first composition and keeps the value
    // across recompositions.
    var step by remember {
        mutableIntStateOf(prefs.getInt(KEY_STEP, 0).coerceIn(0, 3))
    }

    // Each of these four lists is indexed by step, so each needs exactly four entries to match the
    // 0..3 range and the "of 4" label.
    val titles = listOf(
        "Make it yours.",
        "Keep selling offline.",
        "Work together.",
        "Know your business.",
    )
    val messages = listOf(
        "Hi, I’m Molly! Welcome to the Stally app. Let’s add your business, products and prices, and get you started.",
        "Take orders and record sales—even when the internet drops.",
        "Use one device, or connect a second for your kitchen or collection station.",
        "Check your sales and cash up. Unlock deeper insights when you’re ready to grow.",
    )
    val supporting = listOf(
        "Your name and logo. Your own kind of stall.",
        "Cash and local preparation work offline. Online payments and remote sync need a connection.",
        "Pair Android tablets on a local hotspot. Sign in to the same business on your other devices.",
        "Cash-up and 7-day summaries are Free. Costing and deeper insights are Pro.",
    )
    val poses = listOf(
        StalliPose.Welcome,
        StalliPose.Menu,
        StalliPose.Connect,
        StalliPose.Celebrate,
    )

    // Sets seen to true and removes the saved step in one apply, so if the intro is shown again it
    // starts at slide 0. onDone is called after the write is queued.
    fun finish() {
        prefs.edit()
            .putBoolean(KEY_SEEN, true)
            .remove(KEY_STEP)
            .apply()
        onDone()
    }

    // Runs on first composition as well as on every change, so the restored value is written back
    // right away. apply saves in the background.
    LaunchedEffect(step) {
        prefs.edit().putInt(KEY_STEP, step).apply()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps content at 650dp while the outer column centres it, so text does not stretch across
        // wide screens.
        Column(
            modifier = Modifier
                .widthIn(max = 650.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        TextButton(
            onClick = ::finish,
        ) {
            Text("Skip")
        }

        // Gives Stalli a new identity for each step, so any state it remembers is dropped rather
        // than carried over between poses.
        key(step) {
            Stalli(
                modifier = Modifier.size(210.dp),
                pose = poses[step],
            )
        }
        // Label and progress count from one: step 0 shows "1 of 4" and 0.25 progress, and step 3
        // shows "4 of 4" and 1.0.
        Text("${step + 1} of 4", style = MaterialTheme.typography.labelLarge)
        LinearProgressIndicator(
            progress = { (step + 1) / 4f },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(titles[step], style = MaterialTheme.typography.headlineLarge)
        Text(messages[step], style = MaterialTheme.typography.titleLarge)
        Text(supporting[step], style = MaterialTheme.typography.bodyMedium)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Disabled on the first slide, which keeps step from going below 0.
        OutlinedButton(
            onClick = { step -= 1 },
            enabled = step > 0,
        ) { Text("Back") }
        // On the last slide this finishes instead of advancing, so step never goes above 3.
        Button(onClick = { if (step == 3) finish() else step += 1 }) {
            Text(if (step == 3) "Let’s get started" else "Next")
        }
        }
        }
    }
}

/**
 * Any code that checks whether the intro was seen must use this same file name and the seen key.
 */
private const val PREFS = "molly-onboarding"
private const val KEY_SEEN = "seen"
private const val KEY_STEP = "step"

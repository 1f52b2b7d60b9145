/*
 * Draws a scrollable help screen where the user picks a guide topic from chips and pages through
 * that guide's steps one at a time. The caller owns two shared integer states: topic indexes into
 * guides, and step indexes into that guide's step list. Chip clicks set topic and reset step to 0,
 * while Back and Next move step. The mascot pose, progress bar and step pane all read these same
 * two indices. guides and each step list must therefore be non-empty, with topic and step kept in
 * range.
 */
package com.talveto.pos.presentation.help

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.presentation.components.Stalli
import com.talveto.pos.presentation.components.StalliPose

/**
 * Each guides entry pairs a chip label (first) with the ordered step texts (second); the onX
 * callbacks are only invoked here, never inspected.
 */
internal class HelpScreenBody(
    private val onBack: () -> Unit,
    private val guides: List<Pair<String, List<String>>>,
    private val onUpdates: () -> Unit,
    private val step: MutableIntState,
    private val topic: MutableIntState,
    private val onTour: () -> Unit,
    private val onSetup: () -> Unit,
    private val onPlans: () -> Unit,
) {
    /**
     * As an operator, invoke lets a caller render an instance as HelpScreenBody(...)(); the opt-in
     * covers FlowRow.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = onBack) {
                Text("Back")
            }
            Stalli(
                pose =
                    when {
                        // The last-step check comes first, so it overrides the topic choice: topic
                        // 1 on its final step shows Celebrate, not Connect, and a one-step guide
                        // always shows Celebrate.
                        step.value == guides[topic.value].second.lastIndex ->
                            StalliPose.Celebrate

                        topic.value == 1 -> StalliPose.Connect
                        topic.value == 2 -> StalliPose.Care
                        else -> StalliPose.Menu
                    },
            )
            FlowRow {
                TextButton(onClick = onTour) {
                    Text("Tour")
                }
                TextButton(onClick = onSetup) {
                    Text("My setup checklist")
                }
                TextButton(onClick = onPlans) {
                    Text("Plans")
                }
            }
            Text("Ask Molly", style = MaterialTheme.typography.headlineMedium)
            OutlinedButton(onClick = onUpdates) {
                Text("See update notes")
            }
            Text("A few simple steps. Available even when you\u2019re offline.")

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Resetting step to 0 on every chip click keeps step inside the newly chosen
                // guide, which may have fewer steps than the old one.
                guides.forEachIndexed { i, g ->
                    FilterChip(
                        selected = i == topic.value,
                        onClick = { topic.value = i; step.value = 0 },
                        label = { Text(g.first) },
                    )
                }
            }
            // Fraction of the current topic's steps reached so far
            val progress =
                remember(step, topic) {
                    { (step.value + 1) / guides[topic.value].second.size.toFloat() }
                }
            // The bar receives a lambda, so the fraction is recomputed on each read. For example,
            // step 1 of a 4-step guide gives 2 / 4 = 0.5, and the last step gives exactly 1.0.
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            // Keyed on the topic and step, so a pane that leaves reads the topic it was made for.
            AnimatedContent(topic.value to step.value, label = "Stalli guide step") { (shown, current) ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "Step ${current + 1} of ${guides[shown].second.size}",
                            modifier = Modifier.padding(18.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    Text(
                        guides[shown].second[current],
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Disabled on the first step; the coerce also stops step from going below
                        // 0.
                        OutlinedButton(
                            onClick = { step.value = (current - 1).coerceAtLeast(0) },
                            enabled = current > 0,
                        ) {
                            Text("Back")
                        }
                        // On the final step, Next is replaced by Done, which leaves through
                        // onBack. Because of this, step never passes lastIndex.
                        if (current == guides[shown].second.lastIndex) {
                            TextButton(onClick = onBack) { Text("Done") }
                        } else {
                            // This builds on the pane's own current value rather than re-reading
                            // step.value.
                            Button(onClick = { step.value = current + 1 }) {
                                Text("Next")
                            }
                        }
                    }
                }
            }
        }
    }
}

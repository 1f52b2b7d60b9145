/*
 * Shows one step of a help guide in a card, with Back and Next/Done buttons that change the shared
 * step index. Two MutableIntState values select what is shown: topicState picks an entry of
 * guides, and stepState picks a step in that entry's second list. Both are read while composing
 * and again inside the click lambdas, so the caller owns them and sees every change.
 */
package com.talveto.pos.presentation.help

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Calling an instance draws the card for a step. Each guides entry's second list holds that
 * topic's step texts.
 */
private class HelpScreenStepContent(
    private val guides: List<Pair<String, List<String>>>,
    private val stepState: MutableIntState,
    private val topicState: MutableIntState,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        currentStep: Int,
    ) {
        Card {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The counter is 1-based and comes from stepState. For example, stepState 0 in a
                // topic of four steps shows "Step 1 of 4".
                Text(
                    text = "Step ${stepState.intValue + 1} of ${guides[topicState.intValue].second.size}",
                    style = MaterialTheme.typography.labelLarge,
                )
                // The step text is indexed by currentStep rather than stepState, so the caller
                // passes the step to display.
                Text(
                    text = guides[topicState.intValue].second[currentStep],
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lambda reads intValue when it is clicked, not when it is created, so one
                    // remembered lambda stays correct while the step changes.
                    val onPreviousClick = remember(stepState) {
                        {
                            stepState.intValue = stepState.intValue - 1
                        }
                    }
                    OutlinedButton(
                        onClick = onPreviousClick,
                        enabled = stepState.intValue > 0,
                        shape = MaterialTheme.shapes.small,
                    ) {
                        Text("Back")
                    }
                    // Advances to the next step, or leaves the guide after the last one.
                    val onNextClick = remember(stepState, topicState, onBack) {
                        {
                            // With four steps, lastIndex is 3: step 2 moves to 3, and step 3 calls
                            // onBack.
                            if (stepState.intValue < guides[topicState.intValue].second.lastIndex) {
                                stepState.intValue = stepState.intValue + 1
                            } else {
                                onBack()
                            }
                        }
                    }
                    Button(
                        onClick = onNextClick,
                        shape = MaterialTheme.shapes.small,
                    ) {
                        HelpScreenButtonContent(
                            guides = guides,
                            stepState = stepState,
                            topicState = topicState,
                        )
                    }
                }
            }
        }
    }
}

/** "Done" on a topic's last step, where the button leaves the guide; "Next" before it. */
@Composable
private fun HelpScreenButtonContent(
    guides: List<Pair<String, List<String>>>,
    stepState: MutableIntState,
    topicState: MutableIntState,
) {
    // This is the same test as the Next click, so the label always matches what the click will do.
    Text(if (stepState.intValue < guides[topicState.intValue].second.lastIndex) "Next" else "Done")
}

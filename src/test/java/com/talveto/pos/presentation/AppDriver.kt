package com.talveto.pos.presentation

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talveto.pos.presentation.setup.SetupViewModel

/** Drives the app as a user would: find by text, scroll to it, tap. */
open class AppDriver(val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    fun shown(text: String, part: Boolean = false) = rule.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String, part: Boolean = false) = try {
        rule.waitUntil(20_000) { shown(text, part) }
    } catch (e: Throwable) {
        println("The screen while waiting for $text:\n" + rule.onAllNodes(isRoot()).printToString(40))
        throw e
    }
    fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
    fun node(text: String, part: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, part)
        return rule.onAllNodesWithText(text, substring = part)[0].also { runCatching { it.performScrollTo() } }
    }
    fun click(text: String, part: Boolean = false) { node(text, part).performClick(); rule.waitForIdle() }
    /** Flips the switch beside [label]. */
    fun toggle(label: String) {
        waitFor(label)
        rule.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** The setup view model ScoopApp holds for the whole activity. */
    val setup get() = ViewModelProvider(rule.activity)[SetupViewModel::class.java]

    /** From the start screen: offline, this device for sales, then the till from the checklist. */
    fun toTill() {
        click("Continue offline")
        click("Sales")
        click("Open the sale screen")
        waitFor("More")
    }

    /** Opens one entry of the till's More menu. */
    fun fromTill(entry: String) { click("More"); click(entry) }
}

/*
 * Drives the recipe-costing screen through AppDriver on a wide tablet layout, once on the free
 * plan and otherwise signed into the paid plan with the shop currency set to "$". The rules run in
 * order: MenuSeed first so the seeded menu is in place, then PaidPlan, then the activity, which
 * launches last and so starts with both. Each test reaches the screen through toCosting, opens one
 * product's card with edit, types values with fill and then waits for the messages and totals the
 * screen shows.
 */
package com.talveto.pos.presentation.costing

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.payments.MenuSeed
import com.talveto.pos.presentation.payments.PaidPlan
import com.talveto.pos.presentation.payments.setCurrency
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Recipe costing, from the menu's "Recipe costs". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CostingJobsTest {
    @get:Rule(order = 0) val seed = MenuSeed()
    @get:Rule(order = 1) val plan = PaidPlan()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun toCosting(paid: Boolean) {
        app.toTill()
        // Only the paid path signs in and switches currency, so on the free plan amounts stay in
        // R, as the first test expects.
        if (paid) { plan.signIn(rule.activity); app.setCurrency("$") }
        app.fromTill("Menu & recipes")
        app.click("Recipe costs")
        app.waitFor("Recipe costs")
    }

    /** Taps the edit button on [product]'s card. */
    private fun edit(product: String, label: String = "Edit recipe / option costs") {
        // Matching the label together with a sibling that shows the product name picks the button
        // on that product's card, not the same button on another card.
        val button = hasText(label) and hasAnySibling(hasText(product))
        // Scrolling the list to the node first brings a card below the fold into view, so the
        // click can reach it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(button)
        rule.onNode(button).performClick()
        rule.waitForIdle()
    }

    /**
     * Replaces whatever each labelled field already holds, rather than appending to it, in
     * argument order.
     */
    private fun fill(vararg fields: Pair<String, String>) = fields.forEach { (label, text) -> app.node(label).performTextReplacement(text) }

    @Test
    fun theFreePlanListsRecipeCostsAndEditingLeadsToPlans() {
        toCosting(paid = false)
        app.waitFor("Base serving estimate: R5.00")
        edit("Cola", "Pro · Edit costs")
        app.waitFor("Your business is on Stally Free")
    }

    @Test
    fun aRecipeWithItsYieldAndAnOptionCostIsSavedInTheShopsCurrencyAndAnotherIsCleared() {
        toCosting(paid = true)
        app.waitFor("Base serving estimate: $5.00")
        edit("Sundae")
        fill("Ingredient" to "Cup")
        app.click("each")
        fill("Pack size (each)" to "50", "Pack price" to "100", "Portion quantity (each)" to "1", "Usable yield (%)" to "50")
        app.click("Add")
        // A pack of 50 for 100 gives 2.00 each, and a portion of 1 at 50% usable yield needs two
        // of them, so the line costs $4.00.
        app.waitFor("Cup: 1each · $4.00")
        fill("Topping / Cream cost" to "2.50")
        app.click("Save")
        app.waitFor("Recipe saved. Previous sale costs are unchanged.")
        // The saved recipe's total replaces the earlier $5.00 estimate, and the 2.50 option cost
        // is not added to the base serving.
        app.waitFor("Base serving estimate: $4.00")
        edit("Cone")
        app.click("Clear")
        // Waits on the label next to Cone, because other cards may show the same text.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Recipe not costed") and hasAnySibling(hasText("Cone"))).fetchSemanticsNodes().isNotEmpty() }
        edit("Sundae")
        app.waitFor("Base cost $4.00")
        app.waitFor("2.50")
    }

    @Test
    fun invalidQuantitiesPricesAndOptionCostsAreRefusedWithTheirMessages() {
        toCosting(paid = true)
        // Each Add below is refused with one message at a time: first the missing pack price, then
        // a zero pack size, then a size with four decimals, then a yield of 101%, before 330 g at
        // 100% is accepted.
        edit("Cola")
        fill("Ingredient" to "Can", "Portion quantity (g)" to "1")
        app.click("Add")
        app.waitFor("Enter the pack price.")
        fill("Pack price" to "12", "Pack size (g)" to "0")
        app.click("Add")
        app.waitFor("Quantities must be above zero.")
        fill("Pack size (g)" to "0.0001")
        app.click("Add")
        app.waitFor("Quantities need up to three decimal places.")
        fill("Pack size (g)" to "330", "Usable yield (%)" to "101")
        app.click("Add")
        app.waitFor("Enter a positive usable yield and non-negative cost.")
        fill("Usable yield (%)" to "100")
        app.click("Add")
        // Typing an ingredient without pressing Add leaves an unfinished component, which Save
        // refuses.
        fill("Ingredient" to "Lid")
        app.click("Save")
        app.waitFor("Add the unfinished component before saving.")
        app.click("Cancel")
        edit("Sundae")
        fill("Topping / Cream cost" to "abc", "Ingredient" to "Cup", "Pack size (g)" to "1", "Pack price" to "1", "Portion quantity (g)" to "1")
        app.click("Add")
        app.waitFor("Cup: 1g · $1.00")
        // The component itself is valid, so Save is disabled because of the non-numeric option
        // cost.
        app.node("Save").assertIsNotEnabled()
    }
}

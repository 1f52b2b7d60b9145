/*
 * Walks the starter-menu wizard from the first-run path. The seed holds only the starter_sundaes
 * category and no products, so the Sundaes pack counts as already added. toReview takes a pack
 * from selection to the review step: it types each item's price into its "(R)" field and passes
 * the options step unchanged. The test first sees the Sundaes pack refused at Add, then goes back
 * and adds the Scoops pack.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.payments.MenuSeed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The starter menu wizard, from the first-run checklist: the sundae pack is already there, its items removed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MenuWizardJobsTest {
    /**
     * This category id marks the Sundaes pack as added even though it has no items.
     */
    @get:Rule(order = 0) val seed = MenuSeed(MenuData(listOf(Category("starter_sundaes", "Sundaes", "🍦"))))
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    /** Steps from the choice of pack through prices and options to the review. */
    private fun toReview(pack: String, vararg prices: Pair<String, String>) {
        // The pack's card, in the wizard above the menu's category tab of the same name.
        rule.onAllNodes(hasText(pack, substring = true) and hasClickAction()).onLast().performClick()
        app.click("Let’s set prices →")
        // Each price is typed into the field labelled with the item name and the currency.
        prices.forEach { (item, price) -> app.node("$item (R)").performTextInput(price) }
        app.click("Continue →")
        app.waitFor("4 / 5 · Options & extras")
        app.click("Continue →")
        app.waitFor("5 / 5 · Review your products")
    }

    @Test
    fun aStarterPackIsPricedAndAddedAndThePackAlreadyAddedIsRefused() {
        app.click("Continue offline")
        app.click("Sales")
        app.click("Build my starter menu")
        app.waitFor("1 / 5 · Your business category")
        app.click("Ice cream and desserts")
        app.click("Choose stall type →")
        toReview("🍦 Sundaes", "Classic sundae" to "30", "Brownie sundae" to "35")
        app.click("Add 2 items")
        app.waitFor("This starter menu has already been added.", part = true)
        // Three Backs go from review back past options and prices to the pack choice.
        repeat(3) { app.click("Back") }
        toReview("🍨 Scoops", "One scoop" to "10", "Two scoops" to "18", "Three scoops" to "25")
        // The review shows the typed 18 as R18.00 and the Flavour option limit of one to three.
        app.waitFor("Two scoops · R18.00")
        app.waitFor("Flavour: choose 1–3")
        app.click("Add 3 items")
        // Existing categories and items stay as they were.
        app.waitFor("Starter items added. Your existing menu is unchanged.")
        app.waitFor("Three scoops")
    }
}

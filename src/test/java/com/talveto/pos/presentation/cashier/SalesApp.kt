package com.talveto.pos.presentation.cashier

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.ModifierOption
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import java.io.File

/** A small menu: a plain drink, and a sundae whose topping group takes one or two options. */
internal val testMenu = MenuData(
    categories = listOf(Category("drinks", "Drinks", "🥤"), Category("ice", "Ice cream", "🍦")),
    products = listOf(
        Product("cola", "Cola", "drinks", Money(200), "🥤", station = "Bar", targetMinutes = 5),
        Product(
            "sundae", "Sundae", "ice", Money(300), "🍨", station = "Dessert",
            modifierGroups = listOf(
                ModifierGroup(
                    "top", "Topping", 1, 2,
                    listOf(ModifierOption("nuts", "Nuts", Money(50)), ModifierOption("sauce", "Sauce", Money(25)), ModifierOption("sprinkles", "Sprinkles")),
                ),
            ),
        ),
    ),
)

/** What a sales tablet last sent a kitchen tablet as its sales menu. */
internal val testStandbyMenu = MenuData(listOf(Category("host", "Host menu", "")), listOf(Product("shake", "Shake", "host", Money(450), "")))

/**
 * Drives MainActivity from its start screen, as a user would. Made with the test, before the rule
 * starts the activity, it writes the menus as the menu screen and a sales tablet would have saved
 * them, so the app reads them on its first start.
 */
internal class SalesApp(rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) : AppDriver(rule) {
    val scenario: ActivityScenario<MainActivity> get() = rule.activityRule.scenario

    init {
        val files = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
        File(files, "menu.json").writeText(appJson.encodeToString(MenuData.serializer(), testMenu))
        File(files, "standby-menu.json").writeText(appJson.encodeToString(MenuData.serializer(), testStandbyMenu))
    }

    /** The first start passes the account welcome by going on offline. */
    fun launch() {
        rule.waitUntil(10_000) { listOf("Continue offline", "How will you use this device?").any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        if (rule.onAllNodesWithText("Continue offline").fetchSemanticsNodes().isNotEmpty()) click("Continue offline")
    }

    /** First run as a sales device: the setup checklist opens over the sale screen. */
    fun openCashier() {
        launch()
        click("Sales")
        click("Open the sale screen")
        waitFor("Current order")
    }

    /** Checkout, then the payment dialog's cash field and confirm. */
    fun payCash(received: String) {
        click("Checkout")
        if (received.isNotEmpty()) {
            waitFor("Cash received")
            rule.onNodeWithText("Cash received").performTextInput(received)
        }
        click("Payment received")
    }
}

package com.talveto.pos.presentation.cashier

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.ModifierOption
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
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

/** Drives MainActivity from its start screen, as a user would. */
internal class SalesApp(private val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    private val files = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir

    /** The menu as the menu screen saves it, written before the app first reads it. */
    fun seed(menu: MenuData = testMenu, standby: MenuData? = null) {
        File(files, "menu.json").writeText(appJson.encodeToString(MenuData.serializer(), menu))
        standby?.let { File(files, "standby-menu.json").writeText(appJson.encodeToString(MenuData.serializer(), it)) }
    }

    /** Starts the app; the first start passes the account welcome by going on offline. */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { listOf("Continue offline", "How will you use this device?").any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        if (rule.onAllNodesWithText("Continue offline").fetchSemanticsNodes().isNotEmpty()) click("Continue offline")
    }

    fun waitFor(text: String, substring: Boolean = false) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG waiting for $text:\n" + rule.onAllNodes(isRoot()).printToString(40))
        Thread.getAllStackTraces().forEach { (t, st) -> if (st.any { "talveto" in it.className }) println("THREAD ${t.name}\n" + st.take(40).joinToString("\n")) }
        throw e
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = rule.onNodeWithText(text, substring)
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** For a text shown twice, such as a station chip and the same station on a card. */
    fun clickFirst(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text)[0].performClick()
        rule.waitForIdle()
    }

    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** First run as a sales device: the setup checklist opens over the sale screen. */
    fun openCashier(menu: MenuData = testMenu) {
        seed(menu)
        launch()
        click("Sales")
        click("Open the sale screen")
        waitFor("Current order")
    }

    /** Adds one plain item: its category tab, then its card. */
    fun add(tab: String, product: String) {
        click(tab, substring = true)
        click(product)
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

/*
 * Walks each route of the app's navigation from the start screen using only the app's own buttons,
 * on a wide Robolectric screen. Most tests reach the till through AppDriver.toTill; the account
 * test starts from the welcome screen and the local mode test from the kitchen role. Each screen
 * is checked with on, which waits for a text the screen owns and, where an earlier screen could
 * still match, also checks that one of its texts is gone. Two back presses after a nested screen
 * return to the till before the next More entry is opened. The account test answers the
 * OwnerServiceStub's plan request with Pro, so the trading route shows its paid form instead of
 * the plans.
 */
package com.talveto.pos.presentation

import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.stubs.OwnerServiceStub
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Every route of ScoopApp's NavHost, reached from the start screen by the app's own buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class RoutesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The driver wraps the same rule, so its waits and clicks act on the activity this rule starts
     * for each test.
     */
    private val app = AppDriver(rule)

    /** The screen of [route] shows [own] (and not [not]); on failure, names the route and what is shown instead. */
    private fun on(route: String, own: String, not: String? = null) {
        // The own text matches as a substring, while not must match a whole text; waiting for idle
        // before the not check lets the previous screen finish leaving before its text is looked
        // for.
        runCatching { app.waitFor(own, part = true); rule.waitForIdle(); if (not != null) assertFalse(app.shown(not)) }.onFailure {
            // On failure every text in the semantics tree is gathered, flattened because each node
            // holds a list; a costing failure reads, for example: route costing: "Recipe costs"
            // not shown or "Menu Manager" still shown; shown: [...].
            val shown = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            // The original failure is kept as the cause of the new error.
            throw AssertionError("route $route: \"$own\" not shown${not?.let { " or \"$it\" still shown" } ?: ""}; shown: $shown", it)
        }
    }

    /**
     * Every branch test starts here, and the heading proves toTill landed on the cashier route.
     */
    private fun till() { app.toTill(); on("cashier", "STALLY / AT THE COUNTER") }

    @Test
    fun theTillsMoreMenu() {
        till()
        // Cash-up opens beneath payments, so the two back presses that follow return to the till.
        app.fromTill("Payments / cash-up"); on("payments", "Payments & refunds")
        app.click("Cash-up and drawer"); on("cashup", "Open cash shift")
        app.back(); app.back()
        app.fromTill("Reports"); on("reports", "Sales Report")
        // With no account the plan is free, so the Trading hub shows the plans in its place; the
        // Pro form is checked in theFirstRunWithAnAccount.
        app.click("Trading hub"); on("trading (free plan: the plans in its place)", "Your business is on Stally Free")
        app.back(); app.back()
        app.fromTill("Menu & recipes"); on("menu", "Menu Manager")
        // The button just tapped is also labelled Recipe costs, so without the not check the menu
        // screen itself would pass as the costing route.
        app.click("Recipe costs"); on("costing", "Recipe costs", not = "Menu Manager")
        app.back(); app.back()
        app.fromTill("Owner access"); on("access", "Protection is not enabled yet")
    }

    @Test
    fun theHelpBranch() {
        till()
        app.fromTill("Help from Stalli"); on("help", "A few simple steps.")
        // Tour, Plans and update notes each open over help and Back returns to it; the checklist
        // stays open, and the starter menu is reached from it.
        app.click("Tour"); on("tour", "Make it yours."); app.back()
        app.click("Plans"); on("plans", "Free to trade. More room to grow."); app.back()
        app.click("See update notes"); on("app-updates", "Check for updates"); app.back()
        app.click("My setup checklist"); on("setup-checklist", "Your first sale starts here.")
        app.click("Build my starter menu"); on("menu-start", "YOUR MENU, MADE EASY")
    }

    @Test
    fun theSettingsAndDevicesBranch() {
        till()
        app.fromTill("Devices / settings"); on("settings", "Bring the team together.")
        app.click("Owner sync"); on("ownersync", "Business account & sync")
        // The not check makes sure the owner sync heading is gone, so the account route is really
        // the one on top.
        app.click("Sign in / create account"); on("account", "Link this tablet to your business account", not = "Business account & sync")
        app.back(); app.back()
        app.click("Updates"); on("app-updates", "Check for updates"); app.back()
        // A business name is typed before Continue, and the kitchen choice then leads on to the
        // connect route.
        app.click("Advanced"); app.click("Re-run device setup"); on("role", "Your business. Your spotlight.")
        app.node("Business name").performTextInput("Routes Cafe")
        app.click("Continue"); app.click("Join as Kitchen Display"); on("connect", "Use this tablet only")
    }

    @Test
    fun theKitchenAndCollectionBranch() {
        till()
        app.click("Kitchen"); on("kitchen", "Keep it moving.")
        app.click("Collection point"); on("collection", "Collect an order"); app.back()
        // The settings control is found by its content description, since it carries no text to
        // match.
        rule.onNodeWithContentDescription("Settings").performClick(); on("settings", "Bring the team together."); app.back()
        // Because this tablet sells, Sales returns straight to the cashier route.
        app.click("Sales"); on("cashier (this tablet sells: Sales goes back to it)", "STALLY / AT THE COUNTER")
    }

    /** First run with an owner account made on the stand-in owner service, whose plan answer is Pro here. */
    @Test
    fun theFirstRunWithAnAccount() {
        // The stub is stopped in finally, so a failed step still stops it.
        val stub = OwnerServiceStub().start()
        try {
            // Every HttpsURLConnection that uses the default socket factory from here on takes the
            // stub's trusting context, so the app's HTTPS calls to stub.origin connect.
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
            // Clears every network from the Robolectric shadow of the running app's
            // ConnectivityManager.
            shadowOf(rule.activity.application.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
            // Each plan request answers Pro for the asking account, with analytics and costing.
            // checkedAt is now, and validUntil and offlineUntil fall 86,400,000 ms, one day,
            // later.
            stub.planFor = { account ->
                val now = System.currentTimeMillis()
                buildJsonObject {
                    put("ownerId", account.ownerId); put("tier", "pro"); put("source", "test")
                    put("checkedAt", now); put("validUntil", now + 86_400_000); put("offlineUntil", now + 86_400_000)
                    put("revision", 1); put("features", JsonArray(listOf("analytics", "costing").map(::JsonPrimitive)))
                }
            }
            on("welcome", "Welcome to Stally.")
            // The address field is cleared first, so stub.origin is not appended to text the field
            // already holds.
            app.node("Account service address").performTextClearance()
            app.node("Account service address").performTextInput(stub.origin)
            app.click("Create a business account")
            app.node("Business name").performTextInput("Routes Cafe")
            app.node("Username").performTextInput("routes")
            app.node("Password").performTextInput("secret123")
            app.node("Confirm password").performTextInput("secret123")
            // Creating the account leads through the intro, the device choice and the checklist to
            // the till, and each route is checked on the way.
            app.click("Create account"); on("intro", "Make it yours.")
            app.click("Skip"); on("device-use", "How will you use this device?")
            app.click("Sales"); on("setup-checklist", "Your first sale starts here.")
            app.click("Open the sale screen"); on("cashier", "STALLY / AT THE COUNTER")
            // With the Pro answer the Trading hub shows its insights rather than the plans shown
            // on the free plan.
            app.fromTill("Reports"); app.click("Trading hub"); on("trading", "Trading insights")
        } finally {
            stub.stop()
        }
    }

    /** ScoopApp's handleBack: a kitchen device outside local mode is asked before it switches to sales. */
    @Test
    fun backAndTheSwitchToLocalModeDialog() {
        // This test starts as a kitchen device, so it does not use toTill.
        app.click("Continue offline"); app.click("Kitchen"); on("connect", "Use this tablet only")
        // Choosing this tablet only from connect raises the switch question; Stay here must then
        // leave connect in place with the dialog gone.
        app.click("Use this tablet only"); on("connect, asking", "Switch to local mode?")
        app.click("Stay here"); on("connect", "Use this tablet only", not = "Switch to local mode?")
        app.click("Skip for now"); on("kitchen", "Keep it moving.")
        // From the kitchen board, Sales asks the question again; Use local mode answers it and
        // opens the till.
        app.click("Sales"); app.click("Use local mode"); on("cashier", "STALLY / AT THE COUNTER", not = "Switch to local mode?")
        app.click("Kitchen"); on("kitchen", "Keep it moving.")
        // Once the device is in local mode, the same Sales tap goes straight to the till without
        // the question.
        app.click("Sales"); on("cashier (local mode: no question)", "STALLY / AT THE COUNTER", not = "Switch to local mode?")
        app.fromTill("Help from Stalli"); on("help", "A few simple steps.")
        // System Back from help pops to the till.
        app.back(); on("cashier (system Back pops)", "STALLY / AT THE COUNTER")
    }
}

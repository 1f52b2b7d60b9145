/*
 * Runs the kitchen board on the same tablet that sells, through SalesApp. Each test sells orders
 * on the till, opens Kitchen and follows them through station filters, status buttons,
 * narrow-layout tabs, the preparation timer, history and performance, and the kitchen-tablet
 * controls. The olderOrder rule runs before the activity rule. Only for the test whose method name
 * contains its phrase, it writes order #7 straight into the database before the activity starts.
 * gone polls until no node shows a text, and is used to check that an order has left the board.
 */
package com.talveto.pos.presentation.kitchen

import android.media.ToneGenerator
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.talveto.pos.data.local.entity.OrderEntity
import com.talveto.pos.di.DatabaseModule
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.cashier.SalesApp
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator

/** The kitchen board jobs, from the app's start: orders are sold on this tablet's till. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class KitchenJobsTest {
    /** For the test that names it: order #7, saved before kitchen routes were recorded, so it has no payment. */
    @get:Rule(order = 0) val olderOrder = TestRule { base, description ->
        if ("before kitchen routes" !in description.methodName) base else object : Statement() {
            override fun evaluate() {
                val now = System.currentTimeMillis()
                DatabaseModule.provideDatabase(ApplicationProvider.getApplicationContext()).apply {
                    // The DAO insert suspends, so it runs inside runBlocking; the database handle
                    // is closed before base.evaluate, so the activity starts with the row already
                    // stored.
                    runBlocking { orderDao().insertOrder(OrderEntity("older", 7, now, now, "NEW", "CASH", 0, null, 1)) }
                }.close()
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = SalesApp(rule)

    /**
     * Waits up to 10 seconds for the text to be absent; fetching all matches returns an empty list
     * instead of failing when nothing matches.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Order #1 a cola for the bar, order #2 a sundae for dessert, then the kitchen board. */
    private fun twoOrdersOnTheBoard() {
        app.openCashier()
        app.click("Cola")
        app.payCash("")
        app.click("Close")
        app.click("Ice cream", part = true)
        app.click("Sundae")
        app.click("Nuts", part = true)
        app.click("Add to order")
        app.payCash("")
        app.click("Close")
        app.click("Kitchen")
        // Each payment makes its own order, so both orders are preparing.
        app.waitFor("Preparing (2)")
    }

    @Test
    fun `orders are started, made ready, handed over and cancelled, filtered by station`() {
        twoOrdersOnTheBoard()
        // Filtering to Bar hides the dessert sundae, leaving only #1's buttons for the clicks
        // below.
        app.click("Bar")
        gone("#2")
        app.click("Start preparing")
        app.click("Mark ready")
        app.waitFor("Ready for collection (1)")
        app.click("Collected")
        app.waitFor("Nothing ready yet")
        // Back on all stations, #2 is still preparing, and cancelling it empties the board.
        app.click("All stations")
        app.waitFor("#2")
        app.click("Cancel")
        app.waitFor("All caught up.")
    }

    @Test
    fun `a station stays clearable when only an order from before kitchen routes is left`() {
        app.openCashier()
        app.click("Cola")
        app.payCash("")
        app.click("Close")
        app.click("Kitchen")
        // The count is two: the cola just sold and order #7 from the rule.
        app.waitFor("Preparing (2)")
        app.click("Bar")
        // Order #7 is hidden on Bar, so the cola alone is started, readied and collected there;
        // All stations then shows #7 still waiting.
        gone("#7")
        app.click("Start preparing")
        app.click("Mark ready")
        app.click("Collected")
        app.click("All stations")
        app.waitFor("#7")
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    fun `a narrow board shows preparing and ready behind two tabs`() {
        twoOrdersOnTheBoard()
        // Both cards have Start preparing, and index 0 starts the first.
        rule.onAllNodesWithText("Start preparing")[0].performClick()
        app.click("Mark ready")
        // On the narrow layout preparing and ready are separate tabs whose labels carry their
        // counts, so once one order moves, each tab shows (1).
        app.click("Ready (1)")
        app.waitFor("Collected")
        app.click("Preparing (1)")
        app.waitFor("Start preparing")
    }

    @Test
    // The app's own classes read the test's clock, so the elapsed time can be moved on.
    @Config(instrumentedPackages = ["com.talveto.pos"])
    fun `a new order beeps and its elapsed time warns once over the preparation target`() {
        // Clears tones recorded earlier, so the assertion counts only this order's beep.
        ShadowToneGenerator.reset()
        app.openCashier()
        app.click("Cola")
        app.payCash("")
        app.click("Close")
        app.click("Kitchen")
        app.waitFor("elapsed", part = true)
        // Exactly one tone, of the TONE_PROP_BEEP2 type, is played for the one new order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP2), ShadowToneGenerator.getPlayedTones().map { it.type() })
        // The cola's bar target is 5 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        // Six minutes against a five-minute target is over it, and the elapsed text then starts
        // with 6:0, as in 6:00 to 6:09.
        app.waitFor("Over preparation target")
        app.waitFor("6:0", part = true)
    }

    @Test
    fun `the board switches between live orders, today's history and performance`() {
        twoOrdersOnTheBoard()
        app.click("Bar")
        app.click("Start preparing")
        app.click("Mark ready")
        app.click("Collected")
        // After the cola is collected, history lists it with its status, performance counts the
        // handover and one dessert, and the live board on all stations still has the sundae
        // preparing.
        app.click("History")
        app.waitFor("1× Cola")
        app.waitFor("Collected")
        app.click("Performance")
        app.waitFor("Handed over")
        app.waitFor("Dessert: 1")
        app.click("← Live board")
        app.click("All stations")
        app.waitFor("Preparing (1)")
    }

    @Test
    fun `a kitchen tablet has reconnect and sync, and opens settings, the collection point and sales`() {
        // Starts from the launch screen rather than the till and chooses Kitchen; skipping the
        // pairing step leaves the tablet connecting.
        app.launch()
        app.click("Kitchen")
        app.click("Skip for now")
        app.waitFor("Connecting...")
        app.click("Reconnect")
        rule.onNodeWithContentDescription("Sync").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        app.waitFor("Sales tablet")
        app.back()
        app.click("Collection point")
        app.waitFor("Collect an order")
        app.back()
        app.click("Sales")
        // Leaving a kitchen tablet for Sales asks first whether to switch to local mode.
        app.waitFor("Switch to local mode?")
    }
}

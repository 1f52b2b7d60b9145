/*
 * Runs the cashier's jobs on a sales tablet against the menus SalesApp writes before the activity
 * starts: Cola at R2.00, a Sundae whose Topping group takes one or two options, and a Shake on the
 * saved sales menu. Each test starts a fresh app, so the first order it makes is number 1. Most
 * tests open the till through openCashier. The kitchen test only launches, takes the kitchen role
 * and switches to backup sales. One test signs in from inside the activity against an
 * OwnerServiceStub.
 */
package com.talveto.pos.presentation.cashier

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.stubs.OwnerServiceStub
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cashier jobs, from the app's start screen on a sales tablet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CashierJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = SalesApp(rule)

    @Test
    fun `a product is chosen by category with its options, and a choice outside the limits is refused`() {
        app.openCashier()
        app.click("Ice cream", part = true)
        app.click("Sundae")
        app.click("Add to order")
        // Adding the Sundae with no topping breaks the group's minimum of one, so the item is
        // refused with this message.
        app.waitFor("Topping: choose 1 to 2 options.")
        app.click("Sundae")
        app.click("Nuts", part = true)
        app.click("Sauce", part = true)
        // A third option is over the group's maximum of two, so its chip does not take it.
        app.click("Sprinkles")
        app.click("Add to order")
        app.waitFor("Nuts, Sauce")
        // Sundae R3.00 plus Nuts R0.50 plus Sauce R0.25 makes R3.75; the first matching node is
        // taken because the price may show in more than one place.
        rule.onAllNodesWithText("R3.75")[0].assertExists()
    }

    @Test
    fun `quantities change, a line is removed and the cart is cleared`() {
        app.openCashier()
        app.click("Cola")
        // One more cola makes 2 × R2.00 = R4.00; minus brings it back to one before the line is
        // removed.
        rule.onNodeWithText("+").performClick()
        app.waitFor("R4.00")
        rule.onNodeWithText("-").performClick()
        rule.onNodeWithContentDescription("Remove").performClick()
        app.waitFor("Your cart is empty")
        // After the first tap the name also shows in the cart line, so the nodes are taken by
        // index instead of as a single match.
        rule.onAllNodesWithText("Cola")[0].performClick()
        rule.onAllNodesWithText("Cola")[0].performClick()
        // An exact 2 is the line's quantity after two taps.
        app.waitFor("2")
        app.click("Clear")
        app.waitFor("Your cart is empty")
    }

    @Test
    fun `cash payment shows the change and creates the order, too little cash is refused`() {
        app.openCashier()
        app.click("Cola")
        // R1.00 against the R2.00 total is refused, and the payment is then opened again with
        // Checkout.
        app.payCash("1")
        app.waitFor("Cash received is less than the total.")
        app.click("Checkout")
        app.waitFor("Cash received")
        rule.onNodeWithText("Cash received").performTextInput("5")
        // R5.00 received less the R2.00 total leaves R3.00 change.
        app.waitFor("Change R3.00")
        app.click("Payment received")
        app.waitFor("Order #1 created.")
        app.waitFor("Receipt #1")
    }

    @Test
    fun `an integrated QR payment is refused on the free plan with the sync's own message`() {
        val stub = OwnerServiceStub().start()
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
            app.openCashier()
            // Signs in on the activity's thread and blocks until it finishes, so the account is in
            // place before the sale; no planFor is set here.
            app.scenario.onActivity { activity -> runBlocking { activity.ownerSync.signIn(stub.origin, "alice", "secret123", "", "Alice Ices", "Till 1") } }
            app.click("Cola")
            app.click("Checkout")
            app.click("Mobile")
            app.click("Integrated QR payment")
            app.waitFor("Stally Pro is needed to start integrated QR payments", part = true)
            app.click("Done")
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `the last order's receipt is shown and reprinted`() {
        app.openCashier()
        app.click("Ice cream", part = true)
        app.click("Sundae")
        app.click("Sprinkles")
        app.click("Add to order")
        // An empty amount skips typing into the cash field and confirms straight away.
        app.payCash("")
        app.waitFor("Receipt #1")
        app.click("Close")
        app.click("View")
        app.waitFor("Receipt #1")
        app.waitFor("1× Sundae")
        // The option line is matched exactly, its three leading spaces included, so its indent
        // under the product line is checked as well.
        app.waitFor("   Sprinkles")
        app.click("Close")
        app.click("Reprint")
        app.waitFor("Receipt #1 queued for reprint.")
    }

    @Test
    fun `status chips show, the More menu leads on, and a message is dismissed`() {
        app.openCashier()
        app.waitFor("Sales available · kitchen offline")
        app.waitFor("Printer offline")
        app.click("Ice cream", part = true)
        app.click("Sundae")
        app.click("Add to order")
        app.waitFor("Topping: choose 1 to 2 options.")
        app.click("Dismiss")
        // The dismissed message must be gone within five seconds.
        rule.waitUntil(5_000) { !app.shown("Topping: choose 1 to 2 options.") }
        app.click("More")
        app.click("Help from Stalli")
        // Help replaces the till, so the order panel's heading disappears before Back returns to
        // the till.
        rule.waitUntil(10_000) { !app.shown("Current order") }
        app.back()
        app.click("Kitchen")
        app.waitFor("STALLY / IN THE KITCHEN")
    }

    @Test
    fun `a kitchen tablet sells from the saved sales menu in backup sales and returns to the kitchen`() {
        app.launch()
        app.click("Kitchen")
        app.click("Skip for now")
        // Sales from the kitchen board asks to take the tablet into local mode.
        app.click("Sales")
        app.click("Use local mode")
        // The saved sales menu is testStandbyMenu, which holds the Shake tapped next.
        app.waitFor("Backup sales • using the saved sales menu")
        app.click("Shake")
        app.payCash("")
        // Only the prefix is matched, so the order number is not pinned here.
        app.waitFor("Order #", part = true)
        app.click("Close")
        // The backup till offers a way back to the kitchen board.
        app.click("Return To Kitchen View")
        app.waitFor("STALLY / IN THE KITCHEN")
    }
}

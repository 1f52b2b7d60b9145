/*
 * Checks the collection point. A cola is sold, the code on the customer ticket is read off the
 * screen, and the scan is answered through Robolectric with that code. The order has to pass
 * through the kitchen's Start preparing and Mark ready before a handover is accepted, and a scan
 * after the handover is refused. A second test signs in against an OwnerServiceStub, so the ticket
 * offers a receipt link to share.
 */
package com.talveto.pos.presentation.collection

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.cashier.SalesApp
import com.talveto.pos.stubs.OwnerServiceStub
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The collection point jobs: the customer's ticket from the till, scanned at the collection point. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CollectionJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = SalesApp(rule)

    /** Sells a cola and reads the collection code printed under the customer ticket's QR. */
    private fun sellAndReadTicket(): String {
        app.click("Cola")
        app.payCash("")
        app.click("Customer ticket")
        app.waitFor("POS-COLLECT:1:", part = true)
        // single() fails if more than one node shows a code, and the whole text is returned,
        // prefix included.
        return rule.onAllNodesWithText("POS-COLLECT:1:", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
    }

    /** The camera scan, answered with what the customer's screen shows. */
    private fun scan(code: String) {
        // The tap must come first, since it starts the scan activity whose intent the shadow then
        // answers.
        app.click("SCAN CUSTOMER QR")
        app.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers the started activity with RESULT_OK and the code as its SCAN_RESULT extra.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        }
        rule.waitForIdle()
    }

    @Test
    fun `a scanned ticket is checked and its handover confirmed once ready`() {
        app.openCashier()
        val code = sellAndReadTicket()
        // With no account the ticket asks for a sign-in before receipts can be shared.
        app.waitFor("Sign in to share online receipts", part = true)
        app.click("DONE")
        app.click("Kitchen")
        app.click("Start preparing")
        app.click("Collection point")
        // Text that is not in the ticket's form is rejected.
        scan("hello")
        app.waitFor("This is not a collection ticket.")
        scan(code)
        // Before Mark ready the order is held back, even with a valid code.
        app.waitFor("This order is not ready yet.")
        app.back()
        app.click("Mark ready")
        app.click("Collection point")
        scan(code)
        app.click("CONFIRM HANDOVER")
        app.waitFor("Collection recorded. Hand over the order once.")
        // A repeat scan after the handover is refused.
        scan(code)
        app.waitFor("Already collected. Do not hand out this order again.")
    }

    @Test
    fun `the customer ticket shows its QR and shares the online receipt link`() {
        val stub = OwnerServiceStub().start()
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
            app.openCashier()
            app.scenario.onActivity { activity -> runBlocking { activity.ownerSync.signIn(stub.origin, "alice", "secret123", "", "Alice Ices", "Till 1") } }
            sellAndReadTicket()
            rule.onNodeWithContentDescription("Collection QR code").assertExists()
            app.click("Share link")
            app.scenario.onActivity { activity ->
                val chooser = shadowOf(activity).nextStartedActivity
                // The share goes through a chooser, and the intent inside it carries the link
                // text.
                val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                // The shared text is the assertion message, so a failure prints what was sent.
                assertTrue(shared, shared.startsWith("Payment receipt for order #1: ${stub.origin}/r/"))
            }
        } finally {
            stub.stop()
        }
    }
}

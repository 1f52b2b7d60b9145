/*
 * Runs the cash drawer through the UI: a shift is opened with a float, a sale and two manual
 * movements are recorded, and a count closes it. MenuSeed is the outer rule, so it runs before the
 * compose rule starts MainActivity, and the Cone that sell uses is in place by then. Dialogs
 * repeat the title of the button that opens them, so confirm taps the last clickable match. Both
 * tests build on shiftWithMovements, which leaves R140.00 expected in the drawer.
 */
package com.talveto.pos.presentation.cashup

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.payments.MenuSeed
import com.talveto.pos.presentation.payments.sell
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cash drawer: a shift is opened, moved, counted and closed from Payments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CashUpJobsTest {
    @get:Rule(order = 0) val seed = MenuSeed()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun type(field: String, text: String) = app.node(field).performTextInput(text)
    /** Taps the dialog's own button, which repeats the title of the button that opened it. */
    private fun confirm(text: String) { rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick(); rule.waitForIdle() }

    /** Opens a R100.00 shift, sells a cone into it, adds R20.00 and takes R5.00 out. */
    private fun shiftWithMovements() {
        app.toTill()
        app.fromTill("Payments / cash-up")
        app.click("Cash-up and drawer")
        app.click("Open cash shift")
        type("Opening float", "100"); type("Your name", "Ann")
        confirm("Open cash shift")
        app.waitFor("Shift opened.")
        // Two back presses leave cash-up and payments for the till, where the sale is made.
        app.back(); app.back()
        app.sell("Cone")
        app.fromTill("Payments / cash-up")
        app.click("Cash-up and drawer")
        app.click("Cash in")
        type("Amount", "20"); type("Reason", "Change from bank")
        confirm("Record cash added")
        app.waitFor("Cash movement recorded.")
        app.click("Cash out")
        type("Amount", "5"); type("Reason", "Milk")
        confirm("Record cash removed")
        // R100.00 float + R25.00 cone sale + R20.00 cash in − R5.00 cash out = R140.00.
        app.waitFor("Expected cash: R140.00")
    }

    @Test
    fun aShiftIsOpenedMovedAndClosedWithADifferenceThatNeedsAReason() {
        shiftWithMovements()
        app.waitFor("Cash sales: R25.00")
        app.click("Count and close")
        app.waitFor("Expected R140.00")
        type("Counted cash", "138"); type("Your name", "Ann")
        app.toggle("I counted this cash. Closing cannot be edited.")
        // R138.00 counted against R140.00 expected gives a difference of −R2.00.
        app.waitFor("Difference -R2.00")
        // While there is a difference and no reason, the dialog's close button stays disabled; the
        // reason typed next enables it.
        rule.onAllNodes(hasText("Count and close") and hasClickAction()).onLast().assertIsNotEnabled()
        type("Reason for any difference", "Wrong change")
        confirm("Count and close")
        app.waitFor("Shift closed. Its cash-up is now fixed.")
        app.waitFor("Open cash shift")
    }

    @Test
    fun theHistoryShowsMovementsAndAuditDetailAndExportsACsv() {
        shiftWithMovements()
        // The history reports three movements in total, and the cash out and the sale are found by
        // the start of their lines.
        app.waitFor("Recent movements (3 total)")
        app.waitFor("CASH OUT · R5.00 · Milk", part = true)
        app.waitFor("SALE · R25.00", part = true)
        app.click("Count and close")
        type("Counted cash", "140"); type("Your name", "Ann")
        app.toggle("I counted this cash. Closing cannot be edited.")
        confirm("Count and close")
        // A count equal to the expected cash leaves no difference, so no reason is typed.
        app.waitFor("Counted R140.00 · Difference R0.00")
        app.click("Audit detail")
        app.waitFor("Closed by Ann", part = true)
        app.click("Export CSV")
        app.waitFor("Cash-up CSV saved in Downloads.")
        // Robolectric keeps what is written to a content URI; the first insert is row 1.
        val csv = rule.activity.contentResolver.openInputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"))!!.reader().readText()
        // The CSV uses CRLF line ends; the whole file is the assertion message, so a failure shows
        // what was written.
        assertTrue(csv, csv.contains("Expected cash,140.00\r\nCounted cash,140.00") && csv.contains(",CASH_OUT,5.00,Milk,"))
    }
}

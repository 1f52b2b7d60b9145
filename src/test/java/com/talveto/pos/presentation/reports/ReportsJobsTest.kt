/*
 * Runs the real activity with a seeded menu and a stubbed owner service, then drives the till to
 * sell and opens Reports. The free-plan tests check the totals, the date-range limits that lead to
 * plans, and the printed and CSV reports, which hold summary figures only. The paid-plan test
 * signs in to the Pro stub and switches the currency first. After that, the report lists payments
 * and item rows, and Trading shows recipe costs worked out from the seeded menu.
 */
package com.talveto.pos.presentation.reports

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.payments.MenuSeed
import com.talveto.pos.presentation.payments.PaidPlan
import com.talveto.pos.presentation.payments.sell
import com.talveto.pos.presentation.payments.setCurrency
import com.talveto.pos.printer.TestPrinter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sales reports and the trading snapshot, from the till's "Reports". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ReportsJobsTest {
    /**
     * The rule order matters. The menu file and the owner-service stub must be ready before the
     * compose rule starts the activity.
     */
    @get:Rule(order = 0) val seed = MenuSeed()
    @get:Rule(order = 1) val plan = PaidPlan()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)
    private val free = "Your business is on Stally Free"

    /**
     * Sells from a fresh till, so the sales are orders #1, #2 and so on, then waits for the report
     * to load.
     */
    private fun reportOf(vararg products: String) {
        app.toTill()
        app.sell(*products)
        app.fromTill("Reports")
        app.waitFor("Gross sales")
    }

    @Test
    fun todaysReportAddsUpTheSalesAndOnTheFreePlanAnOlderStartOrTradingLeadsToPlans() {
        reportOf("Cone", "Cola")
        // The gross is Cone 25.00 + Cola 12.00 = 37.00.
        app.waitFor("R37.00")
        // This is R37.00 over the two orders.
        app.waitFor("R18.50")
        app.click("Yesterday")
        // Neither sale falls on yesterday, so the total must disappear.
        rule.waitUntil(10_000) { !app.shown("R37.00") }
        app.click("Last 7 days")
        app.waitFor("R37.00")
        rule.onNode(hasText("From:", substring = true)).performClick()
        rule.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        // An older start date, typed as a date in 2020, is beyond the free plan and brings up the
        // plans banner.
        app.node("Date").performTextReplacement("01012020")
        app.click("OK")
        app.waitFor(free)
        app.click("Back")
        app.click("Trading hub")
        app.waitFor(free)
    }

    @Test
    fun onTheFreePlanThePrintedReportAndTheCsvHoldTheSummaryFiguresAndNoItemRows() {
        reportOf("Cone")
        val printer = TestPrinter("PT-210 Thermal")
        TestPrinter.pair(printer)
        app.click("Print report")
        val printed = printer.printed()
        // The "." in the net-sales pattern matches any characters between the label and the
        // amount.
        assertTrue(printed, listOf("SALES REPORT", "Orders +1", "Gross sales +R25.00", "Net sales.+R25.00").all { Regex(it).containsMatchIn(printed) })
        assertFalse(printed, printed.contains("Cone") || printed.contains("Payments"))
        app.waitFor("Report sent to printer.")
        app.click("OK")
        app.click("Export CSV")
        app.waitFor("Saved to sales-", part = true)
        // The export is the first row written to MediaStore Downloads under Robolectric, so it is
        // read back by id 1.
        val csv = rule.activity.contentResolver.openInputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"))!!.reader().readText()
        assertTrue(csv, listOf("Orders,1", "Gross sales,25.00", "Net sales,25.00").all(csv::contains))
        assertFalse(csv, csv.contains("Cone") || csv.contains("Payment method"))
    }

    @Test
    fun onAPaidPlanTheReportShowsPaymentsAndItemsAndTradingShowsCostsEventsAndOpenOrdersInTheShopsCurrency() {
        app.toTill()
        // Signs in before any sale, so the Pro plan applies to every report below.
        plan.signIn(rule.activity)
        app.setCurrency("$")
        app.sell("Cone", "Shake", "Cola")
        app.fromTill("Reports")
        app.waitFor("Cash  (3)")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1x") and hasAnySibling(hasText("Cone")))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Trading hub"))
        app.click("Trading hub")
        app.waitFor("Trading insights")
        // Only the cola has no recipe, so exactly one of the three sales has no known cost.
        app.waitFor("1 recorded sales have unknown recipe costs. Add recipes and option costs for future sales.")
        // The shake's recipe uses 300 of 1000 ml costing 5000, a cost of 1500. That is 75% of its
        // 2000 price.
        app.waitFor("Shake: base recipe consumes at least 70% of price", part = true)
        // The net is 25.00 + 20.00 + 12.00 = 57.00, shown with the "$" saved above.
        app.waitFor("3 orders · net sales $57.00")
        // One cone uses 100 g of ice cream.
        app.waitFor("Ice cream: 100 g")
        app.click("Refresh from Scoop")
        app.waitFor("Last sync:", part = true)
    }
}

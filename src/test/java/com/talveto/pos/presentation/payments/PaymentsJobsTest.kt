package com.talveto.pos.presentation.payments

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Payments and refunds (issue 10), from the till's "Payments / cash-up". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PaymentsJobsTest {
    @get:Rule(order = 0) val seed = MenuSeed()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun toPayments() {
        app.toTill()
        app.sell("Cone")
        app.fromTill("Payments / cash-up")
    }

    @Test
    fun recentOrdersShowTheirNumberMethodTotalAndRefundableAndLeadToCashUp() {
        toPayments()
        app.waitFor("#1 · ", part = true)
        app.waitFor("Cash · Total R25.00")
        app.waitFor("Refunded R0.00 · Refundable R25.00")
        app.click("Cash-up and drawer")
        app.waitFor("Open cash shift")
    }

    @Test
    fun aPartRefundIsRecordedAndAnAmountOverTheRestABlankReasonOrAnUntickedBoxIsRefused() {
        toPayments()
        app.click("Refund")
        app.waitFor("Available R25.00 · return via Cash")
        app.node("Amount").performTextClearance()
        app.node("Amount").performTextInput("10")
        app.node("Record refund").assertIsNotEnabled()
        app.node("Reason").performTextInput("Melted")
        app.node("Record refund").assertIsNotEnabled()
        app.toggle("I have returned this amount to the customer")
        app.node("Record refund").assertIsEnabled()
        app.node("Amount").performTextClearance()
        app.node("Amount").performTextInput("25.01")
        app.node("Record refund").assertIsNotEnabled()
        app.node("Amount").performTextClearance()
        app.node("Amount").performTextInput("10")
        app.click("Record refund")
        app.waitFor("Refund recorded. Preparation status is unchanged.")
        app.waitFor("Refunded R10.00 · Refundable R15.00")
    }
}

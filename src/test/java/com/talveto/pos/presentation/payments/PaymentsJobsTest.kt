/*
 * Checks the payments and refunds screen on the seeded menu under PaidPlan; the rules run seed,
 * plan, then activity. Most tests first sell one cone through AppDriver. The refund test walks the
 * form's three conditions one at a time. The last test builds a second order as if it were paid on
 * another device, stores it in the owner service and syncs it in, to check that only that order's
 * Refund is disabled.
 */
package com.talveto.pos.presentation.payments

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Order
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.stubs.OwnerServiceStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Payments and refunds, from the till's "Payments / cash-up". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PaymentsJobsTest {
    @get:Rule(order = 0) val seed = MenuSeed()
    @get:Rule(order = 1) val owner = PaidPlan()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun toPayments() {
        app.toTill()
        app.sell("Cone")
        // The cone sold here becomes order #1, paid in cash for R25.00.
        app.fromTill("Payments / cash-up")
    }

    @Test
    fun recentOrdersShowTheirNumberMethodTotalAndRefundableAndLeadToCashUp() {
        toPayments()
        app.waitFor("#1 · ", part = true)
        app.waitFor("Cash · Total R25.00")
        // Nothing is refunded yet, so all R25.00 is refundable.
        app.waitFor("Refunded R0.00 · Refundable R25.00")
        app.click("Cash-up and drawer")
        app.waitFor("Open cash shift")
    }

    @Test
    fun aPartRefundIsRecordedAndAnAmountOverTheRestABlankReasonOrAnUntickedBoxIsRefused() {
        toPayments()
        app.click("Refund")
        app.waitFor("Available R25.00 · return via Cash")
        // Record refund stays disabled until the amount, the reason and the returned-to-customer
        // box are all set.
        app.node("Amount").performTextReplacement("10")
        app.node("Record refund").assertIsNotEnabled()
        app.node("Reason").performTextInput("Melted")
        app.node("Record refund").assertIsNotEnabled()
        app.toggle("I have returned this amount to the customer")
        app.node("Record refund").assertIsEnabled()
        // 25.01 is one cent over the R25.00 available, so it is refused even with the other two
        // conditions set.
        app.node("Amount").performTextReplacement("25.01")
        app.node("Record refund").assertIsNotEnabled()
        app.node("Amount").performTextReplacement("10")
        app.click("Record refund")
        app.waitFor("Refund recorded. Preparation status is unchanged.")
        // Refunding 10 of 25 leaves 15 refundable.
        app.waitFor("Refunded R10.00 · Refundable R15.00")
    }

    @Test
    fun anOrderPaidOnAnotherTabletCannotBeRefundedHere() {
        app.toTill()
        // Signing in before the sale lets the next sync send this order to the owner service.
        owner.signIn(rule.activity)
        app.sell("Cone")
        // After this sync the service holds exactly one stored map, with this tablet's single
        // order in it.
        runBlocking { rule.activity.ownerSync.sync() }
        // The owner service also holds a sale taken on till 2; the next sync brings it here.
        val stored = owner.stub.orders.values.single()
        // The copy gets new order, item and payment ids, with "-2" added to each item id, and
        // till-2 as its payment device, so it reads as a separate sale from another tablet.
        val mine = appJson.decodeFromJsonElement(Order.serializer(), stored.values.single().order)
        val other = mine.copy(id = "order-2", items = mine.items.map { it.copy(id = it.id + "-2", orderId = "order-2") }, payment = mine.payment!!.copy(id = "pay-2", deviceId = "till-2"))
        // Stored under its own id with till-2 as its source, next to this tablet's order.
        stored[other.id] = OwnerServiceStub.StoredOrder("till-2", appJson.encodeToJsonElement(Order.serializer(), other).jsonObject)
        runBlocking { rule.activity.ownerSync.sync() }
        app.fromTill("Payments / cash-up")
        app.waitFor("Paid on another tablet. Record its refund there.")
        val elsewhere = hasAnySibling(hasText("Paid on another tablet. Record its refund there."))
        // Only the Refund beside the other-tablet message is disabled; the Refund on this tablet's
        // own order stays enabled.
        rule.onNode(hasText("Refund") and elsewhere).assertIsNotEnabled()
        rule.onNode(hasText("Refund") and !elsewhere).assertIsEnabled()
    }
}

package com.talveto.pos.presentation.payments

import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.ModifierOption
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.Recipe
import com.talveto.pos.domain.model.RecipeIngredient
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.stubs.OwnerServiceStub
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.ui.test.performTextReplacement
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The menu of a market stall: a cone costing R5.00 of its R25.00, a shake costing R15.00 of its
 * R20.00, a cola and a sundae (with a cream topping) with no recipe. Its sales belong to the
 * trading event "market-day".
 */
internal val shopMenu = MenuData(
    listOf(Category("cones", "Cones", "🍦")),
    listOf(
        Product("cone", "Cone", "cones", Money(2500), "🍦", recipe = Recipe(listOf(RecipeIngredient("Ice cream", "g", "1000", Money(5000), "100")))),
        Product("shake", "Shake", "cones", Money(2000), "🥤", recipe = Recipe(listOf(RecipeIngredient("Milk", "ml", "1000", Money(5000), "300")))),
        Product("cola", "Cola", "cones", Money(1200), "🥤"),
        Product("sundae", "Sundae", "cones", Money(3000), "🍨", modifierGroups = listOf(ModifierGroup("top", "Topping", 0, 1, listOf(ModifierOption("cream", "Cream", Money(500)))))),
    ),
    eventId = "market-day",
)

private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

/** Writes the menu file before the app starts (an outer rule, ahead of the activity's). */
class MenuSeed internal constructor(private val menu: MenuData = shopMenu) : ExternalResource() {
    override fun before() = File(context.filesDir, "menu.json").writeText(appJson.encodeToString(MenuData.serializer(), menu))
}

/** The stand-in owner service, answering a Pro plan: a paid plan is set only here, by test code. */
class PaidPlan : ExternalResource() {
    val stub = OwnerServiceStub()
    override fun before() {
        stub.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        stub.planFor = { account ->
            val now = System.currentTimeMillis()
            buildJsonObject {
                put("ownerId", account.ownerId); put("tier", "pro"); put("source", "test"); put("checkedAt", now)
                put("validUntil", now + 86_400_000); put("offlineUntil", now + 86_400_000); put("revision", 2)
                put("features", JsonArray(listOf("analytics", "costing", "qr_payments").map(::JsonPrimitive)))
            }
        }
    }
    override fun after() = stub.stop()

    /** Links this tablet to a new owner account, whose plan is Pro. */
    fun signIn(activity: MainActivity) = runBlocking { activity.ownerSync.signIn(stub.origin, "alice", "secret123", "", "Alice Ices", "Till 1") }
}

/** Sells each product for cash from the till, which must be showing: the day's first orders, #1, #2, ... */
internal fun AppDriver.sell(vararg products: String) = products.forEachIndexed { i, product ->
    click(product)
    click("Checkout")
    click("Payment received")
    waitFor("Order #${i + 1} created.")
}

/** Saves [symbol] as the shop's currency in the business settings, from the till and back to it. */
internal fun AppDriver.setCurrency(symbol: String) {
    fromTill("Devices / settings")
    click("Business")
    node("Currency symbol").performTextReplacement(symbol)
    click("Save business profile")
    waitFor("Business details saved.")
    back()
}

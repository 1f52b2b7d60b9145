/*
 * Checks OwnerSync's account, plan, menu, order, QR and receipt behaviour against
 * OwnerServiceStub, a local HTTPS service that is started with each test instance and stopped
 * after it. The init block makes HTTPS connections trust the stub's certificate and then builds
 * OwnerSync over a fresh TestGraph. Orders, catalogue and settings written by a test are therefore
 * what sync uploads, and the place where downloads land. Tests play the owner's side either
 * through AccountTransport or directly through the stub's maps and helpers, then compare the two
 * sides. failure turns a refused call into its message.
 */
package com.talveto.pos.owner

import android.net.ConnectivityManager
import com.talveto.pos.TestGraph
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.NewOrderItemDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.usecase.CreateOrderUseCase_Factory
import com.talveto.pos.stubs.OwnerServiceStub
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The owner account and owner sync jobs, against the stand-in owner service. */
@RunWith(RobolectricTestRunner::class)
class OwnerSyncJobsTest {
    /**
     * Started during construction, so its origin is available to init and to every test.
     */
    private val stub = OwnerServiceStub().start()
    private val g = TestGraph()
    private val owner: OwnerSync

    init {
        // The tablet trusts this run's stand-in certificate, as a device would after installing it.
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
        // Leaves the shadow connectivity manager with no networks before OwnerSync is created.
        shadowOf(g.context.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        owner = OwnerSync_Factory.newInstance(g.context, g.orders, g.catalog, g.settings, g.access)
    }

    @After fun stop() = stub.stop()

    /** A Pro plan, set only here: the stand-in itself always answers the free plan. */
    private fun proPlan() {
        // Replaces the stub's plan answer for every account: tier pro, revision 2, three features,
        // valid and usable offline for one day from now.
        stub.planFor = { account ->
            val now = System.currentTimeMillis()
            buildJsonObject {
                put("ownerId", account.ownerId); put("tier", "pro"); put("source", "test")
                put("checkedAt", now); put("validUntil", now + 86_400_000); put("offlineUntil", now + 86_400_000)
                put("revision", 2); put("features", JsonArray(listOf("analytics", "costing", "qr_payments").map(::JsonPrimitive)))
            }
        }
    }

    /**
     * On first use for a user this creates the account and links this tablet, as the first test
     * shows, with the device named Till 1.
     */
    private fun signUp(user: String = "alice", business: String = "Alice Ices") = runBlocking {
        owner.signIn(stub.origin, user, "secret123", "", business, "Till 1")
    }

    private suspend fun hostWithMenu() {
        // Host role plus one product, p_1 at 2500, which draft orders twice.
        g.settings.update { it.copy(role = DeviceRole.CASHIER_HOST) }
        g.catalog.addCategory(Category("cat_1", "Cones", ""))
        g.catalog.upsertProduct(Product("p_1", "Cone", "cat_1", Money(2500), ""))
    }

    private fun draft(method: PaymentMethod = PaymentMethod.CASH) = NewOrderDraft(
        listOf(NewOrderItemDraft("p_1", "Cone", 2, Money(2500))), method, paymentConfirmed = true,
    )

    /**
     * Casts to Success, so a refused order throws ClassCastException.
     */
    private suspend fun sale(): Order = (CreateOrderUseCase_Factory.newInstance(g.orders)(draft()) as AppResult.Success).data

    /**
     * Null means the block completed. Otherwise it is the thrown exception's message, which the
     * tests compare to user-facing text.
     */
    private fun failure(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun `first run creates the account, links this tablet, and signs it out again`() = runBlocking {
        signUp()
        val linked = owner.state.value
        assertEquals(listOf("alice", "Alice Ices", true), listOf(linked.username, linked.business, linked.enabled))
        assertEquals("Alice Ices", g.settings.current().businessName)
        // The service holds exactly one device, registered under the new owner's id.
        assertEquals(linked.ownerId, stub.devices.values.single().ownerId)
        owner.signOut()
        // Sign-out clears the username and disables sync, and the service's device record goes
        // too.
        assertEquals(listOf("", false), listOf(owner.state.value.username, owner.state.value.enabled))
        assertTrue(stub.devices.isEmpty())
    }

    @Test
    fun `continuing offline marks the welcome as seen without an account`() = runBlocking {
        // Unlike sign-in, this sets no owner id.
        owner.continueOffline()
        assertTrue(owner.state.value.welcomeSeen)
        assertEquals("", owner.state.value.ownerId)
    }

    @Test
    fun `sync by hand sends orders and the first menu up and brings the owner's changes down`() = runBlocking {
        // A device credential made in the owner service, typed into the manual setup.
        val transport = AccountTransport(g.context, stub.origin)
        // Sign-up, then login for a session token, then account-link with that session to mint the
        // device credential that configure takes.
        transport.request("/api/signup", buildJsonObject { put("username", "bob"); put("password", "secret123"); put("business", "Bob Bakes") })
        val session = transport.request("/api/login", buildJsonObject { put("username", "bob"); put("password", "secret123"); put("otp", "") })["token"]!!
        val credential = (transport.request("/api/account-link", buildJsonObject { put("name", "Till"); put("expectedOwnerId", "") },
            (session as JsonPrimitive).content)["token"] as JsonPrimitive).content
        hostWithMenu()
        val order = sale()
        owner.configure(stub.origin, credential, true)
        owner.sync()
        val account = stub.accounts.getValue("bob")
        // The one stored order for this owner carries the local order id. Revision 1 on both sides
        // shows that the tablet's first menu went up as well.
        assertEquals(order.id, stub.orders.getValue(account.ownerId).values.single().order["id"].let { (it as JsonPrimitive).content })
        assertEquals(1, account.revision)
        assertEquals(1, owner.state.value.revision)

        // A copy with fresh order, item and payment ids, attributed to another device, so it
        // cannot clash with the local sale.
        val foreign = order.copy(id = "order-from-till-2", items = order.items.map { it.copy(id = it.id + "-2", orderId = "order-from-till-2") },
            payment = order.payment!!.copy(id = "pay-2", deviceId = "till-2"))
        stub.orders.getValue(account.ownerId)[foreign.id] = OwnerServiceStub.StoredOrder("till-2", appJson.encodeToJsonElement(Order.serializer(), foreign).jsonObject)
        // The owner's menu is the tablet's own export with every price set to 3000, so a changed
        // price proves the download was applied.
        val owners = g.catalog.exportMenu().let { it.copy(menu = it.menu.copy(products = it.menu.products.map { p -> p.copy(price = Money(3000)) })) }
        stub.publishMenu("bob", appJson.encodeToJsonElement(MenuTransfer.serializer(), owners).jsonObject)
        stub.editProfile("bob", "Bob's Bakery")
        stub.addEvent("bob", "Saturday market", 5000)
        owner.sync()
        assertEquals(Money(3000), g.catalog.product("p_1")?.price)
        assertEquals("Bob's Bakery", g.settings.current().businessName)
        assertEquals("Saturday market", owner.events.value.single().name)
        // The other device's order arrives equal to what was stored. The plan stays free because
        // planFor was not replaced.
        assertEquals(foreign, g.orders.getOrder(foreign.id))
        assertEquals("free", owner.state.value.plan.tier)
        assertNotNull(owner.state.value.lastSuccess)
    }

    @Test
    fun `a menu changed on both sides waits for the owner to choose, then publishes this tablet's menu`() = runBlocking {
        hostWithMenu()
        signUp()
        owner.sync()
        // The owner publishes a menu with no products while the tablet adds p_2, so both sides
        // have changed since the last sync.
        stub.publishMenu("alice", appJson.encodeToJsonElement(MenuTransfer.serializer(), MenuTransfer(g.catalog.exportMenu().menu.copy(products = emptyList()))).jsonObject)
        g.catalog.upsertProduct(Product("p_2", "Flake", "cat_1", Money(500), ""))
        owner.sync()
        // Sync does not overwrite either side and asks for a choice instead.
        assertTrue(owner.state.value.message!!.contains("Choose which menu to keep"))
        owner.resolveMenu(useTablet = true)
        val account = stub.accounts.getValue("alice")
        // The account ends at revision 3 and its stored menu equals the tablet's export, so the
        // tablet's menu was published.
        assertEquals(3, account.revision)
        assertEquals(g.catalog.exportMenu(), appJson.decodeFromJsonElement(MenuTransfer.serializer(), account.menu!!))
    }

    @Test
    fun `the plan is the free plan until the service reports another, and refresh picks it up`() = runBlocking {
        g.settings.update { it.copy(role = DeviceRole.CASHIER_HOST) }
        signUp()
        // Before refresh, the plan allows no analytics.
        assertFalse(owner.state.value.plan.allows("analytics"))
        proPlan()
        owner.sync()
        assertTrue(owner.state.value.plan.allows("analytics"))
    }

    @Test
    fun `a QR payment stays awaiting payment against the stand-in`() = runBlocking {
        proPlan()
        g.settings.update { it.copy(role = DeviceRole.CASHIER_HOST) }
        signUp()
        // proPlan was set first because the free plan refuses QR payments. MOBILE is the payment
        // method for this draft.
        owner.startQr(draft(PaymentMethod.MOBILE))
        val pending = owner.qr.value.pending!!
        assertEquals("${stub.origin}/pay/${pending.id}", owner.qr.value.url)
        // checkQr returns null while the payment is unverified, and no order is stored under the
        // pending id yet.
        assertNull(owner.checkQr())
        assertEquals("Still awaiting verified payment. Do not charge again.", owner.qr.value.message)
        assertNull(g.orders.getOrder(pending.id))
    }

    @Test
    fun `an online receipt link opens the uploaded order`() = runBlocking {
        hostWithMenu()
        signUp()
        val order = sale()
        val link = owner.prepareReceipt(order)
        // The link is the origin, then r and the receipt token, with the order id as the fragment.
        assertEquals("${stub.origin}/r/${order.payment!!.receiptToken}#${order.id}", link)
        // The fragment is cut off before fetching, because fragments are never part of an HTTP
        // request.
        val page = (URL(link.substringBefore('#')).openConnection() as HttpsURLConnection).inputStream.readBytes().toString(Charsets.UTF_8)
        assertTrue(page.contains("Order ${order.orderNumber}"))
    }

    @Test
    fun `a wrong password is refused and nothing is linked`() {
        signUp()
        runBlocking { owner.signOut() }
        // Signing out first means this failed sign-in starts from an unlinked tablet, and it must
        // leave the tablet unlinked.
        assertEquals("Wrong username or password.", failure { owner.signIn(stub.origin, "alice", "nope-nope", "", null, "Till 1") })
        assertEquals("", owner.state.value.username)
    }

    @Test
    fun `a plain HTTP origin and a short credential are refused`() {
        val plain = stub.origin.replace("https://", "http://")
        // Sign-in and manual setup both refuse plain HTTP. The 40-character credential keeps the
        // scheme as the only thing wrong.
        assertEquals("Account sign-in requires HTTPS.", failure { owner.signIn(plain, "alice", "secret123", "", "Alice Ices", "Till 1") })
        assertEquals("Use an HTTPS service URL.", failure { owner.configure(plain, "x".repeat(40), true) })
        // An HTTPS origin with too short a credential is refused with a prompt for the generated
        // credential.
        assertEquals("Enter the device credential generated by the owner service.", failure { owner.configure(stub.origin, "too-short", true) })
        // None of these refusals enabled sync.
        assertFalse(owner.state.value.enabled)
    }

    @Test
    fun `a tablet linked to one business refuses another business's account`() {
        signUp()
        val ownerId = owner.state.value.ownerId
        runBlocking { owner.signOut() }
        // A second account created directly through the service and never signed in on this
        // tablet.
        signUpElsewhere()
        assertTrue(failure { owner.signIn(stub.origin, "carol", "secret123", "", null, "Till 1") }!!.contains("different business"))
        // Even after sign-out, the refused sign-in leaves the earlier owner id on the tablet.
        assertEquals(ownerId, owner.state.value.ownerId)
    }

    private fun signUpElsewhere() {
        AccountTransport(g.context, stub.origin).request("/api/signup", buildJsonObject {
            put("username", "carol"); put("password", "secret123"); put("business", "Carol Cakes")
        })
    }

    @Test
    fun `the free plan refuses a QR payment`() = runBlocking {
        signUp()
        // Without proPlan the plan lacks qr_payments, so startQr throws and nothing is left
        // pending.
        assertTrue(failure { owner.startQr(draft(PaymentMethod.MOBILE)) }!!.startsWith("Stally Pro is needed"))
        assertNull(owner.qr.value.pending)
        assertFalse(owner.state.value.plan.allows("qr_payments"))
    }
}

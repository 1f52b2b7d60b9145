/*
 * Runs a sales tablet and a kitchen tablet in one process and checks pairing, order flow, refusals
 * and link restarts between them. host makes the sales side a cashier host with a one-product menu
 * and waits for its server. kitchenConnects copies the sales tablet's saved tokens and certificate
 * pin into the kitchen's settings, optionally spoiling one of them, then applies the role. Since
 * both sides work on background threads and the main looper, every check polls shared state
 * through waitUntil instead of asserting at once, and both coordinators are stopped after each
 * test.
 */
package com.talveto.pos.network

import com.talveto.pos.core.AppResult
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.NewOrderItemDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.usecase.CreateOrderUseCase_Factory
import com.talveto.pos.network.discovery.PairingPayload
import com.talveto.pos.owner.SyncConfig
import com.talveto.pos.security.DevicePrivateFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A sales tablet and a kitchen tablet, each its own set of the real classes, linked over loopback TLS. */
@RunWith(RobolectricTestRunner::class)
class TabletLinkTest {
    /**
     * Chosen once per test instance and shared: the sales tablet listens on it and the kitchen
     * dials it.
     */
    private val port = freePort()
    private val sales = Tablet("sales")
    private val kitchen = Tablet("kitchen")

    /**
     * Stops both sides after each test so no server or client carries into the next one.
     */
    @After fun stop() {
        kitchen.coordinator.stopAll()
        sales.coordinator.stopAll()
    }

    private fun host() {
        runBlocking {
            sales.g.settings.update { it.copy(role = DeviceRole.CASHIER_HOST, hostPort = port, businessName = "Alice Ices") }
            sales.g.catalog.addCategory(Category("cat_1", "Cones", ""))
            sales.g.catalog.upsertProduct(Product("p_1", "Cone", "cat_1", Money(2500), ""))
        }
        // Runs only after the settings above are saved, so the server is expected to come up as a
        // host on this port.
        sales.coordinator.applyRole()
        waitUntil("the sales server") { sales.coordinator.serverState.value.isRunning }
    }

    /** Points the kitchen at this machine by its host setting, with the sales tablet's tokens and pin (or the given faults). */
    private fun kitchenConnects(token: String? = null, pin: String? = null) {
        // Null arguments keep the sales tablet's own values. A given token or pin replaces just
        // that field, so each refusal test spoils exactly one credential.
        val s = runBlocking { sales.g.settings.current() }
        val salesPin = runBlocking { sales.tls.certificatePin() }
        runBlocking {
            kitchen.g.settings.update {
                it.copy(role = DeviceRole.KITCHEN_CLIENT, hostIp = "127.0.0.1", hostPort = port, pairingToken = s.pairingToken,
                    transportToken = token ?: s.transportToken, hostCertificatePin = pin ?: salesPin)
            }
        }
        kitchen.coordinator.applyRole()
    }

    /**
     * Counts as connected only when both sides agree: the kitchen reports CONNECTED and the server
     * counts exactly one client. On timeout, the detail prints both states.
     */
    private fun connected() = waitUntil("the kitchen to connect", detail = { "${kitchen.coordinator.clientState.value} ${sales.coordinator.serverState.value}" }) {
        kitchen.coordinator.clientState.value.status == ConnectionStatus.CONNECTED && sales.coordinator.serverState.value.connectedClients == 1
    }

    /**
     * Two cones at 2500, paid in cash and confirmed, created on the sales tablet. A result other
     * than Success throws ClassCastException.
     */
    private fun sale(): Order = runBlocking {
        val draft = NewOrderDraft(listOf(NewOrderItemDraft("p_1", "Cone", 2, Money(2500))), PaymentMethod.CASH, paymentConfirmed = true)
        (CreateOrderUseCase_Factory.newInstance(sales.g.orders)(draft) as AppResult.Success).data
    }

    /**
     * Waits for this exact message, then checks that the refusal left no link counted on either
     * side.
     */
    private fun refusedWith(message: String) {
        waitUntil("the refusal", detail = { "${kitchen.coordinator.clientState.value}" }) { kitchen.coordinator.clientState.value.lastError == message }
        assertNotEquals(ConnectionStatus.CONNECTED, kitchen.coordinator.clientState.value.status)
        assertEquals(0, sales.coordinator.serverState.value.connectedClients)
    }

    @Test
    fun `the sales tablet starts the link and its pairing QR carries address, port, tokens and certificate pin`() {
        host()
        val setup = sales.setup
        waitUntil("the pairing QR") { setup.ui.value.pairingQr.isNotBlank() }
        val saved = runBlocking { sales.g.settings.current() }
        // The QR decodes back to a payload. Its ip is the detected best host address when there is
        // one, and the saved host ip otherwise.
        val qr = PairingPayload.decode(setup.ui.value.pairingQr)!!
        assertEquals(setup.ui.value.bestHostIp ?: saved.hostIp, qr.ip)
        assertEquals(port, qr.port)
        assertEquals("Alice Ices", qr.businessName)
        assertEquals(listOf(saved.pairingToken, saved.transportToken), listOf(qr.token, qr.transportToken))
        assertEquals(64, qr.transportToken.length)
        assertEquals(runBlocking { sales.tls.certificatePin() }, qr.certificatePin)
    }

    @Test
    fun `the kitchen refuses a wrong or foreign QR, keeps the sales QR and connects to the sales tablet at its host setting`() {
        host()
        waitUntil("the pairing QR") { sales.setup.ui.value.pairingQr.isNotBlank() }
        val good = PairingPayload.decode(sales.setup.ui.value.pairingQr)!!
        val setup = kitchen.setup
        // The check is always true, so each scan still gets one pass of the main looper, which
        // lets the screen model publish its message before the test reads it.
        fun scan(text: String) { setup.applyScannedPairing(text); waitUntil("the scan") { true } }
        waitUntil("the settings screen") { setup.ui.value.loaded }

        // Text that is not a pairing payload at all.
        scan("https://example.com/menu")
        assertEquals("Unrecognised QR code.", setup.ui.value.message)
        // A payload without a certificate pin is refused with a prompt to update the sales tablet.
        scan(good.copy(certificatePin = "").encode())
        assertEquals("Update the sales tablet first, then scan its new QR.", setup.ui.value.message)

        scan(good.encode())
        // Saving happens asynchronously, so this waits for both the stored token and the joining
        // message.
        waitUntil("the pairing to be saved", detail = { "${setup.ui.value.message}" }) {
            setup.ui.value.pairingToken == good.token && setup.ui.value.message?.startsWith("Joining sales Wi-Fi") == true
        }
        val saved = runBlocking { kitchen.g.settings.current() }
        assertEquals(listOf(good.ip, good.transportToken, good.certificatePin), listOf(saved.hostIp, saved.transportToken, saved.hostCertificatePin))
        // The same payload with a different pairing token is refused once a pairing has been
        // saved.
        scan(good.copy(token = "another-sales-installation").encode())
        assertTrue(setup.ui.value.message!!.startsWith("This QR belongs to a different sales installation."))

        // The kitchen role, then this machine's loopback address typed as the host.
        setup.chooseRole(DeviceRole.KITCHEN_CLIENT)
        waitUntil("the kitchen role") { kitchen.g.settings.current().role == DeviceRole.KITCHEN_CLIENT }
        // The scanned ip need not be this machine, so the loopback address is typed before
        // connecting.
        setup.setHostIp("127.0.0.1")
        setup.saveAndConnect()
        connected()
        waitUntil("the settings screen to show it connected") { setup.ui.value.clientState.status == ConnectionStatus.CONNECTED }
        // The sales tablet's menu arrives as the kitchen's standby menu.
        waitUntil("the standby menu") { kitchen.g.catalog.standbyMenu.value?.products?.map { it.name } == listOf("Cone") }
    }

    @Test
    fun `an order taken on the sales tablet reaches the kitchen and a kitchen status change reaches the sales tablet`() {
        host()
        kitchenConnects()
        connected()
        val order = sale()
        // The order reaches the kitchen board's preparing list with no call made on the kitchen
        // side.
        waitUntil("the order on the kitchen board") { kitchen.kitchen.ui.value.preparing.any { it.id == order.id } }

        val board = kitchen.kitchen
        // single also fails if the order appears twice. After this advance the sales tablet's copy
        // is expected to read PREPARING.
        board.advance(board.ui.value.preparing.single { it.id == order.id })
        waitUntil("the status on the sales tablet") { sales.g.orders.getOrder(order.id)?.status == OrderStatus.PREPARING }
        // An empty outbox shows that the kitchen has nothing left queued to send.
        waitUntil("the kitchen outbox to empty") { kitchen.coordinator.clientState.value.pendingOutbox == 0 }
    }

    @Test
    fun `the sales tablet refuses a kitchen with a wrong transport token`() {
        host()
        // A token of the right length that differs from the saved one.
        kitchenConnects(token = "f".repeat(64))
        refusedWith("Scan the sales tablet QR again to pair this kitchen tablet.")
    }

    @Test
    fun `the sales tablet refuses a kitchen of another business`() {
        // Written before host and before anything touches the kitchen's lazily built OwnerSync, so
        // that sync starts with this other owner id.
        DevicePrivateFile(kitchen.context, "owner-sync.v1", "stallumi.owner-sync.v1", "stallumi-owner-sync-v1")
            .write(appJson.encodeToString(SyncConfig.serializer(), SyncConfig(url = "https://owner.example", ownerId = "other-owner")))
        host()
        kitchenConnects()
        refusedWith("These tablets belong to different businesses. Use the same business account on both tablets.")
    }

    @Test
    fun `the kitchen refuses a sales tablet whose certificate does not match the pin`() {
        host()
        // A pin of the right length that matches no certificate. The kitchen ends the handshake
        // itself, so the server never counts it as a client.
        kitchenConnects(pin = "0".repeat(64))
        waitUntil("the failed handshake") { kitchen.coordinator.clientState.value.lastError != null }
        assertEquals("Server certificate does not match the paired sales tablet", kitchen.coordinator.clientState.value.lastError)
        assertNotEquals(ConnectionStatus.CONNECTED, kitchen.coordinator.clientState.value.status)
        assertEquals(0, sales.coordinator.serverState.value.connectedClients)
    }

    @Test
    fun `the link pauses, resumes, restarts and resets, and the kitchen reconnects and asks for a sync`() {
        host()
        kitchenConnects()
        connected()

        // stopAll pauses the link. The kitchen must notice the loss, and applyRole then starts the
        // server again from the saved settings.
        sales.coordinator.stopAll()
        waitUntil("the pause") { !sales.coordinator.serverState.value.isRunning && kitchen.coordinator.clientState.value.status != ConnectionStatus.CONNECTED }
        sales.coordinator.applyRole()
        // The kitchen is told to reconnect rather than the test waiting for any retry.
        kitchen.coordinator.reconnectClient()
        connected()

        // restart drops the kitchen as well, so the kitchen is reconnected by hand again.
        sales.coordinator.restart()
        waitUntil("the restart") { kitchen.coordinator.clientState.value.status != ConnectionStatus.CONNECTED }
        kitchen.coordinator.reconnectClient()
        connected()

        // An order the kitchen lost comes back when it asks for a sync, sooner than the 5 s periodic sync.
        val order = sale()
        waitUntil("the order on the kitchen") { kitchen.g.orders.getOrder(order.id) != null }
        // Deletes every order row straight from the kitchen database, so only a sync can refill
        // it.
        kitchen.g.db.openHelper.writableDatabase.execSQL("DELETE FROM orders")
        kitchen.kitchen.requestSync()
        // Two seconds is below the 5 s periodic sync, so success shows that requestSync itself
        // brought the order back.
        waitUntil("the synced order", seconds = 2) { kitchen.g.orders.getOrder(order.id) != null }

        // A new join code signs the paired kitchen out.
        val old = runBlocking { sales.g.settings.current().transportToken }
        // Blanking the token before restart makes the sales tablet issue a new one. The kitchen
        // still holds the old token and must be refused.
        runBlocking { sales.g.settings.update { it.copy(transportToken = "") } }
        sales.coordinator.restart()
        waitUntil("the new join code") { sales.g.settings.current().transportToken.let { it.isNotBlank() && it != old } }
        kitchen.coordinator.reconnectClient()
        refusedWith("Scan the sales tablet QR again to pair this kitchen tablet.")
    }
}

/*
 * Builds whole tablets inside one Robolectric process so that two can run side by side.
 * TabletContext moves files, no-backup files, databases and preferences under a directory named
 * after the tablet. Tablet wires the test graph, TLS, server, client and coordinator over that
 * context, and creates the owner sync and both screen models only on first use. freePort and
 * waitUntil are the shared helpers the link tests use to pick a port and to poll for results that
 * arrive asynchronously.
 */
package com.talveto.pos.network

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.TestClock
import com.talveto.pos.TestGraph
import com.talveto.pos.data.backup.BackupManager
import com.talveto.pos.domain.usecase.AdvanceOrderStatusUseCase_Factory
import com.talveto.pos.domain.usecase.CancelOrderUseCase_Factory
import com.talveto.pos.domain.usecase.ObservePreparingOrdersUseCase_Factory
import com.talveto.pos.domain.usecase.ObserveReadyOrdersUseCase_Factory
import com.talveto.pos.domain.usecase.ObserveRecentOrdersUseCase_Factory
import com.talveto.pos.domain.usecase.SetOrderStatusUseCase_Factory
import com.talveto.pos.network.client.PosClient
import com.talveto.pos.network.discovery.HotspotManager
import com.talveto.pos.network.discovery.LocalLink
import com.talveto.pos.network.discovery.NetworkInfoProvider
import com.talveto.pos.network.server.PosServer
import com.talveto.pos.owner.OwnerSync
import com.talveto.pos.owner.OwnerSync_Factory
import com.talveto.pos.presentation.kitchen.KitchenViewModel_Factory
import com.talveto.pos.presentation.setup.SetupViewModel_Factory
import com.talveto.pos.printer.PrinterManager_Factory
import com.talveto.pos.printer.ReceiptFormatter_Factory
import com.talveto.pos.security.TabletTls
import com.talveto.pos.service.PosServiceController
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** One tablet's storage inside the test process: its own files, no-backup files, databases and preferences. */
class TabletContext(base: Context, private val name: String) : ContextWrapper(base) {
    /**
     * A sibling of the shared files directory named tablet plus the name, so two tablets never
     * write to the same path.
     */
    private val root = File(base.filesDir.parentFile, "tablet-$name")
    /**
     * Creates the subdirectory on every call, so callers can write to it at once.
     */
    private fun dir(sub: String) = File(root, sub).apply { mkdirs() }
    /**
     * Returning this keeps any code that asks for the application context inside this tablet's
     * storage rather than the shared one.
     */
    override fun getApplicationContext(): Context = this
    override fun getFilesDir() = dir("files")
    override fun getNoBackupFilesDir() = dir("no_backup")
    override fun getDataDir() = root.apply { mkdirs() }
    override fun getDatabasePath(db: String) = File(dir("databases"), db)
    /**
     * The name prefix keeps each tablet's preferences apart, because these files are not moved by
     * the directory overrides above.
     */
    override fun getSharedPreferences(prefs: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$prefs", mode)
}

/** One tablet: the real data, network and screen-model classes, wired as the app's Dagger component wires them. */
class Tablet(name: String) {
    val context = TabletContext(ApplicationProvider.getApplicationContext(), name)
    /**
     * Each tablet has its own TestClock.
     */
    val g = TestGraph(context, TestClock())
    /**
     * Lazy, and handed to the server and the client as a lambda, so it is built on first use. A
     * test can therefore write the owner-sync file before it exists.
     */
    val ownerSync: OwnerSync by lazy { OwnerSync_Factory.newInstance(context, g.orders, g.catalog, g.settings, g.access) }
    val tls = TabletTls()
    private val link = LocalLink(context)
    val server = PosServer(tls, g.orders, g.catalog, g.settings) { ownerSync }
    val client = PosClient(context, g.orders, g.db.outboxDao(), g.dispatchers, g.clock, g.settings, g.catalog, link) { ownerSync }
    /**
     * Server, client, hotspot and network info all go into the coordinator, which the tests use to
     * start, stop and restart the link.
     */
    val coordinator = PosCoordinator(server, client, HotspotManager(context, g.dispatchers), g.settings, NetworkInfoProvider(), link, g.dispatchers)
    val setup by lazy {
        val printers = PrinterManager_Factory.newInstance(context, g.settings, ReceiptFormatter_Factory.newInstance(), ownerSync, g.dispatchers, g.db)
        SetupViewModel_Factory.newInstance(g.settings, g.access, coordinator, printers, PosServiceController(context), g.catalog,
            BackupManager(context, g.catalog, g.settings, g.orders, g.db, g.dispatchers, g.access), tls)
    }
    val kitchen by lazy {
        val o = g.orders
        KitchenViewModel_Factory.newInstance(ObservePreparingOrdersUseCase_Factory.newInstance(o), ObserveReadyOrdersUseCase_Factory.newInstance(o),
            ObserveRecentOrdersUseCase_Factory.newInstance(o), AdvanceOrderStatusUseCase_Factory.newInstance(o),
            SetOrderStatusUseCase_Factory.newInstance(o), CancelOrderUseCase_Factory.newInstance(o), client, coordinator, g.settings)
    }
}

/**
 * Binding port 0 lets the system pick a free port. The socket is then closed and only the number
 * is returned.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Runs the main looper (screen models, the service) and waits, at most [seconds], for [check]. */
fun waitUntil(what: String, seconds: Int = 20, detail: () -> String = { "" }, check: suspend () -> Boolean) {
    // The deadline in wall-clock milliseconds: seconds times 1000 from now.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Idling the main looper first runs any work posted by screen models or the service before
        // the check reads its state.
        shadowOf(Looper.getMainLooper()).idle()
        // The check runs before the deadline test, so it always gets at least one attempt. A
        // suspend check is run with runBlocking on this thread.
        if (runBlocking { check() }) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what ${detail()}")
        // A 25 ms pause between polls gives background threads time to progress.
        Thread.sleep(25)
    }
}

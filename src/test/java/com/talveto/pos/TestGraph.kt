package com.talveto.pos

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.core.Clock
import com.talveto.pos.core.DefaultDispatcherProvider
import com.talveto.pos.data.catalog.ProductCatalog
import com.talveto.pos.data.repository.CashShiftRepository_Factory
import com.talveto.pos.data.repository.OrderRepositoryImpl_Factory
import com.talveto.pos.data.repository.SettingsRepositoryImpl_Factory
import com.talveto.pos.di.CoreModule
import com.talveto.pos.di.DatabaseModule
import com.talveto.pos.security.OwnerAccess_Factory
import com.talveto.pos.security.PrivateSettingsStore_Factory

/** A clock the test moves by hand; its day is the UTC date of [now]. */
class TestClock(var now: Long = 1_780_000_000_000L) : Clock {
    override fun now(): Long = now
    override fun dayKey(): String = java.time.Instant.ofEpochMilli(now).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString()
}

/** The data layer wired as the app's Dagger component wires it, with the same modules and factories, but a test clock. */
class TestGraph(val context: Context = ApplicationProvider.getApplicationContext(), val clock: TestClock = TestClock()) {
    val dispatchers = DefaultDispatcherProvider()
    val db = DatabaseModule.provideDatabase(context)
    val access = OwnerAccess_Factory.newInstance(context)
    val dataStore = DatabaseModule.provideDataStore(context)
    val settings = SettingsRepositoryImpl_Factory.newInstance(dataStore, PrivateSettingsStore_Factory.newInstance(context))
    val orders = OrderRepositoryImpl_Factory.newInstance(DatabaseModule.provideOrderDao(db), clock, dispatchers, db, settings, access)
    val cash = CashShiftRepository_Factory.newInstance(db, settings, clock, dispatchers, access)
    val catalog by lazy { ProductCatalog(context, CoreModule.provideJson(), dispatchers, access) }
}

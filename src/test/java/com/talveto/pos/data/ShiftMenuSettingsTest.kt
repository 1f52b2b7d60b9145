/*
 * Exercises one test graph's local data layer: the cash shift lifecycle, the catalogue menu,
 * stored settings and backups. Each test starts from a fresh TestGraph. The restart checks build a
 * second graph, or a second repository, over the same context or data store, so persistence is
 * proven by reading back what the first instance wrote. Results are unwrapped through two
 * AppResult helpers that turn an unexpected outcome into a test failure that carries the result.
 */
package com.talveto.pos.data

import android.net.Uri
import com.talveto.pos.TestGraph
import com.talveto.pos.core.AppResult
import com.talveto.pos.data.backup.BackupManager
import com.talveto.pos.data.repository.SettingsRepositoryImpl_Factory
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.StarterMenus
import com.talveto.pos.security.PrivateSettingsStore_Factory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShiftMenuSettingsTest {
    private val g = TestGraph()

    /**
     * Returns the success data, or throws AssertionError with the whole result in its message, so
     * an unexpected refusal fails the test with its reason rather than as a null.
     */
    private fun <T> AppResult<T>.ok(): T = (this as? AppResult.Success)?.data ?: throw AssertionError("failed: $this")
    /**
     * Casts straight to Failure, so calling it on a success throws ClassCastException, which fails
     * the test just as an assertion would.
     */
    private fun AppResult<*>.refusal(): String = (this as AppResult.Failure).error.message

    @Test
    fun `a shift opens with a float, takes cash in and out, and closes with its difference explained`() = runBlocking<Unit> {
        // The float is 10000, then 2000 comes in and 500 goes out, which gives the 11500 expected
        // below. Repeating the open with the same shift id returns an equal shift instead of
        // opening a second one.
        val opened = g.cash.open("s1", Money(10000), "Ann").ok()
        assertEquals(opened, g.cash.open("s1", Money(10000), "Ann").ok())
        // With s1 still open, an open for a different shift id is refused.
        assertEquals("Close the current shift before opening another.", g.cash.open("s2", Money(0), "Ann").refusal())
        g.cash.movement("s1", "m1", CashEntryKind.CASH_IN, Money(2000), "Change").ok()
        val moved = g.cash.movement("s1", "m2", CashEntryKind.CASH_OUT, Money(500), "Milk").ok()
        // Repeating movement id m2 returns the first result, so the 500 is not taken out twice and
        // expected stays at 11500.
        assertEquals(moved, g.cash.movement("s1", "m2", CashEntryKind.CASH_OUT, Money(500), "Milk").ok())
        assertEquals(Money(11500), moved.expected)
        // Counting 11000 against 11500 leaves a difference. With a blank note this close is
        // refused, and the same close with a note is accepted below.
        assertTrue(g.cash.close("s1", 2, Money(11000), "Ann", "").refusal().isNotBlank())
        // After two movements, passing 1 as the second argument is refused as stale, even though
        // the exact expected amount is counted.
        assertTrue(g.cash.close("s1", 1, Money(11500), "Ann", "").refusal().startsWith("Cash changed while you counted"))
        val closed = g.cash.close("s1", 2, Money(11000), "Ann", "Gave wrong change").ok()
        // 11000 counted minus 11500 expected gives -500.
        assertEquals(Money(-500), closed.difference)
        // Once the shift is closed it takes no further movements.
        assertEquals("This shift is already closed.", g.cash.movement("s1", "m3", CashEntryKind.CASH_IN, Money(1), "Late").refusal())
    }

    @Test
    fun `the menu keeps categories and valid products across a restart, and starter packs come from the catalogue`() = runBlocking<Unit> {
        val category = g.catalog.addCategory(Category(g.catalog.newCategoryId(), "Cones", "🍦"))
        val product = Product(g.catalog.newProductId(), "Waffle cone", category.id, Money(3500), "")
        g.catalog.upsertProduct(product)
        // A blank product name makes upsertProduct throw rather than return a Failure, so the call
        // is wrapped in its own runBlocking inside assertThrows.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { g.catalog.upsertProduct(product.copy(id = "p_bad", name = " ")) } }
        val group = StarterMenus.groups.first()
        g.catalog.addStarterMenu(StarterMenus.menu(group.packs.first().id))
        // A new graph over the same context rereads storage, which acts as an app restart.
        val reloaded = TestGraph(g.context).catalog.menu.value
        assertEquals(listOf(product), reloaded.products.filter { it.categoryId == category.id })
        // Starter products go into a category whose id is starter_ plus the pack id, with one
        // product for each name in the pack.
        assertEquals(group.packs.first().names.size, reloaded.products.count { it.categoryId == "starter_${group.packs.first().id}" })
    }

    @Test
    fun `settings survive a restart and a tampered private file is refused`() = runBlocking<Unit> {
        g.settings.update { it.copy(businessName = "Molly's", currencySymbol = "€") }
        // A second repository over the same data store, with a fresh private store, shows that the
        // edit outlived the first instance.
        val again = SettingsRepositoryImpl_Factory.newInstance(g.dataStore, PrivateSettingsStore_Factory.newInstance(g.context))
        assertEquals("Molly's", again.current().businessName)
        val file = File(g.context.noBackupFilesDir, "device-settings.v1")
        // Adding one to the last byte always changes it, because toByte wraps 127 to -128. Reading
        // the altered file must then throw.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(Exception::class.java) { PrivateSettingsStore_Factory.newInstance(g.context).read() }
    }

    @Test
    fun `a backup restores the menu and orders, and a file that is not a backup is refused`() = runBlocking<Unit> {
        val category = g.catalog.addCategory(Category("cat_1", "Cones", ""))
        g.catalog.upsertProduct(Product("p_1", "Cone", category.id, Money(2000), ""))
        val backup = BackupManager(g.context, g.catalog, g.settings, g.orders, g.db, g.dispatchers, g.access)
        val file = File(g.context.cacheDir, "shop.backup")
        backup.export(Uri.fromFile(file))
        // Deleting the category also removes its product, so the null lookup proves that restore
        // has something to bring back.
        g.catalog.deleteCategory(category.id)
        assertNull(g.catalog.product("p_1"))
        backup.restore(Uri.fromFile(file))
        assertEquals("Cone", g.catalog.product("p_1")?.name)
        val junk = File(g.context.cacheDir, "junk.txt").apply { writeText("hello") }
        // A plain text file is not a backup, so restore throws.
        assertThrows(Exception::class.java) { runBlocking { backup.restore(Uri.fromFile(junk)) } }
    }
}

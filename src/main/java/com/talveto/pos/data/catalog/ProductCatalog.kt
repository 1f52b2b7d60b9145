/*
 * Keeps the point-of-sale menu of categories, products and photo paths in JSON files under the
 * app's files directory, and exposes it as StateFlows. Each edit runs on the IO dispatcher under
 * one mutex, writes the new MenuData through AtomicFile to the main file and a last-good copy, and
 * only then updates the flow. A separate standby menu received from sync is stored with its photos
 * saved by content hash, and restoreMenu can promote it to the main menu. exportMenu goes the
 * other way and inlines photos as Base64. A read failure at startup sets storageError, and persist
 * refuses to write until a restore clears it.
 */
package com.talveto.pos.data.catalog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.Base64
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.validationError
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.security.OwnerAccess
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class ProductCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
    private val json: Json,
    private val dispatchers: DispatcherProvider,
    private val access: OwnerAccess = OwnerAccess(context),
) : CatalogRepository {

    /**
     * Main menu file; AtomicFile keeps its ".bak" beside it during writes.
     */
    private val menuFile by lazy { File(context.filesDir, "menu.json") }
    /**
     * Created on first access, so later image writes can assume the directory exists.
     */
    private val imageDir by lazy { File(context.filesDir, "menu_images").apply { mkdirs() } }
    /**
     * Non-null means the main file could not be read at startup; persist checks this before every
     * write.
     */
    private val _storageError = MutableStateFlow<String?>(null)
    override val storageError: StateFlow<String?> = _storageError.asStateFlow()
    /**
     * Serialises each read-modify-write of _menu and its files, so two concurrent edits cannot
     * both start from the same snapshot and lose one change.
     */
    private val mutex = Mutex()
    private val standbyFile by lazy { File(context.filesDir, "standby-menu.json") }

    /**
     * Must be declared after _storageError, because loadOrSeed runs during construction and may
     * set that flow.
     */
    private val _menu = MutableStateFlow(loadOrSeed())
    override val menu: StateFlow<MenuData> = _menu.asStateFlow()
    /**
     * A missing or unreadable standby file yields null instead of failing construction.
     */
    private val _standby = MutableStateFlow<MenuData?>(runCatching { readMenu(standbyFile) }.getOrNull())
    override val standbyMenu = _standby.asStateFlow()

    /**
     * openRead uses AtomicFile's backup when an earlier write was interrupted.
     */
    private fun readMenu(file: File): MenuData = AtomicFile(file).openRead().bufferedReader().use { json.decodeFromString(MenuData.serializer(), it.readText()) }

    private fun loadOrSeed(): MenuData {
        // Copies only if the target is absent; later starts hit overwrite = false, and runCatching
        // swallows the resulting error.
        if (menuFile.exists()) runCatching { menuFile.copyTo(File(context.filesDir, "menu-before-1.1.json"), overwrite = false) }
        // Nothing stored yet (not even an AtomicFile backup): start from an empty menu
        if (!menuFile.exists() && !File(menuFile.path + ".bak").exists()) return MenuData().also { persist(it) }
        // On a decode failure the main file is left untouched, and the set error makes persist
        // throw, so it is not overwritten.
        return runCatching { readMenu(menuFile) }.getOrElse {
            _storageError.value = "Menu could not be read. Your original file has been preserved. Restore a backup before editing."
            // The screen shows the last-good copy, or an empty menu if that also fails.
            runCatching { readMenu(File(context.filesDir, "menu-last-good.json")) }.getOrElse { MenuData() }
        }
    }

    private fun persist(data: MenuData) {
        // Throws IllegalStateException carrying the stored message.
        check(_storageError.value == null) { _storageError.value.orEmpty() }
        // Main file first, then last-good; if the second write fails, the main file already holds
        // the new data.
        atomicWrite(menuFile, json.encodeToString(MenuData.serializer(), data))
        atomicWrite(File(context.filesDir, "menu-last-good.json"), json.encodeToString(MenuData.serializer(), data))
    }

    /**
     * finishWrite commits the whole text at once; on any error failWrite discards the partial file
     * and the exception propagates, so callers skip updating their flow.
     */
    private fun atomicWrite(file: File, text: String) { val atomic = AtomicFile(file); val stream = atomic.startWrite(); try { stream.write(text.toByteArray()); atomic.finishWrite(stream) } catch (e: Throwable) { atomic.failWrite(stream); throw e } }


    /**
     * Works from one snapshot of menu.value, taken without the lock.
     */
    override suspend fun exportMenu(): MenuTransfer = withContext(dispatchers.io) {
        val current = menu.value
        val images = linkedMapOf<String, String>()
        val exported = current.products.map { product ->
            val file = product.image?.let(::File)?.takeIf { it.exists() && it.length() <= 1_000_000 }
            // Only kept photos use an index: if the second product's photo is skipped, the third
            // gets image_1.jpg.
            val name = file?.let { "image_${images.size}.jpg" }
            if (file != null && name != null) images[name] = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            product.copy(image = name)
        }
        val transfer = MenuTransfer(current.copy(products = exported), images)
        // The cap counts Base64 characters. One 1,000,000-byte photo encodes to 1,333,336
        // characters, so eleven such photos fit and twelve do not.
        require(images.values.sumOf(String::length) <= 16_000_000) { "Menu photos exceed sync limit; reduce photo sizes." }
        transfer
    }
    override suspend fun receiveStandby(transfer: MenuTransfer) { withContext(dispatchers.io) { mutex.withLock { storeStandby(transfer) } } }

    /** Stores the transfer as the standby menu; the caller holds the mutex. */
    private fun storeStandby(transfer: MenuTransfer) {
        // The same size caps apply to incoming data as to exports.
        require(transfer.images.values.sumOf(String::length) <= 16_000_000); val dir = File(context.filesDir, "standby_images").also(File::mkdirs)
        // Image names with no key in images become null. Files are named by SHA-256 hex, so
        // identical photos share one file and an existing file is not rewritten.
        val data = transfer.menu.copy(products = transfer.menu.products.map { p -> val bytes = p.image?.let(transfer.images::get)?.let { Base64.decode(it, Base64.DEFAULT) }; p.copy(image = bytes?.let { require(it.size <= 1_000_000); val h = MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) }; File(dir, "$h.jpg").apply { if (!exists()) writeBytes(it) }.absolutePath }) })
        // The flow changes only after the file write succeeds.
        atomicWrite(standbyFile, json.encodeToString(MenuData.serializer(), data)); _standby.value = data
    }

    /**
     * The old standby is captured before storeStandby replaces it, and put back below. Both run
     * under the same lock, so a standby synced meanwhile is neither restored nor lost.
     */
    override suspend fun restoreMenu(transfer: MenuTransfer) { withContext(dispatchers.io) { access.requireOwner(); mutex.withLock { val old = _standby.value; storeStandby(transfer)
        // Keeps a timestamped copy of the current main file before it is replaced.
        if (menuFile.exists()) menuFile.copyTo(File(context.filesDir, "menu-before-restore-${System.currentTimeMillis()}.json"), overwrite = false)
        // Writes both files directly rather than through persist, whose check would throw while a
        // storage error is set. The error is then cleared.
        val restored = requireNotNull(_standby.value); atomicWrite(menuFile, json.encodeToString(MenuData.serializer(), restored)); atomicWrite(File(context.filesDir, "menu-last-good.json"), json.encodeToString(MenuData.serializer(), restored)); _storageError.value = null; _menu.value = restored
        // With no earlier standby, the file is deleted so the next start also loads null.
        if (old == null) standbyFile.delete() else atomicWrite(standbyFile, json.encodeToString(MenuData.serializer(), old)); _standby.value = old
    } } }

    /**
     * Optimistic check: the edit is applied only if the menu still equals the snapshot the caller
     * started from.
     */
    override suspend fun applyOwnerPublication(expected: MenuData, transfer: MenuTransfer) = withContext(dispatchers.io) { mutex.withLock {
        check(_menu.value == expected) { "Local menu changed during sync. No remote edits were applied." }
        // Duplicate category or product ids reject the whole publication.
        require(transfer.menu.categories.map { it.id }.distinct().size == transfer.menu.categories.size)
        require(transfer.menu.products.map { it.id }.distinct().size == transfer.menu.products.size)
        require(transfer.images.values.sumOf(String::length) <= 16_000_000)
        // Each product must pass validation, point to a category in the transfer and, if it names
        // a photo, find that photo in images.
        transfer.menu.products.forEach { product -> require(product.validationError() == null) { product.validationError().orEmpty() }; val category = transfer.menu.categories.firstOrNull { it.id == product.categoryId }; require(category != null); product.image?.let { require(it in transfer.images) { "Published menu is missing a product photo. Local menu preserved." } } }
        val associated = transfer.menu.copy(products = transfer.menu.products.map { product ->
            val bytes = product.image?.let(transfer.images::get)?.let { Base64.decode(it, Base64.DEFAULT) }
            // Stored in the main image directory with a "remote-" prefix, deduplicated by content
            // hash.
            val img = bytes?.let { require(it.size <= 1_000_000); val h = MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) }; File(imageDir, "remote-$h.jpg").apply { if (!exists()) writeBytes(it) }.absolutePath }
            product.copy(image = img)
        })
        // persist throws while storageError is set, leaving _menu unchanged.
        persist(associated); _menu.value = associated
    } }
    /**
     * Read the current flow value without locking, so they may reflect a menu that an edit is
     * about to replace.
     */
    override fun categories(): List<Category> = menu.value.categories
    override fun products(): List<Product> = menu.value.products
    override fun productsByCategory(categoryId: String): List<Product> = menu.value.products.filter { it.categoryId == categoryId }
    override fun product(id: String): Product? = menu.value.products.firstOrNull { it.id == id }

    override suspend fun upsertProduct(product: Product) = withContext(dispatchers.io) {
        // Ownership is checked again once the lock is held, so time spent waiting on the lock
        // cannot skip the check.
        access.requireOwner(); mutex.withLock { access.requireOwner(); val current = _menu.value
            require(product.validationError() == null) { product.validationError().orEmpty() }; require(current.categories.any { it.id == product.categoryId }) { "Choose an existing category." }
            // An existing id is replaced in place and keeps its position; a new id is appended.
            val products = if (current.products.any { it.id == product.id }) current.products.map { if (it.id == product.id) product else it } else current.products + product
            val updated = current.copy(products = products); persist(updated); _menu.value = updated }
    }

    override suspend fun deleteProduct(id: String) = withContext(dispatchers.io) {
        // An unknown id still rewrites the files with an unchanged product list.
        access.requireOwner(); mutex.withLock { access.requireOwner(); val current = _menu.value; val updated = current.copy(products = current.products.filterNot { it.id == id }); persist(updated); _menu.value = updated }
    }

    override suspend fun addStarterMenu(menu: MenuData) = withContext(dispatchers.io) {
        access.requireOwner(); mutex.withLock { access.requireOwner(); val current = _menu.value
            require(menu.categories.isNotEmpty() && menu.products.isNotEmpty()) { "Choose a starter menu." }
            // Categories need non-blank ids and names, and ids must be unique within the starter
            // menu.
            require(menu.categories.all { it.id.isNotBlank() && it.name.isNotBlank() } && menu.categories.map { it.id }.distinct().size == menu.categories.size && menu.products.map { it.id }.distinct().size == menu.products.size)
            // All or nothing: a single id already present in the current menu refuses the whole
            // starter.
            require(menu.categories.none { category -> current.categories.any { it.id == category.id } }) { "This starter menu has already been added." }
            require(menu.products.none { product -> current.products.any { it.id == product.id } }) { "This starter menu has already been added." }
            menu.products.forEach { product -> require(product.validationError() == null) { product.validationError().orEmpty() }; require(menu.categories.any { it.id == product.categoryId }) }
            val updated = current.copy(categories = current.categories + menu.categories, products = current.products + menu.products); persist(updated); _menu.value = updated }
    }

    /**
     * Appends the category as given and returns the same object once the write succeeds.
     */
    override suspend fun addCategory(category: Category): Category = withContext(dispatchers.io) { access.requireOwner(); mutex.withLock { access.requireOwner(); val new = _menu.value.copy(categories = _menu.value.categories + category); persist(new); _menu.value = new }; category }

    override suspend fun deleteCategory(id: String) = withContext(dispatchers.io) {
        access.requireOwner(); mutex.withLock { access.requireOwner(); val current = _menu.value
            // Products in the deleted category go too, so no product points at a missing category.
            val updated = current.copy(categories = current.categories.filterNot { it.id == id }, products = current.products.filterNot { it.categoryId == id })
            persist(updated); _menu.value = updated }
    }

    /**
     * Runs without the mutex; each call gets a fresh UUID name, so calls do not share a file.
     */
    override suspend fun saveImage(bytes: ByteArray): String = withContext(dispatchers.io) {
        access.requireOwner()
        val file = File(imageDir, "img_${UUID.randomUUID()}.jpg")
        // Bytes that do not decode as an image are stored unchanged.
        val bitmap = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        if (bitmap == null) file.writeBytes(bytes) else {
            // Caps the longest side at 600 pixels: 1200x800 gives scale 0.5 and 600x400, while
            // 300x200 keeps scale 1.
            val scale = minOf(1f, 600f / maxOf(bitmap.width, bitmap.height))
            // For 6000x5, scale 0.1 gives height 0.5, which truncates to 0, so it is raised to 1.
            val target = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            file.outputStream().use { target.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
        file.absolutePath
    }

    /**
     * Takes the first 8 characters of the UUID, which are hex digits.
     */
    override fun newProductId(): String = "p_" + UUID.randomUUID().toString().take(8)
    override fun newCategoryId(): String = "cat_" + UUID.randomUUID().toString().take(8)
}

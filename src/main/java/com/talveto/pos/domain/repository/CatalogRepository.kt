/*
 * Contract for catalog storage. The live menu, an optional standby menu and the latest storage
 * error are observed as StateFlows. Lookups are synchronous, while edits, image saving and menu
 * import and export suspend.
 */
package com.talveto.pos.domain.repository

import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Product
import kotlinx.coroutines.flow.StateFlow

interface CatalogRepository {
    val menu: StateFlow<MenuData>
    val standbyMenu: StateFlow<MenuData?>
    val storageError: StateFlow<String?>
    fun categories(): List<Category>
    fun products(): List<Product>
    fun product(id: String): Product?
    fun productsByCategory(categoryId: String): List<Product>
    suspend fun saveImage(bytes: ByteArray): String
    suspend fun upsertProduct(product: Product)
    suspend fun deleteProduct(id: String)
    suspend fun addCategory(category: Category): Category
    suspend fun deleteCategory(id: String)
    suspend fun addStarterMenu(menu: MenuData)
    suspend fun restoreMenu(transfer: MenuTransfer)
    suspend fun exportMenu(): MenuTransfer
    suspend fun receiveStandby(transfer: MenuTransfer)
    /**
     * Implementations that don't override this fail with IllegalStateException, so callers must
     * expect that error.
     */
    suspend fun applyOwnerPublication(expected: MenuData, transfer: MenuTransfer) {
        error("Remote publication unsupported")
    }
    fun newCategoryId(): String
    fun newProductId(): String
}

/*
 * Adapts a per-product content-type lambda into a lookup by list index over items.
 */
package com.talveto.pos.presentation.costing

import com.talveto.pos.domain.model.Product

class CostingItemsContentType(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-product key lambda into a lookup by list index over items.
 */
package com.talveto.pos.presentation.costing

import com.talveto.pos.domain.model.Product

class CostingItemsKey(
    private val key: (Product) -> Any,
    private val items: List<Product>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

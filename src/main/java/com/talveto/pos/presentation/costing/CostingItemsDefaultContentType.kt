package com.talveto.pos.presentation.costing

// Default content type: every item reports the same (null) type.
object CostingItemsDefaultContentType : Function1<Any?, Void?> {
    /**
     * Ignores the item, so the content type never differs between items.
     */
    override fun invoke(item: Any?): Void? = null
}

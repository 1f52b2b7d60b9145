package com.talveto.pos.presentation.kitchen

// Default content type for grid items: none.
object NoContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item shares the null value.
     */
    override fun invoke(item: Any?): Any? = null
}

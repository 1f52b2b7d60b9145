package com.talveto.pos.presentation.menu

// Default content type for grid items: no type for any item.
internal object MenuManagerDefaultContentType : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item, even null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}

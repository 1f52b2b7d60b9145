package com.talveto.pos.presentation.menu

// Maps a grid index to the content type of the item at that index.
internal class MenuManagerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * A null result is passed on unchanged. The index must lie within items.
     */
    override fun invoke(index: Int): Any? = (contentType)(
        (items)[index]
    )
}

package com.talveto.pos.presentation.menu

// Maps a grid index to the key of the item at that index.
internal class MenuManagerItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the list lookup throws before the key function runs.
     */
    override fun invoke(index: Int): Any = (key)(
        (items)[index]
    )
}

package com.talveto.pos.presentation.reports

/** Maps a list index to the [key] of the item at that position. */
private class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the range of items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}

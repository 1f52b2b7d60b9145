package com.talveto.pos.presentation.kitchen

// Maps a grid index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key function must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

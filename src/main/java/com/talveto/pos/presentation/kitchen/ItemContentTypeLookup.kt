/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.talveto.pos.presentation.kitchen

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

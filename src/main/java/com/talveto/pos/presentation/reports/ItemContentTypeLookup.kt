package com.talveto.pos.presentation.reports

/** Maps a list index to the [contentType] of the item at that position. */
private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // A null content type is allowed; an out-of-range index throws.
        return contentType(items[p1])
    }
}

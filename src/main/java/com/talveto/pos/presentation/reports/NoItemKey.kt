/*
 * A function that ignores its argument and always returns null.
 */
package com.talveto.pos.presentation.reports

private object NoItemKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}

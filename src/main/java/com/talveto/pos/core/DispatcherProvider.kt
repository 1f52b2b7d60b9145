/*
 * Hands out the coroutine dispatcher for blocking work; the default implementation always returns
 * Dispatchers.IO, and callers switch to it with withContext.
 */
package com.talveto.pos.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.inject.Inject

/** Where blocking work runs; replaceable in tests. */
interface DispatcherProvider {
    val io: CoroutineDispatcher
}

class DefaultDispatcherProvider @Inject constructor() : DispatcherProvider {
    override val io: CoroutineDispatcher = Dispatchers.IO
}

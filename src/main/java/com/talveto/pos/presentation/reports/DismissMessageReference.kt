/*
 * Wraps a ReportsViewModel as a no-argument function whose invocation calls its dismissMessage.
 */
package com.talveto.pos.presentation.reports

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissMessageReference(obj: ReportsViewModel) :
    FunctionReferenceImpl(
        0,
        obj,
        ReportsViewModel::class.java,
        "dismissMessage",
        "dismissMessage()V",
        0
    ),
    Function0<Any?> {
    /**
     * The receiver is the view model passed to the constructor, so the cast holds.
     */
    override fun invoke() {
        (receiver as ReportsViewModel).dismissMessage()
    }
}

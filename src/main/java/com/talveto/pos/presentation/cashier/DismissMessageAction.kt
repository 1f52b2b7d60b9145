/*
 * Wraps the view model's message dismissal as a plain click callback.
 */
package com.talveto.pos.presentation.cashier

internal class DismissMessageAction(
    private val vm: CashierViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dismissMessage()
    }
}

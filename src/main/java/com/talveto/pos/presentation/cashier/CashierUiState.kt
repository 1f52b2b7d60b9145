/*
 * Holds one immutable snapshot of everything the cashier screen shows: the catalog, the cart and
 * its totals, the latest and active orders, checkout progress, and the server, client, printer and
 * hotspot status.
 */
package com.talveto.pos.presentation.cashier

import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.Product
import com.talveto.pos.network.ClientNetworkState
import com.talveto.pos.network.ServerNetworkState
import com.talveto.pos.network.discovery.HotspotState
import com.talveto.pos.printer.PrinterState

/**
 * Every field has a default, so CashierUiState() is a valid empty screen with zero money, no
 * selected category and no event. Subtotal and total are stored values, not computed from cart or
 * discount here, so they keep whatever a new state sets for them, usually through copy.
 */
data class CashierUiState(
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: String = "",
    val products: List<Product> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val discount: Money = Money.ZERO,
    val paymentMethod: PaymentMethod = PaymentMethod.DEFAULT,
    val currencySymbol: String = "R",
    val businessName: String = "",
    val businessLogo: String = "",
    val receiptFooter: String = "",
    val eventId: String? = null,
    val subtotal: Money = Money.ZERO,
    val total: Money = Money.ZERO,
    val lastOrder: Order? = null,
    val activeOrders: List<Order> = emptyList(),
    val isCheckingOut: Boolean = false,
    val message: String? = null,
    val serverState: ServerNetworkState = ServerNetworkState(),
    val printerState: PrinterState = PrinterState(),
    val hotspotState: HotspotState = HotspotState(),
    val isBackupSales: Boolean = false,
    val usesStandbyMenu: Boolean = false,
    val connection: ClientNetworkState = ClientNetworkState(),
)

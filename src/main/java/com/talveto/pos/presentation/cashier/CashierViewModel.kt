/*
 * Holds the cashier screen's state: it merges the catalog, settings, network, printer, QR payment
 * and active order flows into one CashierUiState, and turns cart edits, checkout, QR payment,
 * reprint, advance and cancel into state changes or use-case calls. Every state change goes
 * through mutate, which recomputes the visible products, subtotal and total after each transform,
 * so callers only set raw fields. Checkout and QR payment share the isCheckingOut flag, which
 * stops a second start while one is running. Failures surface as the message field, which stays
 * until dismissMessage or another message replaces it.
 */
package com.talveto.pos.presentation.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.KitchenRoute
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.NewOrderItemDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.SelectedModifier
import com.talveto.pos.domain.model.estimatedUnitCost
import com.talveto.pos.domain.model.selectionError
import com.talveto.pos.domain.model.stockUsage
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.domain.usecase.AdvanceOrderStatusUseCase
import com.talveto.pos.domain.usecase.CancelOrderUseCase
import com.talveto.pos.domain.usecase.CreateOrderUseCase
import com.talveto.pos.domain.usecase.ObserveActiveOrdersUseCase
import com.talveto.pos.network.PosCoordinator
import com.talveto.pos.owner.OwnerSync
import com.talveto.pos.printer.PrinterManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CashierViewModel @Inject constructor(
    private val catalog: CatalogRepository,
    private val createOrder: CreateOrderUseCase,
    private val advanceStatus: AdvanceOrderStatusUseCase,
    private val cancelOrder: CancelOrderUseCase,
    private val observeActiveOrders: ObserveActiveOrdersUseCase,
    private val printerManager: PrinterManager,
    private val coordinator: PosCoordinator,
    private val settingsRepository: SettingsRepository,
    val ownerSync: OwnerSync
) : ViewModel() {
    private val _ui = MutableStateFlow(CashierUiState())
    val ui: StateFlow<CashierUiState> = _ui.asStateFlow()

    /**
     * Each launch is an independent collector living as long as viewModelScope; their updates
     * arrive in no fixed order, and each merges only its own fields through mutate.
     */
    init {
        viewModelScope.launch {
            // A QR payment that reports a paid order becomes lastOrder; updates without a paid
            // value change nothing.
            ownerSync.qr.collect { payment ->
                payment.paid?.let { paid -> mutate { it.copy(lastOrder = paid) } }
            }
        }
        viewModelScope.launch {
            // Kitchen clients sell from the standby menu whenever one is available.
            combine(
                catalog.menu,
                catalog.standbyMenu,
                settingsRepository.settings
            ) { menu, standby, settings ->
                if (settings.role == DeviceRole.KITCHEN_CLIENT && standby != null) standby else menu
            }.collect { menu ->
                mutate {
                    // The current category is kept if the new menu still has it; otherwise
                    // selection falls back to the menu's first category, or to an empty id when
                    // the menu has no categories.
                    val selected = if (menu.categories.any { category -> category.id == it.selectedCategoryId }) {
                        it.selectedCategoryId
                    } else {
                        menu.categories.firstOrNull()?.id.orEmpty()
                    }
                    // The products list set here is replaced by mutate's own filter, which reads
                    // the menu straight from the catalog.
                    it.copy(
                        categories = menu.categories,
                        selectedCategoryId = selected,
                        products = menu.products.filter { product -> product.categoryId == selected },
                        eventId = menu.eventId
                    )
                }
            }
        }
        viewModelScope.launch { coordinator.serverState.collect { state -> mutate { it.copy(serverState = state) } } }
        viewModelScope.launch { coordinator.hotspotState.collect { state -> mutate { it.copy(hotspotState = state) } } }
        viewModelScope.launch { printerManager.state.collect { state -> mutate { it.copy(printerState = state) } } }
        viewModelScope.launch {
            observeActiveOrders().collect { orders -> mutate { it.copy(activeOrders = orders) } }
        }
        viewModelScope.launch {
            // isBackupSales uses the same role test as the menu choice above, and mutate reads
            // this flag to pick its menu.
            settingsRepository.settings.collect { settings ->
                mutate { it.copy(currencySymbol = settings.currencySymbol, businessName = settings.businessName, businessLogo = settings.businessLogo, receiptFooter = settings.collectionMessage, isBackupSales = settings.role == DeviceRole.KITCHEN_CLIENT) }
            }
        }
        viewModelScope.launch { coordinator.clientState.collect { state -> mutate { it.copy(connection = state) } } }
        // usesStandbyMenu only reports whether a standby menu exists, whatever the device role.
        viewModelScope.launch {
            // Backup sales (a kitchen tablet selling) use the saved sales menu whenever one exists.
            catalog.standbyMenu.collect { backup ->
                mutate { it.copy(usesStandbyMenu = backup != null) }
            }
        }
        viewModelScope.launch {
            // Null values are skipped, so a storage error that clears leaves its last message
            // shown until dismissed.
            catalog.storageError.collect { error ->
                if (error != null) {
                    mutate {
                        it.copy(message = error)
                    }
                }
            }
        }
    }

    /**
     * Only the id is stored here; mutate then filters the products for it, and the cart is
     * untouched.
     */
    fun selectCategory(categoryId: String) = mutate { it.copy(selectedCategoryId = categoryId) }

    fun addProduct(product: Product, modifiers: List<SelectedModifier> = emptyList()) = mutate {
        // A modifier selection error is checked before availability, and either check leaves the
        // cart unchanged.
        product.selectionError(modifiers)?.let { message ->
            return@mutate it.copy(message = message)
        }
        if (!product.available) return@mutate it.copy(message = "This item is unavailable.")
        // Each call builds a new line with a fresh id, but if a line with the same signature
        // exists, the new one is dropped and the existing line's quantity grows. Adding the same
        // product with the same modifiers twice gives one line of quantity 2 that keeps the first
        // id.
        val line = CartLine(UUID.randomUUID().toString(), product, 1, modifiers)
        val existing = it.cart.firstOrNull { current -> current.signature == line.signature }
        val cart = if (existing == null) it.cart + line else it.cart.map { current ->
            if (current.id == existing.id) current.copy(quantity = current.quantity + 1) else current
        }
        it.copy(cart = cart)
    }

    fun changeQuantity(lineId: String, delta: Int) = mutate {
        // An unknown lineId leaves the cart as it was.
        val cart = it.cart.mapNotNull { line ->
            if (line.id != lineId) return@mapNotNull line
            val quantity = line.quantity + delta
            // A line whose quantity falls to zero or below is removed; quantity 1 with delta -1
            // gives 0, so the line disappears.
            if (quantity <= 0) null else line.copy(quantity = quantity)
        }
        it.copy(cart = cart)
    }

    fun removeLine(lineId: String) = mutate { it.copy(cart = it.cart.filterNot { line -> line.id == lineId }) }

    fun clearCart() = mutate { it.copy(cart = emptyList(), discount = Money.ZERO) }

    /**
     * Negative discounts are clamped to zero here; a discount above the subtotal is allowed, and
     * mutate clamps the total instead.
     */
    fun setDiscount(discount: Money) = mutate { it.copy(discount = discount.coerceAtLeastZero()) }

    fun setPaymentMethod(method: PaymentMethod) = mutate { it.copy(paymentMethod = method) }

    fun dismissMessage() = mutate { it.copy(message = null) }

    fun startQrPayment() {
        // This guard is shared with checkout, so neither flow can start while the other runs.
        if (_ui.value.isCheckingOut) return
        // The state is captured before launching, so cart edits made after the tap are not in the
        // draft.
        val state = _ui.value
        // If a QR payment is already pending, a null draft is passed instead of one built from the
        // cart.
        val recovering = ownerSync.qr.value.pending != null
        mutate { it.copy(isCheckingOut = true) }
        viewModelScope.launch {
            try {
                val draft = if (recovering) {
                    null
                } else NewOrderDraft(
                    items = state.cart.map {
                        // Lines map to drafts exactly as in checkout, but payment method is forced
                        // to MOBILE and no receipt is printed.
                        NewOrderItemDraft(
                            productId = it.product.id,
                            name = it.product.name,
                            quantity = it.quantity,
                            unitPrice = it.product.price,
                            modifiers = it.modifiers,
                            modifierGroups = it.product.modifierGroups,
                            estimatedUnitCost = it.product.estimatedUnitCost(it.modifiers),
                            stockUsage = it.product.stockUsage(),
                            kitchenRoute = KitchenRoute(it.product.id, it.product.station, it.product.targetMinutes)
                        )
                    },
                    paymentMethod = PaymentMethod.MOBILE,
                    discount = state.discount,
                    paymentConfirmed = true,
                    printReceipt = false,
                    eventId = state.eventId
                )
                ownerSync.startQr(draft)
            } catch (throwable: Exception) {
                // A null exception message sets message to null, which shows nothing.
                mutate { it.copy(message = throwable.message) }
            } finally {
                // The cart and discount are cleared only when this call started a new payment and
                // one is now pending; after a failure or a recovery the cart is kept.
                // isCheckingOut is always reset.
                if (!recovering && ownerSync.qr.value.pending != null) {
                    mutate { it.copy(cart = emptyList(), discount = Money.ZERO) }
                }
                mutate { it.copy(isCheckingOut = false) }
            }
        }
    }

    /**
     * There is no isCheckingOut guard; a null result from checkQr leaves the state unchanged.
     */
    fun checkQrPayment() {
        viewModelScope.launch {
            try {
                ownerSync.checkQr()?.let { order ->
                    mutate {
                        it.copy(
                            lastOrder = order,
                            message = "Payment verified. Order saved; reprint if needed."
                        )
                    }
                }
            } catch (error: Exception) {
                mutate { it.copy(message = error.message) }
            }
        }
    }

    fun checkout(cashTendered: Money?, reference: String?, printReceipt: Boolean, tip: Money = Money.ZERO) {
        val state = _ui.value
        // Repeated taps while an order is being created are ignored.
        if (state.isCheckingOut) return
        // return mutate returns Unit, so this both sets the message and ends the call.
        if (state.cart.isEmpty()) return mutate { it.copy(message = "Cart is empty.") }
        // One line with a selection error blocks the whole checkout, and its message is shown.
        state.cart.firstNotNullOfOrNull { it.product.selectionError(it.modifiers) }?.let { message ->
            return mutate { it.copy(message = message) }
        }
        // The flag is set before launching, so a second tap already sees it.
        mutate { it.copy(isCheckingOut = true) }
        viewModelScope.launch {
            // The draft comes from the state captured at the tap, not from later edits.
            val draft = NewOrderDraft(
                items = state.cart.map {
                    NewOrderItemDraft(
                        productId = it.product.id,
                        name = it.product.name,
                        quantity = it.quantity,
                        unitPrice = it.product.price,
                        modifiers = it.modifiers,
                        modifierGroups = it.product.modifierGroups,
                        estimatedUnitCost = it.product.estimatedUnitCost(it.modifiers),
                        stockUsage = it.product.stockUsage(),
                        kitchenRoute = KitchenRoute(it.product.id, it.product.station, it.product.targetMinutes)
                    )
                },
                paymentMethod = state.paymentMethod,
                discount = state.discount,
                cashTendered = cashTendered,
                paymentReference = reference,
                paymentConfirmed = true,
                printReceipt = printReceipt,
                eventId = state.eventId,
                tip = tip
            )
            // Success clears the cart and discount and records the order; failure keeps the cart
            // so the cashier can retry. Both branches reset isCheckingOut.
            when (val result = createOrder(draft)) {
                is AppResult.Success -> {
                    // The repository queues the receipt when draft.printReceipt is set.
                    val order = result.data
                    mutate {
                        it.copy(
                            cart = emptyList(),
                            discount = Money.ZERO,
                            lastOrder = order,
                            isCheckingOut = false,
                            message = "Order #${order.orderNumber} created."
                        )
                    }
                }
                is AppResult.Failure -> mutate { it.copy(
                    isCheckingOut = false,
                    message = result.error.message
                ) }
            }
        }
    }

    /**
     * Reprints do not check isCheckingOut and run alongside any checkout.
     */
    fun reprint(order: Order) {
        viewModelScope.launch {
            when (val result = printerManager.printNow(order, reprint = true)) {
                is AppResult.Success -> mutate { it.copy(message = "Receipt #${order.orderNumber} queued for reprint.") }
                is AppResult.Failure -> mutate { it.copy(message = "Reprint failed: ${result.error.message}") }
            }
        }
    }

    /**
     * Only failures are reported; on success the active orders list updates through the
     * observeActiveOrders collector.
     */
    fun advance(orderId: String) {
        viewModelScope.launch {
            (advanceStatus(orderId) as? AppResult.Failure)?.let { failure ->
                mutate { it.copy(message = failure.error.message) }
            }
        }
    }

    /**
     * As with advance, a successful cancel shows no message and relies on the active orders flow.
     */
    fun cancel(orderId: String) {
        viewModelScope.launch {
            (cancelOrder(orderId) as? AppResult.Failure)?.let { failure ->
                mutate { it.copy(message = failure.error.message) }
            }
        }
    }

    // Applies the change, then recomputes the visible products and the cart totals.
    private fun mutate(transform: (CashierUiState) -> CashierUiState) {
        // MutableStateFlow.update can rerun the lambda when writers race, so transforms must stay
        // free of side effects.
        _ui.update {
            val updated = transform(it)
            // In backup sales the standby menu is used when one exists, and if its value is already
            // null the main menu is used. Any products list set by a transform is overwritten here.
            val menu = if (updated.isBackupSales) catalog.standbyMenu.value ?: catalog.menu.value else catalog.menu.value
            val products = menu.products.filter { product -> product.categoryId == updated.selectedCategoryId }
            updated.copy(
                products = products,
                subtotal = updated.cart.fold(Money.ZERO) { total, line -> total + line.lineTotal },
                total = (updated.cart.fold(Money.ZERO) { total, line -> total + line.lineTotal } - updated.discount).coerceAtLeastZero()
            )
        }
    }
}

/*
 * Draws the cashier's catalog screen: a top bar, a backup-sales banner when needed, a QR payment
 * button while a payment is pending, category tabs and a grid of product cards. Everything drawn
 * reads the shared CashierUiState and QrPaymentState holders, so a change in either recomposes the
 * screen. Taps go out through the navigation callbacks, through CashierViewModel calls, or by
 * writing the caller's showQr and modifierProduct holders.
 */
package com.talveto.pos.presentation.cashier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.Product
import com.talveto.pos.owner.QrPaymentState

internal class CatalogContent(
    private val onOpenSettings: () -> Unit,
    private val onOpenKitchen: () -> Unit,
    private val onOpenMenu: () -> Unit,
    private val onOpenReports: () -> Unit,
    private val onOpenPayments: () -> Unit,
    private val onOpenAccess: () -> Unit,
    private val onOpenHelp: () -> Unit,
    private val onReturnToKitchen: () -> Unit,
    private val vm: CashierViewModel,
    private val state: State<CashierUiState>,
    private val qrPayment: State<QrPaymentState>,
    private val showQr: MutableState<Boolean>,
    private val modifierProduct: MutableState<Product?>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CashierTopBar(
                state = state.value,
                onOpenSettings = onOpenSettings,
                onOpenKitchen = onOpenKitchen,
                onOpenMenu = onOpenMenu,
                onOpenReports = onOpenReports,
                onOpenPayments = onOpenPayments,
                onOpenAccess = onOpenAccess,
                onOpenHelp = onOpenHelp
            )
            // The banner and the return button appear only in backup sales, and usesStandbyMenu
            // chooses which menu warning is shown.
            if (state.value.isBackupSales) {
                Text(
                    if (state.value.usesStandbyMenu)
                        "Backup sales • using the saved sales menu"
                    else
                        "Backup sales • using this tablet's original menu — check prices",
                    color = MaterialTheme.colorScheme.primary
                )
                OutlinedButton(
                    onClick = onReturnToKitchen,
                    shape = MaterialTheme.shapes.small
                ) { Text("Return To Kitchen View") }
            }
            // Shown only while a payment is pending, and disabled while busy, so a second start
            // cannot be tapped during confirmation.
            if (qrPayment.value.pending != null) {
                OutlinedButton(
                    onClick = remember(vm) {
                        {
                            // One tap opens the QR dialog and starts the payment; remember(vm)
                            // keeps the same lambda until the view model instance changes.
                            showQr.value = true
                            vm.startQrPayment()
                        }
                    },
                    enabled = !qrPayment.value.busy,
                    shape = MaterialTheme.shapes.small
                ) { Text(if (qrPayment.value.busy) "QR Confirming…" else "Generate / Check QR Payment") }
            }
            Spacer(Modifier.height(8.dp))
            // The setup prompt is hidden in backup sales even when there are no categories, and
            // the grid below still shows whatever products the state holds.
            if (state.value.categories.isEmpty() && !state.value.isBackupSales) {
                Text("Your menu is ready to set up. Add your own items or use a guided starter menu.")
                Button(
                    onClick = onOpenMenu,
                    shape = MaterialTheme.shapes.small
                ) { Text("Set Up My Menu") }
            }
            if (state.value.categories.isNotEmpty()) {
                // indexOfFirst gives -1 when no category has the selected id, and coerceAtLeast(0)
                // turns that into 0, so the first tab is highlighted; the view model's selection
                // itself is left unchanged.
                val selectedIndex = state.value.categories.indexOfFirst { it.id == state.value.selectedCategoryId }.coerceAtLeast(0)
                ScrollableTabRow(selectedTabIndex = selectedIndex, edgePadding = 0.dp) {
                    cashierTabs(state.value, selectedIndex, vm)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Adaptive columns fit as many 165 dp cells as the width allows: at about 500 dp,
            // three cells would need 495 dp plus 20 dp of spacing, so two columns are used.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(165.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Product ids key the items so each card keeps its state when the list changes;
                // Compose requires these keys to be unique.
                items(state.value.products, key = { it.id }) { product ->
                    productItem(product, vm, state, modifierProduct)
                }
            }
        }
    }
}

/** One tab per category; tapping a tab selects that category in the view model. */
@Composable
internal fun cashierTabs(state: CashierUiState, selectedIndex: Int, vm: CashierViewModel) {
    // trim removes the leading space when a category's emoji is blank, so the tab shows only the
    // name.
    state.categories.forEachIndexed { index, category ->
        Tab(
            selected = index == selectedIndex,
            onClick = { vm.selectCategory(category.id) },
            text = { Text("${category.emoji} ${category.name}".trim()) }
        )
    }
}

/** A product without option groups goes straight into the cart; otherwise its chooser opens. */
@Composable
internal fun productItem(product: Product, vm: CashierViewModel, state: State<CashierUiState>, modifierProduct: MutableState<Product?>) {
    ProductCard(product, state.value.currencySymbol) {
        if (product.modifierGroups.isEmpty()) vm.addProduct(product) else modifierProduct.value = product
    }
}

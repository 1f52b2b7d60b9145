/*
 * Builds the cashier screen of a point-of-sale app with Jetpack Compose: a catalog area on the
 * left and a fixed-width cart panel on the right, both fed from CashierViewModel's ui state. Taps
 * go out as callbacks to the view model, such as quantity changes, removal, payment method,
 * checkout and reprint. Which dialog is showing is tracked in local remembered flags owned by
 * CashierScreen. Checkout passes through a chain of these flags: the cart's Checkout button opens
 * the payment dialog, confirming it starts checkout, an effect opens the receipt once checkout
 * ends, and the receipt can hand over to the customer ticket. Product selection and QR visibility
 * are shared with the catalog and the QR dialog as MutableState holders, so those composables can
 * set and clear them.
 */
package com.talveto.pos.presentation.cashier

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.CollectionTicket
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.Product
import com.talveto.pos.presentation.components.BusinessIdentity
import com.talveto.pos.presentation.components.FoodIllustration
import com.talveto.pos.presentation.components.Stalli
import com.talveto.pos.presentation.components.StalliPose
import com.talveto.pos.presentation.components.StatusChip
import com.talveto.pos.presentation.components.color
import com.talveto.pos.presentation.components.label
import com.talveto.pos.presentation.collection.CustomerTicket
import com.talveto.pos.presentation.components.rememberFileImage

@Composable
fun CashierScreen(
    onOpenSettings: () -> Unit,
    onOpenKitchen: () -> Unit = {},
    onOpenMenu: () -> Unit = {},
    onOpenReports: () -> Unit = {},
    onOpenSetup: () -> Unit = {},
    onOpenPayments: () -> Unit = {},
    onOpenAccess: () -> Unit = {},
    onOpenHelp: () -> Unit = {},
    onReturnToKitchen: () -> Unit = {},
    viewModel: CashierViewModel = hiltViewModel()
) {
    // Kept as a State object, not only delegated, so the same holder can be passed to
    // CatalogContent. ui below reads its current value.
    val uiState = viewModel.ui.collectAsStateWithLifecycle()
    val ui by uiState
    // The QR payment state from ownerSync is collected once here and given to both CatalogContent
    // and QrPaymentDialog.
    val qrState = viewModel.ownerSync.qr.collectAsStateWithLifecycle()
    // Each dialog has its own plain remembered flag, so all of them start false again whenever
    // CashierScreen leaves composition.
    var showPayment by remember { mutableStateOf(false) }
    var showTicket by remember { mutableStateOf(false) }
    // Held as a MutableState object so CatalogContent and QrPaymentDialog can open or close the QR
    // dialog themselves. showQr is a delegate over the same holder.
    val showQrState = remember { mutableStateOf(false) }
    var showQr by showQrState
    var showCustomerTicket by remember { mutableStateOf(false) }
    // Only the payment dialog's confirm path sets this. Without it, a lastOrder that changes for
    // any other reason would open the receipt on its own.
    var awaitingReceipt by remember { mutableStateOf(false) }
    // Used as an effect key, so the effect also reruns when a new order appears, not only when
    // isCheckingOut flips.
    val lastOrderId = ui.lastOrder?.id
    // Once a checkout started here has finished and emptied the cart, show its receipt.
    LaunchedEffect(lastOrderId, ui.isCheckingOut) {
        // Trace: confirm sets awaitingReceipt, and isCheckingOut turns true, so the effect reruns
        // and does nothing. It then turns false with an empty cart and a lastOrder, and the
        // receipt opens. If the cart still holds items, for example because checkout did not
        // complete, the flag is cleared and nothing is shown.
        if (awaitingReceipt && !ui.isCheckingOut) {
            if (ui.cart.isEmpty() && ui.lastOrder != null) showTicket = true
            awaitingReceipt = false
        }
    }
    // Holds the product tapped in the catalog that is waiting for a modifier choice.
    // CatalogContent sets it through this holder, and null means no chooser dialog.
    val selectedState = remember { mutableStateOf<Product?>(null) }
    var selected by selectedState
    Surface(color = MaterialTheme.colorScheme.background) {
        // The catalog has weight 1, so it fills whatever width the 360 dp cart panel leaves.
        Row {
            // Category tabs, product grid, backup-sales banner and QR resume.
            Box(Modifier.weight(1f).fillMaxHeight()) { CatalogContent(onOpenSettings, onOpenKitchen, onOpenMenu, onOpenReports, onOpenPayments, onOpenAccess, onOpenHelp, onReturnToKitchen, viewModel, uiState, qrState, showQrState, selectedState)() }
            // The quantity buttons send +1 or -1 for a line id. Reprint asks the view model to
            // reprint lastOrder and also opens the receipt, while View only opens it. Both do
            // nothing when there is no last order. Checkout only opens the payment dialog.
            CartPanel(state = ui, onInc = { viewModel.changeQuantity(it, 1) }, onDec = { viewModel.changeQuantity(it, -1) }, onRemove = viewModel::removeLine, onSetPayment = viewModel::setPaymentMethod, onCheckout = { showPayment = true }, onClear = viewModel::clearCart, onReprintLast = { ui.lastOrder?.let{ viewModel.reprint(it); showTicket=true } }, onTicket = { ui.lastOrder?.let{showTicket=true} }, modifier = Modifier.width(360.dp).fillMaxHeight())
        }
        // selected is a delegated property, so Kotlin cannot smart-cast it and !! is used instead.
        // Confirming passes the product and the chosen modifiers to addProduct and closes the
        // dialog. Cancelling only clears the selection.
        if (selected != null) ModifierChooserDialog(selected!!, ui.currencySymbol, { selected=null }) { modifiers -> viewModel.addProduct(selected!!,modifiers); selected=null }
        // The flag must be set before checkout() is called, so that the effect above sees it when
        // isCheckingOut changes back to false. Dismissing without confirming never sets it.
        // A QR payment starts from the current cart, as the resume button does.
        if (showPayment) PaymentDialog(ui, viewModel::setPaymentMethod, onShowQr = { showPayment = false; showQr = true; viewModel.startQrPayment() }, onDismiss = { showPayment = false }) { tendered, reference, print, tip -> showPayment = false; awaitingReceipt = true; viewModel.checkout(tendered, reference, print, tip) }
        // It receives the MutableState itself, so it can clear showQr when it is done.
        if (showQr) QrPaymentDialog(qrState, viewModel, showQrState, ui.currencySymbol)
        // A blank logo is passed as null. If lastOrder is null, nothing is drawn and showTicket
        // stays true.
        if (showTicket) ui.lastOrder?.let { order -> ReceiptDialog(order.toCustomerReceipt(ui.businessLogo.ifBlank{null}, ui.receiptFooter), order.items, ui.currencySymbol, { showTicket=false; showCustomerTicket=true }){ showTicket=false } }
        // The customer's ticket carries the collection QR for the collection point.
        if (showCustomerTicket) ui.lastOrder?.let { order -> CustomerTicket(order, collectionCode = runCatching { CollectionTicket.encode(order) }.getOrDefault("")) { showCustomerTicket=false } }
        // remember keyed on viewModel keeps one DismissMessageAction across recompositions. The
        // bar is placed last in the Surface, so it overlays the catalog and the cart.
        ui.message?.let { MessageBar(it, onOpenSetup, remember(viewModel) { DismissMessageAction(viewModel) }) }
    }
}
/**
 * Header with the business identity, two status chips, a Kitchen button and a More menu. All
 * navigation leaves through the callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CashierTopBar(state:CashierUiState,onOpenSettings:()->Unit,onOpenKitchen:()->Unit,onOpenMenu:()->Unit,onOpenReports:()->Unit,onOpenPayments:()->Unit,onOpenAccess:()->Unit,onOpenHelp:()->Unit){
 // Tracks whether the More dropdown is open. Each item closes it before running its action.
 var more by remember { mutableStateOf(false) }
 Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
  Text("STALLY / AT THE COUNTER", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
  BusinessIdentity(state.businessName, state.businessLogo)
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
   // Backup sales takes priority. Otherwise connectedClients above zero, for example 1, shows
   // "Kitchen connected", and 0 shows the offline text.
   StatusChip(if(state.isBackupSales)"Backup sales" else if(state.serverState.connectedClients>0)"Kitchen connected" else "Sales available · kitchen offline", MaterialTheme.colorScheme.secondary)
   StatusChip(state.printerState.status.label(), state.printerState.status.color())
  }
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
  OutlinedButton(onClick = onOpenKitchen, shape = MaterialTheme.shapes.small) { Text("Kitchen") }
  Box {
   OutlinedButton(onClick={more=true}, shape = MaterialTheme.shapes.small) { Text("More") }
   DropdownMenu(expanded=more, onDismissRequest={more=false}) {
    // The menu is built from label–action pairs. "Menu & recipes" is skipped while isBackupSales
    // is true, so in backup sales five of the six entries appear.
    listOf("Payments / cash-up" to onOpenPayments, "Reports" to onOpenReports, "Menu & recipes" to onOpenMenu, "Devices / settings" to onOpenSettings, "Owner access" to onOpenAccess, "Help from Stalli" to onOpenHelp).forEach { (label, action) ->
     if (!(label == "Menu & recipes" && state.isBackupSales)) DropdownMenuItem(text={Text(label)}, onClick={more=false;action()})
    }
   }
  }
  }
  // Shown only when pendingJobs is above zero; for example, 3 gives "3 receipts waiting".
  if(state.printerState.pendingJobs>0) Text("${state.printerState.pendingJobs} receipts waiting")
 }
}
/**
 * The same interactionSource drives the Card's press handling and the collected pressed state, so
 * a press scales the card to 97.5% over 100 ms. graphicsLayer scaling leaves the layout size
 * unchanged. A product whose available is false gives a disabled card. When rememberFileImage
 * returns null, FoodIllustration is drawn from the name plus the emoji. The name takes weight 1,
 * so the price row stays at the bottom of the fixed 190 dp card.
 */
@Composable
internal fun ProductCard(product:Product,currency:String,onClick:()->Unit){val interactionSource=remember{MutableInteractionSource()};val pressed by interactionSource.collectIsPressedAsState();val scale by animateFloatAsState(if(pressed)0.975f else 1f,tween(100),label="Product press");Card(onClick,Modifier.height(190.dp).graphicsLayer{scaleX=scale;scaleY=scale},enabled=product.available,colors=CardDefaults.cardColors(MaterialTheme.colorScheme.surface),elevation=CardDefaults.cardElevation(0.dp),border=BorderStroke(1.dp,MaterialTheme.colorScheme.outlineVariant),interactionSource=interactionSource){Column(Modifier.fillMaxSize().padding(14.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){val image=rememberFileImage(product.image);if(image!=null)Image(image,product.name,Modifier.fillMaxWidth().height(68.dp).clip(RoundedCornerShape(5.dp)),contentScale=ContentScale.Crop)else FoodIllustration(product.name+product.emoji,Modifier.size(68.dp));Text(product.name,Modifier.weight(1f),style=MaterialTheme.typography.titleMedium,overflow=TextOverflow.Ellipsis,maxLines=2);Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Text(product.price.format(currency),Modifier.weight(1f),style=MaterialTheme.typography.titleMedium);Box(Modifier.size(28.dp).clip(RoundedCornerShape(5.dp)).background(MaterialTheme.colorScheme.primaryContainer),contentAlignment=Alignment.Center){Icon(Icons.Default.Add,null,Modifier.size(18.dp),MaterialTheme.colorScheme.onPrimaryContainer)}}}} }
/**
 * The last-order block appears only when lastOrder is set. The LazyColumn takes the remaining
 * height and shows EmptyState as its only item when the cart is empty. Rows are keyed by CartLine
 * id, so each row's state follows its line when other lines are removed. There is one payment
 * button per PaymentMethod entry, labelled with the enum name. The discount row appears only when
 * discount.value is above zero. Checkout is disabled for an empty cart or while isCheckingOut is
 * true, so a second checkout cannot start during one.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CartPanel(state:CashierUiState,onInc:(String)->Unit,onDec:(String)->Unit,onRemove:(String)->Unit,onSetPayment:(PaymentMethod)->Unit,onCheckout:()->Unit,onClear:()->Unit,onReprintLast:()->Unit,onTicket:()->Unit,modifier: Modifier = Modifier){Surface(modifier,color=MaterialTheme.colorScheme.surfaceVariant){Column(Modifier.fillMaxSize().padding(16.dp)){Text("ON THE TICKET",color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.labelSmall);state.lastOrder?.let{Row(Modifier.fillMaxWidth().padding(vertical=8.dp),verticalAlignment=Alignment.CenterVertically){Stalli(Modifier.size(48.dp),StalliPose.Celebrate);Column(Modifier.weight(1f).padding(start=10.dp)){Text("Last order #${it.orderNumber}",style=MaterialTheme.typography.titleMedium);Text("Saved on this device",style=MaterialTheme.typography.bodySmall)}};FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedButton(onTicket){Text("View")};OutlinedButton(onReprintLast){Text("Reprint")}};Spacer(Modifier.height(12.dp))};Row(verticalAlignment=Alignment.CenterVertically){Text("Current order",style=MaterialTheme.typography.titleLarge);Spacer(Modifier.weight(1f));if(state.cart.isNotEmpty())TextButton(onClear){Text("Clear")}};Spacer(Modifier.height(8.dp));LazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(8.dp)){if(state.cart.isEmpty())item{EmptyState("Your cart is empty","Add an item to start this order")};items(state.cart,key=CartLine::id){CartLineRow(it,state.currencySymbol,onInc,onDec,onRemove)}};Spacer(Modifier.height(8.dp));Text("Payment",style=MaterialTheme.typography.labelLarge);FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){PaymentMethod.entries.forEach{OutlinedButton({onSetPayment(it)}){Text(it.name)}}};Spacer(Modifier.height(8.dp));Row(Modifier.fillMaxWidth()){Text("Subtotal",style=MaterialTheme.typography.bodyLarge);Spacer(Modifier.weight(1f));Text(state.subtotal.format(state.currencySymbol),style=MaterialTheme.typography.bodyLarge)};if(state.discount.value>0)Row(Modifier.fillMaxWidth()){Text("Discount");Spacer(Modifier.weight(1f));Text("-"+state.discount.format(state.currencySymbol))};Row(Modifier.fillMaxWidth().padding(vertical=4.dp)){Text("Total",style=MaterialTheme.typography.headlineMedium);Spacer(Modifier.weight(1f));Text(state.total.format(state.currencySymbol),style=MaterialTheme.typography.headlineMedium,color=MaterialTheme.colorScheme.primary)};Button(onCheckout,Modifier.fillMaxWidth().height(64.dp),enabled=state.cart.isNotEmpty()&&!state.isCheckingOut,shape=MaterialTheme.shapes.small){Text("Checkout")}}}}
/**
 * Shows the product name, the modifier names joined by ", " when there are any, and lineTotal. The
 * -, + and delete buttons only pass line.id upward and leave any quantity limits to the callbacks.
 */
@Composable
private fun CartLineRow(line:CartLine,currency:String,onInc:(String)->Unit,onDec:(String)->Unit,onRemove:(String)->Unit){Card(colors=CardDefaults.cardColors(MaterialTheme.colorScheme.surface)){Row(Modifier.fillMaxWidth().padding(10.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(line.product.name,overflow=TextOverflow.Ellipsis,maxLines=1,style=MaterialTheme.typography.titleMedium);if(line.modifiers.isNotEmpty())Text(line.modifiers.joinToString(", "){it.name},color=MaterialTheme.colorScheme.onSurfaceVariant,overflow=TextOverflow.Ellipsis,maxLines=2,style=MaterialTheme.typography.bodyMedium);Text(line.lineTotal.format(currency),color=MaterialTheme.colorScheme.primary)};IconButton({onDec(line.id)}){Text("-")};Text("${line.quantity}",Modifier.width(28.dp),textAlign=TextAlign.Center,style=MaterialTheme.typography.titleLarge);IconButton({onInc(line.id)}){Text("+")};IconButton({onRemove(line.id)}){Icon(Icons.Default.Delete,"Remove")}}}}
/**
 * Fills the screen only to pin the card to the bottom. Tapping the message opens setup; Dismiss
 * clears it.
 */
@Composable
private fun MessageBar(message:String,onClick:()->Unit,onDismiss:()->Unit){Box(Modifier.fillMaxSize().padding(16.dp),contentAlignment=Alignment.BottomCenter){Card(Modifier.clickable(onClick=onClick),colors=CardDefaults.cardColors(MaterialTheme.colorScheme.inverseSurface)){Row(verticalAlignment=Alignment.CenterVertically){Text(message,Modifier.padding(horizontal=20.dp,vertical=12.dp),color=MaterialTheme.colorScheme.inverseOnSurface);TextButton(onDismiss){Text("Dismiss",color=MaterialTheme.colorScheme.inversePrimary)}}}}}
/**
 * Centred title and hint for an empty list.
 */
@Composable
private fun EmptyState(title:String,subtitle:String){Column(Modifier.fillMaxWidth().padding(vertical=24.dp),horizontalAlignment=Alignment.CenterHorizontally){Text(title,style=MaterialTheme.typography.titleMedium);Text(subtitle,color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodyMedium,textAlign=TextAlign.Center)}}

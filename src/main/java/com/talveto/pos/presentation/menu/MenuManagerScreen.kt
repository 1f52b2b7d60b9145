/*
 * Renders the menu administration screen: a side panel, a product grid filtered by category tab,
 * and the modal dialogs for editing products, adding or removing categories, seeding a starter
 * menu, removing products and showing help. MenuManagerScreen decides which dialog is open through
 * saveable flags. It passes the view model's ui state down to the dialogs, and every change goes
 * out through MenuManagerViewModel calls such as save, addCategory, deleteCategory, deleteProduct
 * and addStarterMenu. Products being edited travel as JSON strings encoded with appJson, so an
 * open editor and its draft come back after the activity is recreated. MenuDialog supplies the
 * full-window dialog shell that ProductEditor draws into, and it lifts its content above the soft
 * keyboard.
 */
package com.talveto.pos.presentation.menu

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.material3.Card
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.ui.layout.ContentScale
import com.talveto.pos.domain.model.Category
import com.talveto.pos.presentation.components.FoodIllustration
import com.talveto.pos.presentation.components.rememberFileImage
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.validationError
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Entry composable for the screen. Done falls back to onBack, and Recipe costs calls onOpenCosting.
 * The ui flow is collected with lifecycle awareness, so
 * collection pauses while the screen is stopped. startWithWizard only seeds the initial value of
 * showWizard, so changing the argument later does not reopen the wizard.
 */
@Composable
fun MenuManagerScreen(
    onBack: () -> Unit,
    onDone: () -> Unit = onBack,
    startWithWizard: Boolean = false,
    onOpenCosting: () -> Unit = {},
    model: MenuManagerViewModel = hiltViewModel(),
) {
    val ui by model.ui.collectAsStateWithLifecycle()
    // Holds either a real category id or one of the pseudo ids "all" and "favorites". Both pseudo
    // ids make the grid below show every product, and neither matches a category, which keeps Add
    // product disabled.
    var selectedCategoryId by rememberSaveable { mutableStateOf("all") }
    // Null means no editor is open. A non-null value is the serialized Product being edited, and
    // its presence alone shows ProductEditor.
    var editingProductJson by rememberSaveable { mutableStateOf<String?>(null) }
    var editingIsNew by rememberSaveable { mutableStateOf(false) }
    var showAddCategory by rememberSaveable { mutableStateOf(false) }
    var manageCategories by rememberSaveable { mutableStateOf(false) }
    var showWizard by rememberSaveable { mutableStateOf(startWithWizard) }
    // A non-null id shows the removal confirmation. Confirm, Cancel and an outside dismiss all
    // reset it to null.
    var deleteProductId by rememberSaveable { mutableStateOf<String?>(null) }
    var showHelp by rememberSaveable { mutableStateOf(false) }

    // The product being edited is kept as JSON so it survives saved-state restoration.
    fun edit(product: Product, isNew: Boolean) {
        editingIsNew = isNew
        editingProductJson = appJson.encodeToString(product)
    }

    Surface {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The 900dp breakpoint only widens the side panel from 260dp to 320dp. The rest of the
            // layout is the same at any width.
            val wide = maxWidth >= 900.dp
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.width(if (wide) 320.dp else 260.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("Menu Manager", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    Text("Adjust products, prices, images, and modifiers. Changes save instantly.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    // Return to POS and Done are disabled while ui.isSaving is true, so leaving
                    // the screen waits until the current write finishes.
                    TextButton(onClick = onBack, Modifier.fillMaxWidth(), enabled = !ui.isSaving) { Text("Return to POS") }
                    Spacer(Modifier.weight(1f))
                    // The weighted spacer above pushes this status line to the bottom of the
                    // panel. The text is tinted tertiary only when it equals exactly "Changes
                    // saved". Any other message uses onSurfaceVariant, and a null message renders
                    // as an empty line.
                    Text(ui.message.orEmpty(), color = if (ui.message == "Changes saved") MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Menu items", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        TextButton(onClick = onOpenCosting, enabled = !ui.isSaving) { Text("Recipe costs") }
                        IconButton(onClick = { showHelp = true }) { Icon(Icons.Rounded.HelpOutline, "Menu manager help") }
                        TextButton(onClick = onDone, enabled = !ui.isSaving) { Text("Done") }
                    }
                    // With no categories, the starter-menu button takes the place of Manage
                    // categories, because there is nothing to manage yet.
                    if (ui.categories.isEmpty()) {
                        StarterMenuButton(onClick = { showWizard = true }, enabled = !ui.isSaving, modifier = Modifier.fillMaxWidth())
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { manageCategories = true }, enabled = !ui.isSaving) {
                                Icon(Icons.Rounded.Settings, null)
                                Spacer(Modifier.width(6.dp))
                                Text("Manage categories")
                            }
                        }
                    }
                    CategoryTabs(
                        categories = ui.categories,
                        selectedCategoryId = selectedCategoryId,
                        onSelect = { selectedCategoryId = it },
                        onAdd = { showAddCategory = true },
                    )
                    // The new product starts with zero price in the selected category and opens
                    // the editor with isNew true. The button is enabled only when the selected tab
                    // id matches an existing category.
                    Button(onClick = {
                        edit(
                            Product(
                                id = "",
                                name = "",
                                categoryId = selectedCategoryId
                                    .takeUnless { it == "all" || it == "favorites" }
                                    ?: ui.categories.firstOrNull()?.id.orEmpty(),
                                price = Money.ZERO,
                                emoji = "",
                            ),
                            isNew = true,
                        )
                    }, enabled = ui.categories.any { it.id == selectedCategoryId }) {
                        Icon(Icons.Rounded.Add, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Add product")
                    }
                    LazyVerticalGrid(
                        GridCells.Adaptive(240.dp),
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The pseudo tabs show every product; any other tab shows products whose
                        // categoryId equals it. Product ids serve as item keys, so they must be
                        // unique within the list, since lazy layouts reject duplicate keys.
                        items(
                            ui.products.filter { selectedCategoryId == "all" || selectedCategoryId == "favorites" || it.categoryId == selectedCategoryId },
                            key = { it.id },
                        ) { product ->
                            ProductAdminCard(product, ui.currencySymbol, onEdit = {
                                edit(product, false)
                            }, onDelete = { deleteProductId = product.id })
                        }
                    }
                }
            }
        }
    }

    // remember(encoded) decodes the product only when the JSON string changes, not on every
    // recomposition. onDismiss clears the string, which removes the editor from composition.
    editingProductJson?.let { encoded ->
        val product = remember(encoded) { appJson.decodeFromString<Product>(encoded) }
        ProductEditor(
            product = product,
            isNew = editingIsNew,
            uiState = ui,
            model = model,
            onDismiss = { editingProductJson = null },
        )
    }
    if (showAddCategory) {
        // Every category added here gets the same fixed emoji icon. The dialog closes right after
        // addCategory is called, without waiting for the result.
        CategoryDialog(
            onDismiss = { showAddCategory = false },
            onSave = {
                model.addCategory(it, "🍽️")
                showAddCategory = false
            },
        )
    }

    if (manageCategories) {
        // onRemove hands over a finish callback. The lambda given to deleteCategory first resets
        // the tab to "all" if it pointed at the removed category, so the grid and Add product
        // never refer to a missing category. It then calls finish, which closes the dialog.
        ManageCategoriesDialog(
            state = ui,
            onDismiss = { manageCategories = false },
            onRemove = { id, finish ->
                model.deleteCategory(id) {
                    if (selectedCategoryId == id) selectedCategoryId = "all"
                    finish()
                }
            },
        )
    }
    if (showWizard) {
        // The wizard closes itself only through the callback passed to addStarterMenu. It receives
        // isSaving and message from ui so it can show progress and errors while the starter menu
        // is written.
        StarterMenuWizard(
            isSaving = ui.isSaving,
            title = ui.message,
            currency = ui.currencySymbol,
            onDismiss = { showWizard = false },
            onSave = { menu -> model.addStarterMenu(menu) { showWizard = false } },
        )
    }
    // Remove calls deleteProduct and clears the id in the same click, so the confirmation closes
    // without waiting for the result.
    deleteProductId?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteProductId = null },
            confirmButton = { TextButton({ model.deleteProduct(id); deleteProductId = null }) { Text("Remove") } },
            dismissButton = { TextButton({ deleteProductId = null }) { Text("Cancel") } },
            title = { Text("Remove product?") },
            text = { Text("This removes the item from the active menu. Historical sales remain available in exports.") },
        )
    }
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton({ showHelp = false }) { Text("Back") }
            },
            title = { Text("Menu manager help") },
            text = {
                Text(
                    "Manage all catalog items from this screen. " +
                        "Product changes save as soon as you edit them. Use Done for whole-menu " +
                        "changes: copying items from other tills, importing, or replacing categories. " +
                        "Reordering categories belongs on the cashier screen where you build a service."
                )
            },
        )
    }
}

/**
 * Two-step dialog. It shows the list when removingId is null, and a confirmation when removingId
 * matches a category. removing is looked up again from state on each recomposition, so if that
 * category disappears from state the dialog falls back to the list.
 */
@Composable
fun ManageCategoriesDialog(
    state: MenuManagerUiState,
    onDismiss: () -> Unit,
    onRemove: (String, () -> Unit) -> Unit,
) {
    var removingId by rememberSaveable { mutableStateOf<String?>(null) }
    val removing = state.categories.firstOrNull { it.id == removingId }

    // Outside taps and back presses are ignored while a save runs, so the dialog cannot close
    // mid-removal.
    AlertDialog(
        onDismissRequest = { if (!state.isSaving) onDismiss() },
        confirmButton = {
            when (removing) {
                null -> TextButton(onClick = onDismiss) { Text("Done") }
                else -> {
                    // The count chooses the button label and warns that the category's products
                    // are removed along with it.
                    val productCount = state.products.count { it.categoryId == removing.id }
                    TextButton(
                        onClick = {
                            onRemove(removing.id) {
                                removingId = null
                                onDismiss()
                            }
                        },
                        enabled = !state.isSaving,
                    ) { Text(if (productCount == 0) "Remove" else "Remove category and items") }
                }
            }
        },
        dismissButton = {
            if (removing != null) {
                TextButton({ removingId = null }, enabled = !state.isSaving) { Text("Cancel") }
            }
        },
        title = { Text(removing?.let { "Remove ${it.name}?" } ?: "Manage categories") },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (removing == null) {
                    if (state.categories.isEmpty()) Text("No categories yet.")
                    state.categories.forEach { category ->
                        val productCount = state.products.count { it.categoryId == category.id }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(category.name, style = MaterialTheme.typography.titleMedium)
                                // Picks the singular only for exactly one product: 1 gives "1
                                // item", while 0 and 3 give "0 items" and "3 items".
                                Text("$productCount ${if (productCount == 1) "item" else "items"}")
                            }
                            TextButton(
                                onClick = { removingId = category.id },
                                enabled = !state.isSaving,
                            ) { Text("Remove") }
                        }
                        HorizontalDivider()
                    }
                } else {
                    val productCount = state.products.count { it.categoryId == removing.id }
                    Text(
                        if (productCount == 0) "This empty category will leave your menu."
                        else "This removes the category and its $productCount " +
                            "${if (productCount == 1) "item" else "items"} from your menu."
                    )
                    Text("Previous sales and receipts stay unchanged.")
                    // The hint about moving items appears only when removal would take products
                    // with it.
                    if (productCount > 0) {
                        Text(
                            "Want to keep the items? Cancel, then edit each item and choose " +
                                "another category first."
                        )
                    }
                }
                // The view model's message shows in both modes, so a failed removal reports its
                // reason inside the dialog.
                state.message?.let { Text(it) }
            }
        },
    )
}

/**
 * Full-window dialog shell. The platform default width is turned off and decorFitsSystemWindows is
 * false, so the window is made edge to edge and the content pads itself for system bars and the
 * keyboard.
 */
@Composable
fun MenuDialog(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        val density = androidx.compose.ui.platform.LocalDensity.current
        var keyboardHeight by remember { mutableIntStateOf(0) }
        DisposableEffect(view) {
            // Inside Dialog content, the Compose view's parent implements DialogWindowProvider,
            // which gives access to the dialog's window. setLayout stretches that window to the
            // full screen, instead of the width it would otherwise take.
            val dialogWindow = (view.parent as DialogWindowProvider).window
            dialogWindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // ADJUST_RESIZE asks the window to resize for the keyboard. The listener below also
            // measures the keyboard directly and applies it as padding.
            dialogWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            val decor = dialogWindow.decorView
            // Measures how much of the window the soft keyboard covers so the content can sit above it.
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                val visible = Rect().also(decor::getWindowVisibleDisplayFrame)
                val location = IntArray(2).also(decor::getLocationOnScreen)
                // Worked example: decor top at 0 on screen, height 1600px, visible frame bottom at
                // 1000px gives 600px of keyboard. When the keyboard hides, the visible bottom
                // reaches 1600 and the result is 0. coerceAtLeast keeps the value from going
                // negative when the visible frame extends past the decor.
                val bottom = location[1] + decor.height
                keyboardHeight = (bottom - visible.bottom).coerceAtLeast(0)
            }
            decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
            // Removing the listener on dispose stops a closed dialog from writing keyboardHeight.
            // Because the effect is keyed on view, it re-registers if the view changes.
            onDispose { decor.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        }

        // keyboardHeight is in pixels, so it is converted to dp before being used as padding. That
        // padding is consumed, so the safe-drawing inset does not add the keyboard a second time.
        val keyboardInset = with(density) { keyboardHeight.toDp() }
        Box(
            Modifier.fillMaxSize()
                .padding(bottom = keyboardInset)
                .consumeWindowInsets(PaddingValues(bottom = keyboardInset))
                .safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // The sheet is capped at 650dp wide and fills 96% of the space left after the keyboard
            // and safe-drawing insets. The Box centres it.
            Surface(
                Modifier.padding(12.dp).widthIn(max = 650.dp).fillMaxWidth().fillMaxHeight(0.96f),
                shape = MaterialTheme.shapes.large,
            ) { Column { content() } }
        }
    }
}

/**
 * Keeps the draft as JSON in rememberSaveable keyed on product, so opening a different product
 * resets the draft while recreation keeps it. Every field edit in ProductEditorContent goes
 * through productEditorUpdate, which re-encodes the product, and remember(productJson) decodes a
 * fresh draft. The price is kept separately as raw text, so partial input survives until it parses.
 */
@Composable
private fun ProductEditor(
    product: Product,
    isNew: Boolean,
    uiState: MenuManagerUiState,
    model: MenuManagerViewModel,
    onDismiss: () -> Unit,
) {
    val productJson = rememberSaveable(product) { mutableStateOf(appJson.encodeToString(product)) }
    val draft = remember(productJson.value) { appJson.decodeFromString<Product>(productJson.value) }

    // New products start with an empty price field. Existing products start from their formatted
    // price.
    val price = rememberSaveable(product) { mutableStateOf(if (isNew) "" else product.price.format("")) }
    val editingModifiers = rememberSaveable { mutableStateOf(false) }
    // uploading and photoError use plain remember, so they reset on recreation. The stored image
    // path survives because it lives in the draft JSON.
    val uploading = remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null uri, such as a cancelled picker, does nothing. The picked photo is stored downscaled
    // by the catalog and its path goes into the draft; a failure shows as photoError.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            photoError.value = null
            scope.launch { saveProductPhoto(draft, model, uploading, context, it, productJson, photoError, ::productEditorUpdate) }
        }
    }
    // Money.parse returns null for unparseable text. The id check uses "new" for a product not
    // yet saved. A price error takes priority: with price "abc" the price message shows whatever
    // the other fields hold.
    val parsed = Money.parse(price.value)
    val current = draft.copy(price = parsed ?: draft.price)
    val error = if (parsed == null) "Enter a valid price with up to two decimals." else current.copy(id = draft.id.ifBlank { "new" }).validationError()
    // Busy covers both a view-model save and an image upload.
    val editorBusy = uiState.isSaving || uploading.value

    ProductEditorContent(isNew, current, editorBusy, productJson, price, editingModifiers, error, uiState, picker, photoError, model, parsed, onDismiss)
    // Modifier changes only update the draft. They are persisted only when Save is pressed.
    if (editingModifiers.value) {
        ModifierEditor(
            draft.modifierGroups,
            uiState.currencySymbol,
            onDismiss = { editingModifiers.value = false },
            onSave = {
                productEditorUpdate(productJson, current.copy(modifierGroups = it))
                editingModifiers.value = false
            },
        )
    }
}

/**
 * Collects a category name. Save is disabled for empty or whitespace-only input, and the name is
 * trimmed before onSave, so "  Pizza " is saved as "Pizza".
 */
@Composable
private fun CategoryDialog(
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name.trim()) },
                enabled = name.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("New category") },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Category name") }) },
    )
}

/** Shown in place of Manage categories while the menu has no categories: opens the starter wizard. */
@Composable
private fun StarterMenuButton(onClick: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text("Create my menu") }
}

/** Tabs for "all" and each category, plus a tab that adds a category. */
@Composable
private fun CategoryTabs(
    categories: List<Category>,
    selectedCategoryId: String,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
) {
    val tabs = listOf("all" to "All") + categories.map { it.id to "${it.emoji} ${it.name}" }
    ScrollableTabRow(selectedTabIndex = tabs.indexOfFirst { it.first == selectedCategoryId }.coerceAtLeast(0), edgePadding = 0.dp) {
        tabs.forEach { (id, label) -> Tab(selected = id == selectedCategoryId, onClick = { onSelect(id) }, text = { Text(label) }) }
        Tab(selected = false, onClick = onAdd, text = { Text("+ Category") })
    }
}

/** Grid card of one product; tapping it edits the product. */
@Composable
private fun ProductAdminCard(product: Product, currency: String, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val img = rememberFileImage(product.image)
            if (img != null) Image(img, product.name, Modifier.fillMaxWidth().height(85.dp), contentScale = ContentScale.Crop)
            else FoodIllustration(product.name + product.emoji)
            Text(product.name, style = MaterialTheme.typography.titleMedium)
            Text(product.price.format(currency))
            if (!product.available) Text("Unavailable", color = MaterialTheme.colorScheme.error)
            if (product.modifierGroups.isNotEmpty()) Text("${product.modifierGroups.size} option groups")
            TextButton(onClick = onDelete) { Text("Remove") }
        }
    }
}

/*
 * Renders the add-or-edit form for one menu product inside MenuDialog. Most fields display a value
 * from the passed-in product, and each change builds a modified copy that productEditorUpdate
 * encodes into jsonState, which is the caller's draft. Some inputs are kept outside the product:
 * the price is raw text in priceState, photo picking goes to the caller's launcher, and the
 * options editor is opened by setting editOptionsState. Save and Delete pass the product's data
 * and onDismiss to the view model, while the busy flag disables the inputs during work.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.presentation.components.rememberFileImage

/**
 * The product form: every edit is a copy handed to productEditorUpdate, so the caller's JSON draft
 * holds it. Save is enabled only while the caller reports no error.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProductEditorContent(
    adding: Boolean,
    product: Product,
    busy: Boolean,
    jsonState: androidx.compose.runtime.MutableState<String>,
    priceState: androidx.compose.runtime.MutableState<String>,
    editOptionsState: androidx.compose.runtime.MutableState<Boolean>,
    error: String?,
    state: MenuManagerUiState,
    picker: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    photoErrorState: androidx.compose.runtime.MutableState<String?>,
    vm: MenuManagerViewModel,
    parsed: Money?,
    onDismiss: () -> Unit,
) {
    MenuDialog(onDismiss) {
        // The adding flag controls both this title and whether Delete appears at the bottom.
        Text(if (adding) "Add item" else "Edit item", style = MaterialTheme.typography.headlineSmall)

        // Scrollable form; the action buttons below stay in view.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
        // The field shows product.name and not its own text, so a keystroke only shows up once the
        // caller recomposes with a product rebuilt from the updated draft.
        OutlinedTextField(product.name, { v -> productEditorUpdate(jsonState, product.copy(name = v)) },
            label = { Text("Item name") }, enabled = !busy, modifier = Modifier.fillMaxWidth())

        // Price is kept as raw text in priceState and never written into the product here, so
        // partial input such as "12." survives between keystrokes.
        val priceStr = priceState.value
        // The decimal keyboard is only a hint, so any text can still reach priceState.
        OutlinedTextField(priceStr, { v -> priceState.value = v }, label = { Text("Price (${state.currencySymbol})") },
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))

        Text("Category")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There are two colour sets, built once per composition: seg marks the selected category
        // and segOff marks the rest.
        val seg = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary)
        val segOff = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurface)
        // A button is drawn for each category. With no categories the row is empty, and if the
        // categoryId matches no listed category, no button is highlighted.
        state.categories.forEach { c ->
            val selected = product.categoryId == c.id
            // Tapping a category replaces the product's categoryId in the draft, so only one
            // category can be selected at a time.
            Button({ productEditorUpdate(jsonState, product.copy(categoryId = c.id)) }, enabled = !busy,
                colors = if (selected) seg else segOff, shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) {
                Text(c.emoji)
                Spacer(Modifier.width(6.dp))
                Text(c.name)
            }
        }
        }

        // The station is free text that is stored unchanged, with no check against a list of known
        // stations.
        OutlinedTextField(product.station, { v -> productEditorUpdate(jsonState, product.copy(station = v)) },
            label = { Text("Station (routes to a kitchen station or bar)") },
            enabled = !busy, modifier = Modifier.fillMaxWidth())

        // Non-numeric input is ignored and the previous value is kept.
        OutlinedTextField(product.targetMinutes.toString(), { v ->
            v.toIntOrNull()?.let { m -> productEditorUpdate(jsonState, product.copy(targetMinutes = m)) }
        }, label = { Text("Prep time (minutes)") }, enabled = !busy,
            modifier = Modifier.fillMaxWidth())

        // Like the other text fields, the description is written to the draft on every keystroke.
        OutlinedTextField(product.description, { v -> productEditorUpdate(jsonState, product.copy(description = v)) },
            label = { Text("Description") }, enabled = !busy, modifier = Modifier.fillMaxWidth())

        OutlinedTextField(product.emoji, { v -> productEditorUpdate(jsonState, product.copy(emoji = v)) },
            label = { Text("Emoji") }, enabled = !busy)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Toggling the switch writes the new available value straight into the draft.
            Switch(product.available, { v -> productEditorUpdate(jsonState, product.copy(available = v)) },
                enabled = !busy)
            Text("Available for sale")
        }

        // Item photo preview, with buttons to add, replace or remove it.
        val img = rememberFileImage(product.image)
        // A preview is drawn only when rememberFileImage returns an image for product.image;
        // otherwise this space is left out.
        if (img != null) {
            Image(img, "Item photo", Modifier.height(90.dp))
        }
        FlowRow {
            OutlinedButton({ picker.launch("image/*") }, enabled = !busy) {
                Text(if (product.image == null) "Add photo" else "Replace")
            }
            if (product.image != null) {
                // Remove sets image to null in the draft, which also switches the first button
                // back to "Add photo".
                OutlinedButton({ productEditorUpdate(jsonState, product.copy(image = null)) }, enabled = !busy) { Text("Remove") }
            }
        }

        // This button only sets the flag; the caller decides what to show when the flag is true.
        OutlinedButton(onClick = { editOptionsState.value = true }, enabled = !busy) {
            Icon(Icons.Filled.Tune, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // The count is appended only when groups exist. For example, with two groups the label
            // is "Edit options & choices  (2)".
            Text("Edit options & choices" + if (product.modifierGroups.isNotEmpty()) "  (${product.modifierGroups.size})" else "")
        }

        // Each group becomes one summary line, with option names joined by ", ". For example:
        // "Size: Small, Large".
        product.modifierGroups.forEach { g ->
            Text("${g.name}: ${g.options.joinToString { it.name }}")
        }

        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        // Photo errors come from their own state and are shown apart from the form error, so they
        // do not disable Save.
        val photoErr = photoErrorState.value
        if (photoErr != null) Text(photoErr, color = MaterialTheme.colorScheme.error)
        // Any view-model message is shown as plain text, not in the error colour.
        state.message?.let { Text(it) }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save hands the product as currently shown, plus the adding and busy flags, to the
            // view model. The caller puts the parsed price into product, and Save stays off while
            // the price or any other field is invalid.
            Button({ vm.commit(adding, product, busy, onDismiss) }, enabled = !busy && error == null) { Text("Save") }
            // Delete is offered only when editing an existing item and is keyed by product.id
            // alone.
            if (!adding) OutlinedButton({ vm.delete(product.id, onDismiss) }, enabled = !busy) { Text("Delete") }
            // Cancel has no enabled flag, so unlike the other buttons it still works while busy.
            OutlinedButton(onDismiss) { Text("Cancel") }
        }
    }
}

/** Stores an edited copy of the product as the editor's JSON draft. */
internal fun productEditorUpdate(json: MutableState<String>, product: Product) {
    // The whole draft is replaced by the encoded copy on each call, so the last edit received is
    // the one the draft holds.
    json.value = appJson.encodeToString(Product.serializer(), product)
}

/*
 * Shows a dialog for editing a product's modifier groups and their options, and hands the finished
 * groups to onSave. Edits are made on draft copies that are kept as a JSON string. Every edit
 * decodes the current string, changes one group, and re-encodes the whole list. On each
 * recomposition the drafts are turned into ModifierGroup values and run through product
 * validation, which sets both the error text and whether Save is enabled.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.ModifierOption
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.validationError
import kotlinx.serialization.builtins.ListSerializer
import java.util.UUID

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ModifierEditor(initial: List<ModifierGroup>, currency: String, onDismiss: () -> Unit, onSave: (List<ModifierGroup>) -> Unit) {
    val serializer = ListSerializer(GroupDraft.serializer())
    // The editable drafts are held as JSON so they survive through rememberSaveable.
    var state by rememberSaveable { mutableStateOf(appJson.encodeToString(serializer, initial.map { g -> GroupDraft(g.id, g.name, g.minSelect.toString(), g.maxSelect.toString(), g.options.map { o -> OptionDraft(o.id, o.name, o.priceDelta.format(""), o.estimatedCost) }, g.options.size > 1 && g.maxSelect == g.options.size) })) }
    // The string is decoded again only when state changes, so repeated recompositions reuse the
    // same list.
    val current = remember(state) { appJson.decodeFromString(serializer, state) }
    fun update(list: List<GroupDraft>) { state = appJson.encodeToString(serializer, list) }
    // Replaces the group whose id matches and leaves the others in their original order. Each
    // field handler edits a copy of its group and sends it here.
    fun change(draft: GroupDraft) { update(current.map { if (it.id == draft.id) draft else it }) }
    // A heat group starts with minimum 1, maximum 1 and three named options. An extras group
    // starts with minimum 0, maximum 1 and one blank option. Every new group and option gets a
    // fresh random id, so matching by id stays unambiguous.
    fun add(heat: Boolean) { update(current + GroupDraft(UUID.randomUUID().toString(), if (heat) "Heat" else "Extras", if (heat) "1" else "0", "1", (if (heat) listOf("Mild", "Medium", "Hot") else listOf("")).map { OptionDraft(UUID.randomUUID().toString(), it, "0.00") })) }
    // Text that does not parse becomes -1, or Money(-1) for a price, instead of null, so the
    // conversion always succeeds. With allowAll set, the maximum follows the option count, so it
    // changes as options are added or removed.
    val draftModifiers = current.map { g -> ModifierGroup(g.id, g.name.trim(), g.minimum.toIntOrNull() ?: -1, if (g.allowAll) g.options.size else g.maximum.toIntOrNull() ?: -1, g.options.map { o -> ModifierOption(o.id, o.name.trim(), Money.parse(o.price) ?: Money(-1), o.estimatedCost) }) }
    // A placeholder Product is built only so that validationError can check draftModifiers. Its
    // other fields are fixed values.
    val error = Product("check", "Item", "category", Money.ZERO, "", modifierGroups = draftModifiers).validationError()
    MenuDialog(onDismiss) {
        Text("Options & extras", style = MaterialTheme.typography.headlineSmall)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Add as many groups and options as you need. Minimum 0 makes a group optional; minimum 1 makes it required. Set the maximum to any number of available options, or allow all.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { add(false) }) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text("Extra-style option") }
                OutlinedButton(onClick = { add(true) }) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text("Spice-style options") }
            }
            // Keying by group id keeps each card's composition state with its own group when an
            // earlier group is removed.
            current.forEach { key(it.id) {
                Card { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(it.name, { v -> change(it.copy(name = v)) }, label = { Text("Group name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only digits are kept, so clearing the field leaves an empty string,
                        // which does not parse and marks the field as an error.
                        OutlinedTextField(it.minimum, { v -> change(it.copy(minimum = v.filter(Char::isDigit))) }, label = { Text("Minimum") }, modifier = Modifier.weight(1f), isError = it.minimum.toIntOrNull() == null)
                        // While allowAll is set, the field is disabled and its text is ignored, so
                        // it is never flagged.
                        OutlinedTextField(it.maximum, { v -> change(it.copy(maximum = v.filter(Char::isDigit))) }, label = { Text("Maximum") }, enabled = !it.allowAll, modifier = Modifier.weight(1f), isError = !it.allowAll && it.maximum.toIntOrNull() == null)
                    }
                    if (it.options.size > 1) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(it.allowAll, { allow -> change(it.copy(allowAll = allow)) }); Text("Select as many as desired") }
                    it.options.forEach { o -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(o.name, { v -> change(it.copy(options = it.options.map { x -> if (x.id == o.id) x.copy(name = v) else x })) }, label = { Text("Option") }, modifier = Modifier.weight(1f), singleLine = true)
                        OutlinedTextField(o.price, { v -> change(it.copy(options = it.options.map { x -> if (x.id == o.id) x.copy(price = v) else x })) }, label = { Text("Price") }, prefix = { Text(currency) }, modifier = Modifier.width(130.dp), isError = Money.parse(o.price) == null)
                        // The button is disabled at one option, so this control cannot remove a
                        // group's last option.
                        IconButton({ change(it.copy(options = it.options.filterNot { x -> x.id == o.id })) }, enabled = it.options.size > 1) { Icon(Icons.Default.Delete, "Remove option") }
                    } }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ change(it.copy(options = it.options + OptionDraft(UUID.randomUUID().toString(), "", "0.00"))) }) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text("Add option") }
                        Spacer(Modifier.weight(1f))
                        // Removes the group from the decoded list by id and re-encodes the rest.
                        TextButton({ update(current.filterNot { x -> x.id == it.id }) }) { Icon(Icons.Default.Delete, null); Spacer(Modifier.width(4.dp)); Text("Remove group") }
                    }
                } }
            } }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        FlowRow {
            // Save is enabled only when validation returned no error. It passes the already
            // trimmed draftModifiers to onSave and then closes the dialog.
            TextButton(onDismiss) { Text("Cancel") }; Button({ onSave(draftModifiers); onDismiss() }, enabled = error == null) { Text("Save") }
        }
    }
}

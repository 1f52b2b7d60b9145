/*
 * Renders the editing form for one modifier group: its name, minimum and maximum selection counts,
 * an allow-all switch, and a row of fields per option with add and remove buttons. The group is an
 * immutable snapshot, so no handler changes it in place. Each handler builds an edited copy with
 * `copy`, `map`, `filter` or `+`. It then passes that copy to `change`, along with the full
 * `groups` list, the list serializer and the `jsonDelegate` state holder that the caller supplies.
 * The form shows the new values only after the caller recomposes it with a fresh `group`.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talveto.pos.core.appJson
import kotlinx.serialization.KSerializer

// Card content of one modifier group in the modifier editor.
internal class ModifierGroupCardContent(
    private val group: GroupDraft,
    private val jsonDelegate: MutableState<String>,
    private val serializer: KSerializer<List<GroupDraft>>,
    private val groups: List<GroupDraft>,
    private val currency: String,
) {
    /**
     * The opt-in is required because `FlowRow`, used for the add button at the bottom, is marked
     * as an experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Column(modifier = Modifier
            .padding(12.dp),
            verticalArrangement = Arrangement
                .spacedBy(8.dp)
        ) {
            // The name is stored exactly as typed, with no trimming. An empty string is passed on
            // like any other value.
            OutlinedTextField(
                value = group.name,
                onValueChange = { name: String ->
                    val updatedGroup = group.copy(name = name)
                    change(
                        groups,
                        serializer,
                        jsonDelegate,
                        updatedGroup
                    )
                },
                modifier = Modifier
                    .fillMaxWidth(),
                label = {
                    Text(
                        text = "Modifier Group Name",
                    )
                }
            )

            Row(
                horizontalArrangement = Arrangement
                    .spacedBy(8.dp)
            ) {
                // Minimum and maximum are held as strings. The number keyboard is only an input
                // hint, so the field can still receive non-digit text, and this code never parses
                // it.
                OutlinedTextField(
                    value = group.minimum,
                    onValueChange = { minimum: String ->
                        val updatedGroup = group.copy(minimum = minimum)
                        change(
                            groups,
                            serializer,
                            jsonDelegate,
                            updatedGroup
                        )
                    },
                    modifier = Modifier
                        .weight(1F),
                    label = {
                        Text(
                            text = "Minimum",
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // The maximum is read-only while allow-all is checked, because the checkbox
                // handler sets this value.
                OutlinedTextField(
                    value = group.maximum,
                    onValueChange = { maximum: String ->
                        val updatedGroup = group.copy(maximum = maximum)
                        change(
                            groups,
                            serializer,
                            jsonDelegate,
                            updatedGroup
                        )
                    },
                    modifier = Modifier
                        .weight(1F),
                    enabled = !group.allowAll,
                    label = {
                        Text(
                            text = "Maximum",
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }

            Row(
                verticalAlignment = Alignment
                    .CenterVertically
            ) {
                // Toggling in either direction overwrites maximum with the current option count;
                // for example, three options give "3". The value is set only at toggle time, so
                // adding or removing options later leaves the stored maximum unchanged.
                Checkbox(
                    checked = group.allowAll,
                    onCheckedChange = {
                        val updatedGroup = group.copy(allowAll = it, maximum = group.options.size.toString())
                        change(
                            groups,
                            serializer,
                            jsonDelegate,
                            updatedGroup
                        )
                    }
                )
                // The label shows the live option count, such as "(3)", so it can differ from a
                // maximum that was stored at an earlier toggle.
                Text(
                    text = "Allow all options (${group.options.size})",
                )
            }

            for (option in group.options) {
                // Keying by option id ties each field's composition state to its option rather
                // than to its position. Removing an earlier option therefore does not move
                // text-field state onto the option after it.
                key(option.id) {
                    OutlinedTextField(
                        value = option.name,
                        onValueChange = { name: String ->
                            val updatedOptions = group.options.map {
                                // Options are matched by id, not by index, so an edit reaches the
                                // right option even if the list order changes. If two options
                                // shared an id, both would receive the new name.
                                if (it.id == option.id) it.copy(name = name) else it
                            }
                            val updatedGroup = group.copy(options = updatedOptions)
                            change(
                                groups,
                                serializer,
                                jsonDelegate,
                                updatedGroup
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth(),
                        label = {
                            Text(
                                text = "Option Name",
                            )
                        }
                    )

                    Row(
                        horizontalArrangement = Arrangement
                            .spacedBy(8.dp)
                    ) {
                        OutlinedTextField(
                            value = option.price,
                            onValueChange = { price: String ->
                                val updatedOptions = group.options.map {
                                    // The price stays as a decimal-keyboard string and is not
                                    // validated or converted here. The currency shown in the label
                                    // is display text only.
                                    if (it.id == option.id) it.copy(price = price) else it
                                }
                                val updatedGroup = group.copy(options = updatedOptions)
                                change(
                                    groups,
                                    serializer,
                                    jsonDelegate,
                                    updatedGroup
                                )
                            },
                            modifier = Modifier
                                .weight(1F),
                            label = {
                                Text(
                                    text = "Price ($currency)",
                                )
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )

                        // Removal keeps every option whose id differs from this one. Options that
                        // share this id are all dropped, and an id with no match leaves the list
                        // unchanged.
                        TextButton(
                            onClick = {
                                val updatedOptionList = group.options.filter { it.id != option.id }
                                val updatedGroup = group.copy(options = updatedOptionList)
                                change(
                                    groups,
                                    serializer,
                                    jsonDelegate,
                                    updatedGroup
                                )
                            }
                        ) {
                            Text(
                                text = "Remove",
                            )
                        }
                    }
                }
            }

            FlowRow {
                // The new option is appended at the end and uses `OptionDraft`'s default values.
                // Its id therefore comes from those defaults and is not assigned here.
                Button(
                    onClick = {
                        val updatedOptions = group.options + OptionDraft()
                        val updatedGroup = group.copy(options = updatedOptions)
                        change(
                            groups,
                            serializer,
                            jsonDelegate,
                            updatedGroup
                        )
                    }
                ) {
                    Text(
                        text = "Add Option",
                    )
                }
            }
        }
    }
}

/** Puts the edited group in place of the one with its id and stores the list as JSON. */
internal fun change(groups: List<GroupDraft>, serializer: KSerializer<List<GroupDraft>>, jsonDelegate: MutableState<String>, group: GroupDraft) {
    jsonDelegate.value = appJson.encodeToString(serializer, groups.map { if (it.id == group.id) group else it })
}

package com.talveto.pos.presentation.cashier

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.ModifierOption
import com.talveto.pos.domain.model.Money

// One filter chip per option of the group; tapping a chip toggles that option in the selections.
@Composable fun FlowRowScope.ModifierOptionChips(
    group: ModifierGroup,
    selections: SnapshotStateMap<String, Set<String>>,
    currencySymbol: String
) {
    // A group with no entry in selections counts as having no option selected.
    group.options.forEach { option ->
        val selected = option.id in (selections[group.id] ?: emptySet())
        // A zero price delta shows no suffix; any other delta appends two spaces and "+" before
        // the formatted amount.
        val delta = if (option.priceDelta != Money.ZERO) {
            "  +${option.priceDelta.format(currencySymbol)}"
        } else {
            ""
        }
        FilterChip(
            selected = selected,
            onClick = { toggle(selections, group, option.id) },
            label = { ModifierOptionLabel(option, delta) }
        )
    }
}

/**
 * A single-choice group swaps to the tapped option; a multi-choice group adds it only while fewer
 * than maxSelect are chosen. Tapping a chosen option clears it.
 */
internal fun toggle(selections: SnapshotStateMap<String, Set<String>>, group: ModifierGroup, optionId: String) {
    val current = selections[group.id].orEmpty()
    selections[group.id] = when {
        optionId in current -> current - optionId
        group.isSingleChoice -> setOf(optionId)
        current.size < group.maxSelect -> current + optionId
        else -> current
    }
}

@Composable
internal fun ModifierOptionLabel(option: ModifierOption, delta: String) {
    Text(option.name + delta)
}

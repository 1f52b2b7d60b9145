/*
 * Checks a product's setup and a customer's chosen options, returning the first problem as a
 * user-facing message, or null when nothing is wrong. selectionError runs validationError first,
 * so selections are only checked against a well-formed product. Both functions stop at the first
 * failing rule, so the order of the checks decides which message is shown.
 */
package com.talveto.pos.domain.model

fun Product.validationError(): String? {
    if (station.isBlank() || station.length > 80 || targetMinutes !in 1..240) {
        return "Enter a kitchen station and preparation target from 1 to 240 minutes."
    }
    // A recipe whose cost() throws is reported as bad quantities; the return leaves
    // validationError from inside the inline lambdas.
    recipe?.let { runCatching { it.cost() }.onFailure { return "Check recipe quantities, units and costs." } }
    if (modifierGroups.flatMap { it.options }.any { (it.estimatedCost?.value ?: 0L) < 0L })
        return "Option cost cannot be negative."
    if (id.isBlank() || name.isBlank()) return "Enter an item name."
    if (categoryId.isBlank()) return "Choose a category."
    if (price.value < 0) return "Price cannot be negative."
    // Duplicates are found by comparing distinct and full counts, e.g. group IDs [a, a, b] give 2
    // against 3.
    if (modifierGroups.map { it.id }.distinct().size != modifierGroups.size)
        return "Option groups need unique IDs."
    if (modifierGroups.flatMap { it.options }.map { it.id }
            .let { it.distinct().size != it.size }) return "Options need unique IDs within an item."
    modifierGroups.forEach { group ->
        if (group.id.isBlank() || group.name.isBlank()) return "Name each option group."
        if (group.options.isEmpty()) return "Add an option to ${group.name}."
        // Requires 0 ≤ minSelect ≤ maxSelect ≤ option count and maxSelect ≥ 1; e.g. three options
        // with min 1 and max 4 fails.
        if (group.minSelect < 0 || group.maxSelect < 1 || group.minSelect > group.maxSelect || group.maxSelect > group.options.size)
            return "Check the selection limits for ${group.name}."
        group.options.forEach {
            if (it.id.isBlank() || it.name.isBlank()) return "Name every option in ${group.name}."
        }
        group.options.forEach {
            if (it.priceDelta.value < 0) return "Extra prices cannot be negative."
        }
    }
    return null
}

fun Product.selectionError(selected: List<SelectedModifier>): String? {
    validationError()?.let { return it }
    if (selected.map { it.id }.distinct().size != selected.size) return "An option was selected more than once."
    val byId = modifierGroups.flatMap { it.options }.associateBy { it.id }
    // Each selection must match an option by id with the same name and priceDelta, so a selection
    // saved before a price change is rejected.
    if (!selected.all { byId[it.id]?.let { o -> o.name == it.name && o.priceDelta == it.priceDelta } == true })
        return "An option does not match this item. Please select it again."
    modifierGroups.forEach { g ->
        val count = selected.count { it.id in g.options.map { o -> o.id } }
        if (count !in g.minSelect..g.maxSelect) return "${g.name}: choose ${g.minSelect} to ${g.maxSelect} options."
    }
    return null
}

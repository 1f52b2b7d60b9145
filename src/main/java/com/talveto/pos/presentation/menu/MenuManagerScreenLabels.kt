package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label objects that ComposableSingletonsMenuManagerScreen caches. They were missing from the
 * first commit, so their texts are taken from the menu manager's own labels, by slot shape: button
 * contents (RowScope) and title or field labels (no receiver).
 */
internal open class MenuManagerScreenLabel(private val text: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text)
    }

    @Composable
    operator fun invoke() {
        Text(text)
    }
}

internal object MenuManagerScreenLambda1 : MenuManagerScreenLabel("Back")
internal object MenuManagerScreenLambda2 : MenuManagerScreenLabel("Menu manager help")
internal object MenuManagerScreenLambda3 : MenuManagerScreenLabel("Need Help?")
internal object MenuManagerScreenLambda4 : MenuManagerScreenLabel("Create my menu")
internal object MenuManagerScreenLambda5 : MenuManagerScreenLabel("Add item")
internal object MenuManagerScreenLambda6 : MenuManagerScreenLabel("Add category")
internal object MenuManagerScreenLambda7 : MenuManagerScreenLabel("All")
internal object MenuManagerScreenLambda8 : MenuManagerScreenLabel("Item name")
internal object MenuManagerScreenLambda9 : MenuManagerScreenLabel("Close")
internal object MenuManagerScreenLambda10 : MenuManagerScreenLabel("Station (routes to a kitchen station or bar)")
internal object MenuManagerScreenLambda11 : MenuManagerScreenLabel("Prep time (minutes)")
internal object MenuManagerScreenLambda12 : MenuManagerScreenLabel("Manage categories")
internal object MenuManagerScreenLambda13 : MenuManagerScreenLabel("Starter menus")
internal object MenuManagerScreenLambda14 : MenuManagerScreenLabel("Recipe costs")
internal object MenuManagerScreenLambda15 : MenuManagerScreenLabel("Edit")
internal object MenuManagerScreenLambda16 : MenuManagerScreenLabel("Description")
internal object MenuManagerScreenLambda17 : MenuManagerScreenLabel("Emoji")
internal object MenuManagerScreenLambda18 : MenuManagerScreenLabel("Remove product?")
internal object MenuManagerScreenLambda19 : MenuManagerScreenLabel("Manage categories")
internal object MenuManagerScreenLambda20 : MenuManagerScreenLabel("New category")
internal object MenuManagerScreenLambda21 : MenuManagerScreenLabel("Remove")
internal object MenuManagerScreenLambda22 : MenuManagerScreenLabel("Add photo")
internal object MenuManagerScreenLambda23 : MenuManagerScreenLabel("Replace")
internal object MenuManagerScreenLambda24 : MenuManagerScreenLabel("Save")
internal object MenuManagerScreenLambda25 : MenuManagerScreenLabel("Delete")
internal object MenuManagerScreenLambda26 : MenuManagerScreenLabel("Cancel")
internal object MenuManagerScreenLambda27 : MenuManagerScreenLabel("Category name")
internal object MenuManagerScreenLambda28 : MenuManagerScreenLabel("Menu manager help")
internal object MenuManagerScreenLambda29 : MenuManagerScreenLabel("Done")
internal object MenuManagerScreenLambda30 : MenuManagerScreenLabel("Remove")
internal object MenuManagerScreenLambda31 : MenuManagerScreenLabel("Cancel")
internal object MenuManagerScreenLambda32 : MenuManagerScreenLabel("Save")
internal object MenuManagerScreenLambda33 : MenuManagerScreenLabel("Cancel")
internal object MenuManagerScreenLambda34 : MenuManagerScreenLabel("Back")

/*
 * Each label object fixes one text in a MenuManagerScreenLabel, whose two invoke overloads draw it
 * with Text, either in a RowScope slot or with no receiver. As objects, each label passes the same
 * instance on every use, and every subclass here only supplies its text.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label objects that ComposableSingletonsMenuManagerScreen caches, with the menu manager's own
 * label texts: button contents (RowScope) and title or field labels (no receiver).
 */
internal open class MenuManagerScreenLabel(private val text: String) {
    /**
     * Chosen when called with a RowScope receiver, as inside a button's content lambda; it ignores
     * the row and draws the same Text as the plain overload.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text)
    }

    /**
     * Receiver-free form for slots such as titles and field labels, which get no RowScope.
     */
    @Composable
    operator fun invoke() {
        Text(text)
    }
}

/**
 * Overload resolution depends only on the call site, so any of these objects works in either kind
 * of slot.
 */
internal object BackLabel : MenuManagerScreenLabel("Back")
internal object MenuManagerHelpLabel : MenuManagerScreenLabel("Menu manager help")
internal object NeedHelpLabel : MenuManagerScreenLabel("Need Help?")
internal object CreateMyMenuLabel : MenuManagerScreenLabel("Create my menu")
internal object AddItemLabel : MenuManagerScreenLabel("Add item")
internal object AddCategoryLabel : MenuManagerScreenLabel("Add category")
internal object AllCategoriesLabel : MenuManagerScreenLabel("All")
internal object ItemNameLabel : MenuManagerScreenLabel("Item name")
internal object CloseLabel : MenuManagerScreenLabel("Close")
internal object StationLabel : MenuManagerScreenLabel("Station (routes to a kitchen station or bar)")
internal object PrepTimeLabel : MenuManagerScreenLabel("Prep time (minutes)")
internal object ManageCategoriesLabel : MenuManagerScreenLabel("Manage categories")
internal object StarterMenusLabel : MenuManagerScreenLabel("Starter menus")
internal object RecipeCostsLabel : MenuManagerScreenLabel("Recipe costs")
internal object EditLabel : MenuManagerScreenLabel("Edit")
internal object DescriptionLabel : MenuManagerScreenLabel("Description")
internal object EmojiLabel : MenuManagerScreenLabel("Emoji")
internal object RemoveProductLabel : MenuManagerScreenLabel("Remove product?")
internal object NewCategoryLabel : MenuManagerScreenLabel("New category")
internal object RemoveLabel : MenuManagerScreenLabel("Remove")
internal object AddPhotoLabel : MenuManagerScreenLabel("Add photo")
internal object ReplaceLabel : MenuManagerScreenLabel("Replace")
internal object SaveLabel : MenuManagerScreenLabel("Save")
internal object DeleteLabel : MenuManagerScreenLabel("Delete")
internal object CancelLabel : MenuManagerScreenLabel("Cancel")
internal object CategoryNameLabel : MenuManagerScreenLabel("Category name")
internal object DoneLabel : MenuManagerScreenLabel("Done")

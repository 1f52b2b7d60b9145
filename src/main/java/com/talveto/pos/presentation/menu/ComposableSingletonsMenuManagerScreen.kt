/*
 * Holds thirty-four composable lambdas as properties of one object, so each read of a property
 * returns the same prebuilt instance rather than a new lambda. Each entry wraps
 * composableLambdaInstance with its own distinct key and a false tracked flag, then casts the
 * result to a plain composable function type. Entries with a RowScope receiver pass that receiver
 * on to a label object's invoke extension. Entries without a receiver call a label composable
 * directly. All properties are built together the first time the object is accessed.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached, untracked composable lambdas used by the menu manager screen.
@Suppress("UNCHECKED_CAST", "PrivatePropertyName", "PrivateObjectPropertyName")
internal object ComposableSingletonsMenuManagerScreen {
    /**
     * The body takes the RowScope as an ordinary parameter. with(BackLabel) brings that object's
     * member extension into scope, so scope.invoke() resolves to BackLabel's RowScope.invoke with
     * scope as its receiver. Casting the returned ComposableLambda to a receiver function type
     * cannot be checked at runtime, and the UNCHECKED_CAST suppression covers that warning.
     */
    val `lambda-1`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(148204960, false) @Composable { scope: RowScope ->
            with(BackLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * This entry follows the same pattern as the one above, with only the label object and the key
     * changed, and the same holds for every RowScope entry below.
     */
    val `lambda-2`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1671328201, false) @Composable { scope: RowScope ->
            with(ManageCategoriesLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-3`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(117797750, false) @Composable { scope: RowScope ->
            with(ReplaceLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * No body in this object captures a local variable. So one shared instance per entry gives the
     * same output to every caller that reads it.
     */
    val `lambda-4`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-160374612, false) @Composable { scope: RowScope ->
            with(DoneLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-5`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1971829226, false) @Composable { scope: RowScope ->
            with(RemoveLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-6`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1739508292, false) @Composable { scope: RowScope ->
            with(CancelLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-7`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(2142269144, false) @Composable { scope: RowScope ->
            with(SaveLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * This entry renders the same CancelLabel as lambda-6, but it is a separate instance with its
     * own key, so the two properties never hand out the same lambda object.
     */
    val `lambda-8`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1297787583, false) @Composable { scope: RowScope ->
            with(CancelLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * This is a second BackLabel entry, distinct from lambda-1 in both instance and key.
     */
    val `lambda-9`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1837637170, false) @Composable { scope: RowScope ->
            with(BackLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * This is the first entry without a receiver. The body calls MenuManagerHelpLabel() as a plain
     * composable, so the value fits parameters typed as a no-argument composable rather than as
     * row content.
     */
    val `lambda-10`: @Composable (() -> Unit) =
        composableLambdaInstance(378006966, false) @Composable { ->
            MenuManagerHelpLabel()
        } as @Composable (() -> Unit)
    val `lambda-11`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1766017598, false) @Composable { scope: RowScope ->
            with(NeedHelpLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-12`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-622362069, false) @Composable { scope: RowScope ->
            with(CreateMyMenuLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-13`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(728238522, false) @Composable { scope: RowScope ->
            with(AddItemLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-14`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(858103100, false) @Composable { scope: RowScope ->
            with(AddCategoryLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * Like lambda-10, this no-receiver entry calls its label with no arguments. The same is true
     * of lambda-16, -18, -19, -23 to -27, -33 and -34.
     */
    val `lambda-15`: @Composable (() -> Unit) =
        composableLambdaInstance(-1332159871, false) @Composable { ->
            AllCategoriesLabel()
        } as @Composable (() -> Unit)
    val `lambda-16`: @Composable (() -> Unit) =
        composableLambdaInstance(880256066, false) @Composable { ->
            ItemNameLabel()
        } as @Composable (() -> Unit)
    val `lambda-17`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1076275477, false) @Composable { scope: RowScope ->
            with(CloseLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-18`: @Composable (() -> Unit) =
        composableLambdaInstance(-1818763132, false) @Composable { ->
            StationLabel()
        } as @Composable (() -> Unit)
    val `lambda-19`: @Composable (() -> Unit) =
        composableLambdaInstance(2131288419, false) @Composable { ->
            PrepTimeLabel()
        } as @Composable (() -> Unit)
    val `lambda-20`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1630160745, false) @Composable { scope: RowScope ->
            with(StarterMenusLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-21`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1528330782, false) @Composable { scope: RowScope ->
            with(RecipeCostsLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-22`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-172842982, false) @Composable { scope: RowScope ->
            with(EditLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-23`: @Composable (() -> Unit) =
        composableLambdaInstance(975546177, false) @Composable { ->
            DescriptionLabel()
        } as @Composable (() -> Unit)
    val `lambda-24`: @Composable (() -> Unit) =
        composableLambdaInstance(188801865, false) @Composable { ->
            EmojiLabel()
        } as @Composable (() -> Unit)
    val `lambda-25`: @Composable (() -> Unit) =
        composableLambdaInstance(1534556072, false) @Composable { ->
            RemoveProductLabel()
        } as @Composable (() -> Unit)
    /**
     * The name ManageCategoriesLabel is also reached through with() in lambda-2 as row content.
     * Here it is called directly with no scope, which gives a second, receiver-free form under the
     * same name.
     */
    val `lambda-26`: @Composable (() -> Unit) =
        composableLambdaInstance(-1414657017, false) @Composable { ->
            ManageCategoriesLabel()
        } as @Composable (() -> Unit)
    val `lambda-27`: @Composable (() -> Unit) =
        composableLambdaInstance(-68902810, false) @Composable { ->
            NewCategoryLabel()
        } as @Composable (() -> Unit)
    /**
     * This is a second RemoveLabel entry, alongside lambda-5, with its own key.
     */
    val `lambda-28`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1885340450, false) @Composable { scope: RowScope ->
            with(RemoveLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-29`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-857478169, false) @Composable { scope: RowScope ->
            with(AddPhotoLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * This is a second SaveLabel entry, alongside lambda-7, with its own key.
     */
    val `lambda-30`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-2029864913, false) @Composable { scope: RowScope ->
            with(SaveLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-31`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-412404028, false) @Composable { scope: RowScope ->
            with(DeleteLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    /**
     * This is the third CancelLabel entry, after lambda-6 and lambda-8, and each of the three is
     * read independently.
     */
    val `lambda-32`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(534633858, false) @Composable { scope: RowScope ->
            with(CancelLabel) { scope.invoke() }
        } as @Composable (RowScope.() -> Unit)
    val `lambda-33`: @Composable (() -> Unit) =
        composableLambdaInstance(-2128920099, false) @Composable { ->
            CategoryNameLabel()
        } as @Composable (() -> Unit)
    /**
     * This entry repeats the body of lambda-10 under a different key, so the two properties hold
     * distinct instances that render the same help label.
     */
    val `lambda-34`: @Composable (() -> Unit) =
        composableLambdaInstance(317321570, false) @Composable { ->
            MenuManagerHelpLabel()
        } as @Composable (() -> Unit)
}

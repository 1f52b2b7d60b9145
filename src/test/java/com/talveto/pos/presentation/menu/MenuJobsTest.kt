/*
 * Exercises the menu manager on the seeded menu: adding and editing a product, removing products
 * and categories until the starter wizard is offered, editing option groups, attaching and
 * removing a photo, and opening help and costing. UI steps go through AppDriver. Results are
 * checked on screen and in menu.json, which the saved property reads and decodes again on every
 * access, so polling it sees each write. Dialogs stack over the screen, so last and tapLast act on
 * the last matching clickable node, which is the one in the topmost dialog.
 */
package com.talveto.pos.presentation.menu

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.payments.MenuSeed
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The menu manager, from the till's "Menu & recipes". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MenuJobsTest {
    @get:Rule(order = 0) val seed = MenuSeed()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun toMenu() {
        app.toTill()
        app.fromTill("Menu & recipes")
        app.waitFor("Menu Manager")
    }

    private fun fill(vararg fields: Pair<String, String>) = fields.forEach { (label, text) -> app.node(label).performTextReplacement(text) }

    /** The last button with [text]: the one in the dialog on top. */
    private fun last(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast()
    /**
     * Scrolling is tried and any failure is ignored, because a node outside a scrollable container
     * cannot be scrolled to; the click and the wait for idle happen either way.
     */
    private fun tapLast(text: String) { last(text).apply { runCatching { performScrollTo() } }.performClick(); rule.waitForIdle() }

    private val saved get() = rule.activity.filesDir.resolve("menu.json").readText().let { appJson.decodeFromString(MenuData.serializer(), it) }

    @Test
    fun aProductIsAddedToACategoryAndEditedAndInvalidInputIsRefused() {
        toMenu()
        app.click("🍦 Cones")
        app.click("Add product")
        // The empty form shows one message at a time: the price first, then the name, then the
        // station and target once the earlier fields are valid.
        app.waitFor("Enter a valid price with up to two decimals.")
        fill("Price (R)" to "18.5")
        app.waitFor("Enter an item name.")
        fill("Item name" to "Float", "Prep time (minutes)" to "0")
        // A target of 0 is outside 1 to 240 minutes, so the form cannot be saved.
        app.waitFor("Enter a kitchen station and preparation target from 1 to 240 minutes.")
        app.node("Save").assertIsNotEnabled()
        fill("Prep time (minutes)" to "15", "Station (routes to a kitchen station or bar)" to "Bar", "Description" to "Cola and ice cream", "Emoji" to "🥤")
        // Turning availability off is why the new card shows Unavailable and the stored flag is
        // false.
        app.toggle("Available for sale")
        app.click("Save")
        app.waitFor("Item added")
        app.waitFor("Unavailable")
        app.click("Float")
        fill("Price (R)" to "19")
        app.click("Save")
        app.waitFor("Item updated")
        val float = saved.products.single { it.name == "Float" }
        // The edited price of 19 is stored and formatted with two decimals as 19.00, and the other
        // fields keep what was typed when the product was added.
        assertEquals(listOf("cones", "19.00", "Bar", "15", "Cola and ice cream", "🥤", "false"),
            listOf(float.categoryId, float.price.format(""), float.station, "${float.targetMinutes}", float.description, float.emoji, "${float.available}"))
    }

    @Test
    fun aProductIsRemovedACategoryAddedAndACategoryRemovedWithItsProductsThenTheWizardIsOffered() {
        toMenu()
        // Picks the Remove inside the Cola card, not another card's.
        rule.onNode(hasText("Remove") and hasAnyAncestor(hasText("Cola"))).performClick()
        app.waitFor("Remove product?")
        // Confirms in the dialog, whose button is the last Remove.
        tapLast("Remove")
        rule.waitUntil(10_000) { !app.shown("Cola") }
        app.click("+ Category")
        // The padded name is saved trimmed, as Drinks, and shown with 🍽️.
        fill("Category name" to "  Drinks ")
        tapLast("Save")
        app.waitFor("🍽️ Drinks")
        app.click("Manage categories")
        app.waitFor("3 items")
        // Index 0 takes the first Remove beside Cones in the category list.
        rule.onAllNodes(hasText("Remove") and hasAnySibling(hasText("Cones")))[0].performClick()
        app.waitFor("This removes the category and its 3 items from your menu.")
        app.click("Remove category and items")
        app.waitFor("Category deleted")
        // Only the added category survives and no products are left, so the three Cones items were
        // all that remained of the menu.
        assertEquals(listOf("Drinks"), saved.categories.map { it.name })
        assertEquals(emptyList<Any>(), saved.products)
        app.click("Manage categories")
        // Two taps on the topmost Remove remove the last category and confirm it, leaving an empty
        // menu on which the wizard is offered.
        tapLast("Remove")
        tapLast("Remove")
        app.click("Create my menu")
        app.waitFor("1 / 5 · Your business category")
    }

    @Test
    fun modifierGroupsAreEditedAndSaveWaitsUntilTheyAreValid() {
        toMenu()
        app.click("Sundae")
        app.click("Edit options & choices  (1)")
        app.click("Spice-style options")
        // A maximum of 4 with three Heat options fails the limit check, so Save stays disabled
        // until the group allows any number.
        rule.onAllNodes(hasText("Maximum")).onLast().performTextReplacement("4")
        app.waitFor("Check the selection limits for Heat.")
        last("Save").assertIsNotEnabled()
        app.toggle("Select as many as desired")
        last("Save").assertIsEnabled()
        // A new blank option blocks Save with a naming message until it is removed again.
        tapLast("Add option")
        app.waitFor("Name every option in Heat.")
        rule.onAllNodes(hasContentDescription("Remove option")).onLast().performClick()
        // The Sundae had one group before Heat was added, and the saved product keeps only Heat,
        // so this removes the earlier group.
        app.click("Remove group")
        last("Save").assertIsEnabled()
        // The first Save closes the options editor and shows the group's summary; the second saves
        // the product.
        tapLast("Save")
        app.waitFor("Heat: Mild, Medium, Hot")
        tapLast("Save")
        app.waitFor("Item updated")
        val group = saved.products.single { it.id == "sundae" }.modifierGroups.single()
        // Selecting as many as desired stores a maximum equal to the three options, with a minimum
        // of 1.
        assertEquals(listOf("Heat", "1", "3", "Mild, Medium, Hot"), listOf(group.name, "${group.minSelect}", "${group.maxSelect}", group.options.joinToString { it.name }))
    }

    @Test
    fun aPickedPhotoIsStoredDownscaledOnTheProductAndRemovedAgain() {
        // A blank 1200 x 800 PNG in a temp file, for the picker result to point at.
        val photo = File.createTempFile("cone", ".png").also { ImageIO.write(BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", it) }
        toMenu()
        app.click("Cone")
        app.click("Add photo")
        rule.runOnIdle {
            val activity = shadowOf(rule.activity)
            // Answers the intent the activity started with an OK result whose data is the file's
            // URI.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        app.waitFor("Replace")
        app.click("Save")
        app.waitFor("Item updated")
        val stored = ImageIO.read(File(saved.products.single { it.id == "cone" }.image!!))
        // The stored copy is 600 x 400: each side halved, with the 3:2 shape kept.
        assertEquals(listOf(600, 400), listOf(stored.width, stored.height))
        app.click("Cone")
        tapLast("Remove")
        app.waitFor("Add photo")
        app.click("Save")
        // Polls menu.json until the saved product has no image path.
        rule.waitUntil(10_000) { saved.products.single { it.id == "cone" }.image == null }
    }

    @Test
    fun costingAndTheMenuHelpOpenFromTheMenu() {
        toMenu()
        rule.onNode(hasContentDescription("Menu manager help")).performClick()
        app.waitFor("Menu manager help")
        app.click("Back")
        app.click("Recipe costs")
        // This class has no PaidPlan rule, so costing shows the free-plan R5.00 estimate.
        app.waitFor("Base serving estimate: R5.00")
        app.click("Back")
        app.waitFor("Menu Manager")
    }
}

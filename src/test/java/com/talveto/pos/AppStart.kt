package com.talveto.pos

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.talveto.pos.presentation.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric, its host here (run by app/tools/start.sh, not by `mvn test`):
 * MainActivity is launched through the real ScoopApplication, the text of the first screen is
 * printed, and with native graphics a PNG of it is written to app/target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val text = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        rule.waitUntil(20_000) { rule.onAllNodes(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        println("=== First screen of ${rule.activity.application.javaClass.simpleName} / ${rule.activity.javaClass.simpleName} ===")
        rule.onAllNodes(text, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config[SemanticsProperties.Text].forEach { println(it.text) }
        }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val png = File("target/first-screen.png")
            png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Picture: ${png.absolutePath} ===")
        }
    }
}

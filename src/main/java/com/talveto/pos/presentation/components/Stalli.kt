/*
 * Draws an animated mascot and small food pictures from vector path data held in lookup maps, and
 * adds a row layout and a scroll-triggered fade-in. Path strings are parsed once per artwork list
 * and drawn in order, each as an optional fill under an Ink outline, in a fixed design space
 * scaled to the canvas. The mascot replays a short timeline whenever its pose changes, and that
 * timeline's value drives an arm swing, a blink and a bob. Food pictures take their artwork from a
 * keyword match on free text.
 */
package com.talveto.pos.presentation.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talveto.pos.presentation.theme.Ink
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Renders the mascot for a pose in a rounded tile sized 104 dp unless the caller's modifier
 * already sets a size, which wins because it comes first, as StalliGuide does with 80 dp.
 */
@Composable
fun Stalli(
    modifier: Modifier = Modifier,
    pose: StalliPose = StalliPose.Welcome
) {
    // Starts at 1 so the first frame shows the resting pose: at 1 both the arm swing and the blink
    // are off.
    val motion = remember { Animatable(1f) }
    LaunchedEffect(pose) {
        // Restart the pose animation from the beginning.
        motion.snapTo(0f)
        // A pose change during the run cancels this coroutine, and the new run snaps back to 0
        // before animating again.
        motion.animateTo(1f, tween(durationMillis = 2_400, easing = LinearEasing))
    }

    Surface(
        modifier = modifier.size(104.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = Color(0xFFE9EBE2)
    ) {
        // Throws if pose.key has no entry in stalliArtwork.
        val artwork = stalliArtwork.getValue(pose.key)
        // Keyed on the artwork list so the path strings are not parsed again on every
        // recomposition.
        val layers = remember(artwork) {
            artwork.map { PathParser().parsePathString(it.path).toPath() to it.fill }
        }
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(4.dp)
                .semantics { contentDescription = "Molly, your guide: ${pose.key}" }
        ) {
            val value = motion.value
            // Degrees of rotation: 6π over the timeline gives three sine cycles whose peak shrinks
            // linearly from 16. At value 0.25, sin(1.5π) is −1, so the arm sits at −12 degrees;
            // from 0.8 on it stays at 0.
            val armSwing = if (value < 0.8f) (sin(value * PI * 6) * 16 * (1 - value)).toFloat() else 0f
            // Squashes layer 8 to 12% of its height for a tenth of the timeline, about 240 ms
            // starting roughly 1 s in.
            val blinkScale = if (value > 0.43f && value < 0.53f) 0.12f else 1f
            // The artwork uses a 160 by 150 unit space; both axes scale independently to fill the
            // canvas, and the 5-unit stroke scales with them.
            val scaleX = size.width / 160f
            val scaleY = size.height / 150f

            withTransform({
                scale(scaleX, scaleY, pivot = Offset.Zero)
            }) {
                // These indices depend on the layer order in the artwork lists. Reordering those
                // entries moves the arm pivot, the squash and the bob onto other shapes.
                layers.forEachIndexed { index, (path, fill) ->
                    val drawLayer = {
                        fill?.let { drawPath(path, Color(it)) }
                        drawPath(
                            path,
                            Ink,
                            style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        )
                    }
                    when {
                        index == 1 -> withTransform({
                            rotate(armSwing, pivot = Offset(125f, 67f))
                        }) { drawLayer() }
                        index == 8 -> withTransform({
                            scale(1f, blinkScale, pivot = Offset(80f, 77f))
                        }) { drawLayer() }
                        // Layers from index 10 on bob upwards with the tilt.
                        index >= 10 -> {
                            // Zero or negative, so these layers only move up: an arm angle of −12
                            // gives a lift of 3 artwork units.
                            val bob = -abs(armSwing) / 4f
                            translate(0f, bob) { drawLayer() }
                        }
                        else -> drawLayer()
                    }
                }
            }
        }
    }
}

/**
 * Draws each layer in list order, fill first and outline on top, scaled from a width by height
 * design space; the stroke width is in those same units.
 */
@Composable
private fun Artwork(
    layers: List<ArtLayer>,
    width: Float,
    height: Float,
    stroke: Float,
    modifier: Modifier
) {
    val paths = remember(layers) {
        layers.map {
            // Even-odd filling lets inner subpaths of a shape cut holes in its fill instead of
            // being filled over.
            PathParser().parsePathString(it.path).toPath().apply { fillType = PathFillType.EvenOdd } to it.fill
        }
    }
    Canvas(modifier) {
        val scaleX = size.width / width
        val scaleY = size.height / height
        withTransform({
            scale(scaleX, scaleY, pivot = Offset.Zero)
        }) {
            paths.forEach { (path, fill) ->
                fill?.let { drawPath(path, Color(it)) }
                drawPath(
                    path,
                    Ink,
                    style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}

/**
 * The first match wins. "ice" counts only at the start of a word, so rice, spice, slice, price
 * and juice don't match it.
 */
fun foodArtKey(value: String): String {
    // Lowercasing makes the match ignore case. Branch order settles names that hit several keys,
    // so "Burger and milkshake deal" returns "burgers".
    val text = value.lowercase()
    return when {
        "burger" in text || "takeaway" in text || "🍔" in text -> "burgers"
        "juice" in text || "smoothie" in text || "🥤" in text -> "juice"
        "milkshake" in text || "🥛" in text -> "milkshakes"
        "noodle" in text || "🍜" in text -> "noodles"
        // The boundary only checks the start, so "iced latte" still maps to "icecream".
        Regex("\\bice").containsMatchIn(text) || "gelato" in text || "🍦" in text -> "icecream"
        "doughnut" in text || "donut" in text || "bakery" in text || "🍩" in text -> "doughnuts"
        "chocolate" in text || "brownie" in text || "🍫" in text -> "chocolate"
        else -> "menu"
    }
}

/**
 * Shows the picture for a free-text name in a 64 dp tile; foodArtwork needs an entry for every key
 * foodArtKey can return, "menu" included, or getValue throws.
 */
@Composable
fun FoodIllustration(
    value: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.size(64.dp),
        shape = MaterialTheme.shapes.medium,
        color = Color(0xFFE9EBE2)
    ) {
        // The art uses a 64 by 64 grid, scaled onto the 54 dp left after 5 dp of padding on each
        // side.
        Artwork(
            layers = foodArtwork.getValue(foodArtKey(value)),
            width = 64f,
            height = 64f,
            stroke = 2.8f,
            modifier = Modifier.padding(5.dp)
        )
    }
}

@Composable
fun StalliGuide(
    title: String,
    detail: String,
    pose: StalliPose = StalliPose.Welcome
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Stalli(Modifier.size(80.dp), pose)
        // weight(1f) gives the text all width left after the 80 dp mascot and 14 dp gap, so long
        // text wraps instead of pushing the mascot out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(detail, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun ScrollReveal(content: @Composable () -> Unit) {
    // Once true, visible is never reset, so the reveal plays at most once while this composable
    // stays in composition, even if scrolled away and back.
    var visible by remember { mutableStateOf(false) }
    val amount = remember { Animatable(0f) }
    val density = LocalDensity.current
    val screenHeight = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    // The first run, with visible false, does nothing; the effect reruns only when visible flips
    // to true.
    LaunchedEffect(visible) {
        if (visible) amount.animateTo(1f, tween(260))
    }
    Box(
        Modifier
            .onGloballyPositioned {
                val bounds = it.boundsInWindow()
                // Any overlap counts: a box spanning 900 to 1300 px on a 1000 px screen is marked
                // visible.
                if (bounds.bottom > 0f && bounds.top < screenHeight) visible = true
            }
            .graphicsLayer {
                // Reading amount inside the layer block updates only the layer each frame without
                // recomposing content; at amount 0.5 the offset is 6 dp and alpha 0.75.
                translationY = (1f - amount.value) * 12.dp.toPx()
                // Starts at half opacity and slides up into place.
                alpha = 0.5f + amount.value * 0.5f
            }
    ) { content() }
}

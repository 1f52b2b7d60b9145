/*
 * Builds the app's Material 3 theme. A composable picks a light or dark color scheme and installs
 * fixed shapes and the shared ScoopTypography. Outside the editor preview, it also recolors the
 * hosting activity's status and navigation bars to match the scheme background. The two private
 * schemes and the shapes are created once, when the file loads, and every call to the theme reuses
 * them.
 */
package com.talveto.pos.presentation.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Light scheme puts Ink as primary on the Paper background, and reuses StatusCancelled as the
 * error color so errors look like the cancelled status.
 */
private val LightColors = lightColorScheme(
    primary = Ink,
    onPrimary = Color(0xFFFFFEF9),
    primaryContainer = Citrus,
    onPrimaryContainer = Ink,
    secondary = Mint,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0EADB),
    onSecondaryContainer = MintDark,
    tertiary = Berry,
    background = Paper,
    onBackground = Ink,
    surface = Color(0xFFFFFEF9),
    onSurface = Ink,
    surfaceVariant = Color(0xFFE9EBE2),
    onSurfaceVariant = Color(0xFF616679),
    inverseSurface = Ink,
    inverseOnSurface = Paper,
    outline = Color(0xFF858B99),
    outlineVariant = Color(0xFFD9DCD8),
    error = StatusCancelled,
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD5),
    onErrorContainer = Color(0xFF641A1A),
)

/**
 * Dark scheme swaps the pairing: Citrus becomes primary with Ink text on it, and CreamDark is the
 * background, so the system bars take CreamDark in dark mode.
 */
private val DarkColors = darkColorScheme(
    primary = Citrus,
    onPrimary = Ink,
    primaryContainer = Color(0xFF3D4B25),
    onPrimaryContainer = Citrus,
    secondary = Color(0xFFA4D5B6),
    onSecondary = Color(0xFF173527),
    secondaryContainer = Color(0xFF294A39),
    onSecondaryContainer = Color(0xFFCEE7D5),
    tertiary = Color(0xFFEBAE96),
    background = CreamDark,
    onBackground = Paper,
    surface = Color(0xFF20283E),
    onSurface = Paper,
    surfaceVariant = Color(0xFF2C354E),
    onSurfaceVariant = Color(0xFFC1C8D7),
    inverseSurface = Paper,
    inverseOnSurface = Ink,
    outline = Color(0xFF969EB2),
    outlineVariant = Color(0xFF46516C),
    error = Color(0xFFFFB3AB),
    onError = Color(0xFF631A1A),
    errorContainer = Color(0xFF6E2728),
    onErrorContainer = Color(0xFFFFDAD5),
)

/**
 * Corner radii grow from 4 dp to 18 dp across the five Material size slots.
 */
private val PosShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(18.dp),
)

/**
 * darkTheme defaults to the system setting read during composition; passing it explicitly forces
 * one mode whatever the device uses.
 */
@Composable
fun ScoopTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // isInEditMode is true in layout previews, which have no real window to change, so the bar
    // update is skipped there.
    if (!view.isInEditMode) {
        // Match the system bars to the theme background.
        SideEffect {
            // SideEffect runs after each successful recomposition; if the view's context is not
            // itself an Activity, the safe cast gives null and the bars are left as they are.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // Both bars get the scheme background, for example Paper in the light theme and
            // CreamDark in the dark theme.
            @Suppress("DEPRECATION")
            window.statusBarColor = colors.background.toArgb()
            @Suppress("DEPRECATION")
            window.navigationBarColor = colors.background.toArgb()
            // A light bar appearance draws dark icons, so it is turned on only in the light theme,
            // where the bars are the pale Paper color.
            val insets = WindowCompat.getInsetsController(window, view)
            insets.isAppearanceLightStatusBars = !darkTheme
            insets.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colors,
        shapes = PosShapes,
        typography = ScoopTypography,
        content = content,
    )
}

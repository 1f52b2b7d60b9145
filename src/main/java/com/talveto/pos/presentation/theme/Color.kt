/*
 * Shared ARGB color constants for the light and dark schemes and for each status. Coral and Cream
 * are plain aliases of Ink and Paper, and StatusReady matches Mint's value.
 */
package com.talveto.pos.presentation.theme

import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF202848)
val Citrus = Color(0xFFDDEF7B)
val Paper = Color(0xFFF5F3EB)

val Coral = Ink
val CoralDark = Color(0xFF141B34)
val Mint = Color(0xFF286449)
val MintDark = Color(0xFF214C39)
val Berry = Color(0xFF85513D)

val Cream = Paper
val CreamDark = Color(0xFF171D30)

val StatusNew = Color(0xFF435998)
val StatusPreparing = Color(0xFF906212)
val StatusReady = Color(0xFF286449)
val StatusCollected = Color(0xFF616679)
val StatusCancelled = Color(0xFFA43735)

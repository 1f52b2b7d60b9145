/*
 * Defines the app typography. One Manrope family in three weights feeds a small style builder, and
 * each Material text slot below is filled from that builder. As a result every style shares the
 * font and tabular digits, and the styles differ only in size, line height, weight and tracking.
 */
package com.talveto.pos.presentation.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talveto.pos.R

/** Manrope in regular, semibold and bold weights. */
val PosFont = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
)

/**
 * Size, line height and tracking are all in sp. The tnum feature makes digits equal width so
 * numbers line up in columns. The defaults give normal weight and zero tracking, which the body
 * styles rely on.
 */
private fun style(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
    tracking: Double = 0.0,
) = TextStyle(
    fontFamily = PosFont,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.sp,
    fontFeatureSettings = "tnum",
)

/**
 * Display and headline styles use negative tracking that grows with size; for example,
 * displayLarge at 56 sp tightens by 2 sp. Only labelSmall widens, by 0.8 sp.
 */
val ScoopTypography = Typography(
    displayLarge = style(56, 62, FontWeight.Bold, -2.0),
    displayMedium = style(46, 52, FontWeight.Bold, -1.5),
    displaySmall = style(38, 44, FontWeight.Bold, -1.2),
    headlineLarge = style(34, 40, FontWeight.Bold, -1.0),
    headlineMedium = style(28, 34, FontWeight.Bold, -0.8),
    headlineSmall = style(24, 30, FontWeight.Bold, -0.5),
    titleLarge = style(22, 28, FontWeight.Bold, -0.5),
    titleMedium = style(17, 23, FontWeight.SemiBold, -0.2),
    titleSmall = style(15, 21, FontWeight.SemiBold),
    bodyLarge = style(16, 24),
    bodyMedium = style(14, 21),
    bodySmall = style(12, 18),
    labelLarge = style(14, 20, FontWeight.Bold),
    labelMedium = style(12, 18, FontWeight.SemiBold),
    labelSmall = style(10, 16, FontWeight.Bold, 0.8),
)

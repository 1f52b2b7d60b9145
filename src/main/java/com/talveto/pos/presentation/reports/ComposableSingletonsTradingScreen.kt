/*
 * Keeps two fixed RowScope text labels as lambdas in object properties, so each is created once
 * and reused on every read.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTradingScreen {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Refresh owner data")
    }
}

/*
 * Holds fixed pieces of Compose content (a back-arrow icon and several text labels) as lambdas in
 * object properties, so each lambda is built once when the object is first used and the same
 * instance comes back on every read. The receiver type decides where each one fits: RowScope
 * lambdas suit row-shaped slots, LazyItemScope lambdas suit lazy list items, and lambda_1 needs no
 * scope.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsReportsScreen {
    /**
     * The content description is the only label screen readers get for this icon, since it shows
     * no text.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Trading insights")
    }
    /**
     * Typography and colours are read from MaterialTheme at composition time, so these texts
     * follow the active theme.
     */
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Items sold",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No items sold in this period.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Pro \u00b7 Item and payment insights")
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}

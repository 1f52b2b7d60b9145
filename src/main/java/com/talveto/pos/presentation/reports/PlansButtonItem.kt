/*
 * Lazy list entry holding one text button that calls the supplied onPlans callback directly when
 * clicked.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Text button that opens the plans screen. */
internal class PlansButtonItem(private val onPlans: () -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        // The label is the fixed lambda_5 composable and reads no state.
        TextButton(onClick = onPlans, content = ComposableSingletonsReportsScreen.lambda_5)
    }
}

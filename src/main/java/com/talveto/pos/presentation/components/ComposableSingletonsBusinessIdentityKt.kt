/*
 * Holds one composable lambda that draws fixed text inside a row scope; it is built once and
 * reused, not rebuilt on each call.
 */
package com.talveto.pos.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared content of the "Remove" text button in BusinessIdentity.
internal object `ComposableSingletons$BusinessIdentityLambdas` {

    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }
}

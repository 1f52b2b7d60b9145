/*
 * Provides the Back and Refresh business plan labels as RowScope composables that each draw one
 * Text, created once per object and reused on every recomposition, with tracking off as neither
 * body reads state.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$PlansScreenLambdas` {
  internal val lambda_1: @Composable RowScope.() -> Unit =
      composableLambdaInstance(27973001, false,
      @Composable fun RowScope.() {
    Text("Back")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_2: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1622569668, false,
      @Composable fun RowScope.() {
    Text("Refresh business plan")
  }) as @Composable RowScope.() -> Unit
}

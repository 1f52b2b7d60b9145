/*
 * Provides two fixed labels, Skip introduction and Back, as RowScope composables that each draw
 * one Text; as object vals they are built once and the same instances are reused on every
 * recomposition.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$MollyIntroScreenLambdas` {
  internal val lambda_1: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1489314861, false,
      @Composable fun RowScope.() {
    Text("Skip introduction")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_2: @Composable RowScope.() -> Unit =
      composableLambdaInstance(767400915, false,
      @Composable fun RowScope.() {
    Text("Back")
  }) as @Composable RowScope.() -> Unit
}

/*
 * Supplies the update flow's fixed labels as composable lambdas with a RowScope receiver, each
 * drawing one Text. As vals of one object, each is built once on first access and then shared, so
 * callers hand the same instance to every recomposition instead of a fresh lambda.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$AppUpdatesScreenKt` {
  /**
   * Passes false for tracking since the body reads no state and always draws the same literal.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit =
      composableLambdaInstance(64333841, false,
      @Composable fun RowScope.() {
    Text("Back")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_2: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-250763842, false,
      @Composable fun RowScope.() {
    Text("Cancel download")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_3: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1722103213, false,
      @Composable fun RowScope.() {
    Text("Install update")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_4: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1806020452, false,
      @Composable fun RowScope.() {
    Text("Download update")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_5: @Composable RowScope.() -> Unit =
      composableLambdaInstance(951507206, false,
      @Composable fun RowScope.() {
    Text("Check for updates")
  }) as @Composable RowScope.() -> Unit
}

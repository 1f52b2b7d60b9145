/*
 * Holds the help screen's six fixed labels, such as Back, Previous, Replay introduction and App
 * updates, each a RowScope composable that draws one Text. As object vals, each lambda is created
 * once on first access and reused across recompositions.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$HelpScreenKt` {
  /**
   * The body never uses its RowScope receiver; the receiver only lets the lambda be passed where
   * row content is expected, and it can be invoked only inside such a scope.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1628535134, false,
      @Composable fun RowScope.() {
    Text("Back")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_2: @Composable RowScope.() -> Unit =
      composableLambdaInstance(45865859, false,
      @Composable fun RowScope.() {
    Text("Replay introduction")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_3: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-181853766, false,
      @Composable fun RowScope.() {
    Text("My setup checklist")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_4: @Composable RowScope.() -> Unit =
      composableLambdaInstance(915464123, false,
      @Composable fun RowScope.() {
    Text("Free & Pro")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_5: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-240440722, false,
      @Composable fun RowScope.() {
    Text("App updates")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_6: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-188216339, false,
      @Composable fun RowScope.() {
    Text("Previous")
  }) as @Composable RowScope.() -> Unit
}

/*
 * Provides four fixed labels as RowScope composables that each draw one Text: Back, plus labels
 * for business name and logo, connecting the team and starting to sell. Each is an object val,
 * created once when the object is first used and reused afterwards, with tracking off since no
 * body reads state.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$MollySetupScreenLambdas` {
  internal val lambda_1: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1644270854, false,
      @Composable fun RowScope.() {
    Text("Back")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_2: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1538568017, false,
      @Composable fun RowScope.() {
    Text("Business name & logo")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_3: @Composable RowScope.() -> Unit =
      composableLambdaInstance(890981799, false,
      @Composable fun RowScope.() {
    Text("Connect my team")
  }) as @Composable RowScope.() -> Unit

  internal val lambda_4: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-41304275, false,
      @Composable fun RowScope.() {
    Text("Start selling")
  }) as @Composable RowScope.() -> Unit
}

package com.talveto.pos.presentation.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Null contentDescription hides this icon from accessibility services, so accompanying text must
 * name the action.
 */
internal val lambda_1: @Composable (RowScope.() -> Unit) = { Icon(Icons.Outlined.Save, contentDescription = null) }

internal val lambda_2: @Composable (() -> Unit) = { Text("Save connection") }

internal val lambda_3: @Composable (() -> Unit) = { Text("Publish this tablet\u2019s menu") }

/**
 * Duplicates lambda_2's text with a RowScope receiver, fitting row content slots such as Button's.
 */
internal val lambda_4: @Composable (RowScope.() -> Unit) = { Text("Save connection") }

internal val lambda_5: @Composable (RowScope.() -> Unit) = { Text("Publish this tablet\u2019s menu") }

internal val lambda_6: @Composable (RowScope.() -> Unit) = { Text("Use the published owner menu") }

internal val lambda_7: @Composable (RowScope.() -> Unit) = { Text("Confirm menu choice") }

internal val lambda_8: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

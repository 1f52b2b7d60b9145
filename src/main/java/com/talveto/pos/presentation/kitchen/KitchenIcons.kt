/*
 * Gives kitchen screens shared icon vectors and composable labels through small accessor
 * functions.
 */
package com.talveto.pos.presentation.kitchen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// Icons and button labels of the kitchen top bar and order cards.
internal fun KitchenBackIcon(): ImageVector = Icons.AutoMirrored.Filled.ArrowBack

/**
 * Shown on the performance screen's sync button while no peer is connected.
 */
internal fun KitchenSyncIcon(): ImageVector = Icons.Default.Sync

/**
 * The connect icon reuses the settings gear.
 */
internal fun KitchenConnectIcon(): ImageVector = Icons.Default.Settings

@Composable
internal fun KitchenReconnectLabel() = Text("Reconnect")

@Composable
internal fun KitchenCancelLabel() = Text("Cancel")

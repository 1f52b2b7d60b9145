/*
 * Shows a scrolling three-step setup guide for business details, products and devices, plus a
 * shortcut to selling. Each button only calls one of the navigation lambdas passed in. The product
 * step reads the menu view model's UI state, so its wording and the flag it passes to onMenu
 * depend on whether any products exist.
 */
package com.talveto.pos.presentation.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.presentation.components.StalliGuide
import com.talveto.pos.presentation.components.StalliPose
import com.talveto.pos.presentation.menu.MenuManagerViewModel

/**
 * Performs no navigation itself. The view model is a Hilt-provided default, and callers may pass
 * their own instance instead.
 */
@Composable
fun MollySetupScreen(
    onBack: () -> Unit,
    onBrand: () -> Unit,
    onMenu: (createDemo: Boolean) -> Unit,
    onDevices: () -> Unit,
    onSell: () -> Unit,
    model: MenuManagerViewModel = hiltViewModel()
) {
    // Collected with lifecycle awareness, so the product step's text and button label recompose
    // whenever the product list changes while the screen is active.
    val state by model.ui.collectAsStateWithLifecycle()
    // A single product is enough to count as an existing menu.
    val hasMenu = state.products.isNotEmpty()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        StalliGuide(
            "Your first sale starts here.",
            "One small step at a time. Return from Ask Molly whenever you like.",
            StalliPose.Menu
        )
        Text("1. Your business", style = MaterialTheme.typography.titleLarge)
        Text("Your business name and optional logo. You can change these in settings.")
        OutlinedButton(onClick = onBrand) { Text("Set up your business") }
        HorizontalDivider()
        Text("2. Your products", style = MaterialTheme.typography.titleLarge)
        Text(
            if (hasMenu) "Your ${state.products.size} products are already here. Review them without creating another menu."
            else "Choose a category and stall type, set your prices and add optional modifiers."
        )
        // With 3 products this calls onMenu(false), so no demo menu is requested. With an empty
        // list it calls onMenu(true).
        OutlinedButton(onClick = { onMenu(!hasMenu) }) {
            Text(if (hasMenu) "Review my products" else "Build my starter menu")
        }
        HorizontalDivider()
        Text("3. Your devices", style = MaterialTheme.typography.titleLarge)
        Text("Use this device alone or pair a kitchen/collection screen. Use the same business account on your other devices.")
        OutlinedButton(onClick = onDevices) { Text("Connect your devices") }
        // Reachable at any time, because nothing here checks whether the earlier steps were
        // completed.
        Button(onClick = onSell) { Text("Open the sale screen") }
        Text("Printers, costing and other tools can be set up later.")
    }
}

/*
 * Renders the pairing screen as a composable function object. A successful connection pushes
 * "kitchen" and pops "connect" inclusively, while the local option runs the caller's openSales.
 */
package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.setup.ConnectScreen
import com.talveto.pos.presentation.setup.SetupViewModel

internal class ConnectContent(
    private val navController: NavHostController,
    private val openSales: () -> Unit,
    private val setupVm: SetupViewModel,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Remembered per navController, so recompositions pass ConnectScreen the same lambda until
        // the controller changes.
        val toKitchen = remember(navController) { { navController.navigate("kitchen") { popUpTo("connect") { inclusive = true } } } }
        ConnectScreen(onConnected = toKitchen, onUseLocal = openSales, model = setupVm)
    }
}

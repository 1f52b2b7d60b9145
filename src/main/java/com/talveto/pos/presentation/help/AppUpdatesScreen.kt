package com.talveto.pos.presentation.help

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.update.AppUpdateState
import com.talveto.pos.update.AppUpdateViewModel

/** In-app update screen — runs an update check on entry and wires the view model's check,
 *  download, install, cancel and beta-selection actions into [AppUpdatesContent]. */
@Composable
fun AppUpdatesScreen(
    onBack: () -> Unit,
    model: AppUpdateViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // The Unit key runs the check once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.check() }
    AppUpdatesContent(
        state = state, onBack = onBack, onCheck = model::check,
        onDownload = model::download, onInstall = model::install, onCancel = model::cancel,
        onSelectBeta = model::selectBeta,
    )
}

/**
 * onSelectBeta defaults to a no-op, so callers that omit it silently ignore beta selection.
 */
@Composable
fun AppUpdatesContent(
    state: AppUpdateState,
    onBack: () -> Unit,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
    onSelectBeta: (Boolean) -> Unit = {},
) {
    // Arguments are positional, so this order must follow AppUpdatesBody's parameters
    // rather than this function's.
    Surface() { AppUpdatesBody(onBack, state, onSelectBeta, onCancel, onCheck, onInstall, onDownload) }
}

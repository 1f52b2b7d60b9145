package com.talveto.pos.presentation.reports

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.presentation.setup.SetupViewModel

/** The shop's currency symbol, from the settings held by the setup view model ScoopApp keeps for the whole activity. */
@Composable
internal fun shopCurrency(): String =
    hiltViewModel<SetupViewModel>(LocalContext.current as ComponentActivity).ui.collectAsStateWithLifecycle().value.currencySymbol

/*
 * Hosts the app's single activity and its root composable. The activity injects its fields through
 * its Hilt-generated component once a context is available, then sets the Compose content and runs
 * an owner sync each time it is resumed. The root composable reads setup state and owner sync
 * state from two view models, picks a start route once, and registers every screen route in one
 * NavHost. Kitchen, connect and settings share a back handler that returns host or local-mode
 * devices to cashier and otherwise offers to switch to local mode. Screens handed `gated` render
 * inside OwnerGate, whose cancel pops the back stack.
 */
package com.talveto.pos.presentation

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.talveto.pos.owner.OwnerSync
import com.talveto.pos.presentation.theme.ScoopTheme
import com.talveto.pos.security.OwnerAccess
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject
import kotlinx.coroutines.launch
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.imePadding
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talveto.pos.BuildConfig
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.access.OwnerGate
import com.talveto.pos.presentation.owner.OwnerSyncViewModel
import com.talveto.pos.presentation.setup.SetupViewModel

/**
 * Root composable: applies kiosk mode, shows a loader until setup state is loaded, then hosts the
 * navigation graph.
 */
@Composable
fun ScoopApp(
    setupViewModel: SetupViewModel = hiltViewModel(),
    ownerSyncViewModel: OwnerSyncViewModel = hiltViewModel()
) {
    val ui by setupViewModel.ui.collectAsStateWithLifecycle()
    val syncState by ownerSyncViewModel.sync.state.collectAsStateWithLifecycle()
    val activity = LocalContext.current as? Activity
    // The effect is keyed on kioskEnabled, so kiosk mode is reapplied only when that flag changes.
    // When the context is not an Activity, nothing is applied.
    LaunchedEffect(ui.kioskEnabled) { if (activity != null) KioskController.apply(activity, ui.kioskEnabled) }

    // Returning here means the nav controller and start route are created only after ui.loaded
    // becomes true.
    if (!ui.loaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    val nav = rememberNavController()
    val onboardingPrefs = LocalContext.current.getSharedPreferences("molly-onboarding", Context.MODE_PRIVATE)
    // remember has no keys, so the start route is computed once, on the first composition after
    // loading. Later changes to syncState do not move it.
    val startDestination = remember {
        when {
            // Welcome is only chosen for builds whose application id ends in ".stallumi", and only
            // while owner sync is off with no username and the welcome was not left offline.
            BuildConfig.APPLICATION_ID.endsWith(".stallumi") && !syncState.enabled && syncState.username.isBlank() && !syncState.welcomeSeen -> "welcome"
            // Intro is chosen only when a username is set and this owner's seen flag is still
            // false (see needsDeviceIntro).
            needsDeviceIntro(onboardingPrefs, syncState) -> "intro"
            else -> "device-use"
        }
    }
    var askBackFallback by remember { mutableStateOf(false) }
    // Keyed on ui and nav, so the lambda is rebuilt whenever setup state changes and reads the
    // current role and localMode.
    val handleBack: () -> Unit = remember(ui, nav) {
        {
            if (ui.role == DeviceRole.CASHIER_HOST || ui.localMode) {
                // popBackStack returns false when cashier is not on the back stack. In that case
                // cashier is pushed, and launchSingleTop avoids stacking a second copy.
                if (!nav.popBackStack("cashier", inclusive = false)) {
                    nav.navigate("cashier") { launchSingleTop = true }
                }
            } else {
                // Any other role outside local mode gets the confirmation dialog instead of
                // navigating.
                askBackFallback = true
            }
        }
    }

    if (askBackFallback) {
        // Dismissing only closes the dialog and leaves the mode unchanged.
        val dismissBackFallback = remember { { askBackFallback = false } }
        val confirmBackFallback: @Composable () -> Unit = {
            TextButton(onClick = {
                askBackFallback = false
                setupViewModel.setLocalMode(true) {
                    nav.navigate("cashier") { launchSingleTop = true }
                }
            }, content = { Text("Use local mode") })
        }
        val dismissBackFallbackButton: @Composable () -> Unit = {
            TextButton(onClick = { askBackFallback = false }, content = { Text("Stay here") })
        }
        AlertDialog(
            onDismissRequest = dismissBackFallback,
            confirmButton = confirmBackFallback,
            dismissButton = dismissBackFallbackButton,
            title = { Text("Switch to local mode?") },
            text = { Text("Leaving Settings without back keeps this device in local mode.") }
        )
    }

    // Each gated screen gets its content wrapped in OwnerGate, with a first argument that pops the
    // back stack.
    val gated: @Composable (@Composable () -> Unit) -> Unit = { content ->
        OwnerGate({ nav.popBackStack() }, content)
    }

    NavHost(nav, startDestination = startDestination, modifier = Modifier.imePadding()) {
        composable("intro") { introScreen(onboardingPrefs, syncState, ownerSyncViewModel, nav) }
        composable("tour") { tourScreen(nav) }
        composable("plans") { plansScreen(gated, nav, ownerSyncViewModel) }
        composable("app-updates") { appUpdatesScreen(gated, nav) }
        composable("welcome") { welcomeScreen(ownerSyncViewModel, onboardingPrefs, nav) }
        composable("account") {
            accountScreen(gated, ownerSyncViewModel, onboardingPrefs, nav)
        }
        composable("device-use") { deviceUseScreen(ui, nav, setupViewModel, ownerSyncViewModel) }
        composable("role") { roleScreen(gated, nav, syncState, ownerSyncViewModel, setupViewModel) }
        composable("ownersync-first") { ownerSyncFirstScreen(gated, nav, ownerSyncViewModel) }
        composable("ownersync") { ownerSyncScreen(gated, nav, ownerSyncViewModel) }
        composable("setup-checklist") { setupChecklistScreen(gated, nav) }
        composable("menu-start") { menuStartScreen(gated, nav) }
        composable("help") { helpScreen(nav) }
        composable("access") { accessScreen(nav) }

        composable("cashier") {
            cashierScreen(nav, setupViewModel)
        }

        composable("cashup") { cashupScreen(gated, nav) }
        composable("payments") { paymentsScreen(gated, nav) }
        composable("trading") { tradingScreen(gated, nav, ownerSyncViewModel, syncState) }
        composable("reports") { reportsScreen(gated, nav, syncState) }
        composable("collection") { collectionScreen(nav) }
        // Only kitchen, connect and settings receive handleBack. The other screens use nav
        // directly.
        composable("kitchen") { kitchenScreen(nav, handleBack) }
        composable("costing") { costingScreen(gated, nav, syncState) }
        composable("menu") { menuScreen(gated, nav) }
        composable("connect") { connectScreen(gated, nav, handleBack, setupViewModel) }
        composable("settings") { settingsScreen(gated, nav, handleBack, setupViewModel) }
    }
}

/**
 * Returns false whenever the username is blank. Otherwise the flag is per owner: for ownerId 42
 * the key is "seen-owner-42", and the result stays true until that key is stored as true.
 */
private fun needsDeviceIntro(prefs: SharedPreferences, syncState: OwnerSyncState): Boolean {
    if (syncState.username.isBlank()) return false
    val key = "seen-owner-${syncState.ownerId}"
    return !prefs.getBoolean(key, false)
}

/**
 * The one activity: injected from the activity component (ownerSync, ownerAccess), it hands every
 * screen its view model through hiltViewModel() and syncs with the owner service when resumed.
 */
class MainActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    @Inject
    lateinit var ownerSync: OwnerSync

    @Inject
    lateinit var ownerAccess: OwnerAccess

    /**
     * Created lazily on first use, so it is bound to this activity instance.
     */
    private val componentManager by lazy { ActivityComponentManager(this) }

    init {
        // ComponentActivity dispatches context-available listeners inside super.onCreate. The
        // lateinit fields are therefore set before onCreate's body continues, and reading them
        // earlier would throw.
        addOnContextAvailableListener {
            (generatedComponent() as MainActivity_GeneratedInjector).injectMainActivity(this)
        }
    }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the saved-state holder is invalid, it receives the default creation extras. This
        // must happen before setContent creates any view model.
        componentManager.savedStateHandleHolder.let { if (it.isInvalid) it.setExtras(defaultViewModelCreationExtras) }
        setContent { ScoopTheme { ScoopApp() } }
        // repeatOnLifecycle starts the block each time the activity reaches RESUMED and cancels it
        // when it drops below. runCatching keeps a failing sync from ending this coroutine.
        lifecycleScope.launch {
            // OwnerSync keeps its own minute loop; coming back to the app syncs at once.
            repeatOnLifecycle(Lifecycle.State.RESUMED) { runCatching { ownerSync.sync() } }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the saved-state holder after the activity is destroyed.
        componentManager.savedStateHandleHolder.clear()
    }
}

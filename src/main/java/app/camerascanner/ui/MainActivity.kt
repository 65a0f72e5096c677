/*
 * Builds the app's root Compose UI: a themed modal drawer around a NavHost, where each string
 * route picks one screen, with layout direction set by language. Theme and language are held in
 * Compose state, seeded once from AppSettings. The settings screen's callbacks write to both that
 * state and AppSettings, so the whole tree recomposes at once. One NavController and one
 * ScanViewModel are created here and passed down, so the scan, ipmap, plan and report screens
 * share the same model. The drawer opens and closes through coroutines launched on a scope tied to
 * this composition. MainActivity, the launcher, shows it behind the update gate.
 */
package app.camerascanner.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The launcher activity: the whole app runs behind the update gate. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { UpdateGateHost { CameraScannerApp() } }
    }
}

@Composable
fun CameraScannerApp() {
    val context = LocalContext.current
    // remember has no keys, so AppSettings is built once per entry into composition; its fields
    // are not observed, which is why theme and language are copied into state below.
    val settings = remember { AppSettings(context) }
    // Recomposition follows isDarkTheme.value, not settings.isDarkTheme, so every change must go
    // through this state.
    val isDarkTheme = remember { mutableStateOf(settings.isDarkTheme) }
    val lang = remember { mutableStateOf(settings.language) }
    // Any language other than "en" flips the layout: "en" gives Ltr, and every other code gives
    // Rtl.
    val isRtl = lang.value != "en"
    val controller = rememberNavController()
    // The model is scoped outside the NavHost, so it survives moves between destinations and is
    // the same instance handed to several screens.
    val model: ScanViewModel = viewModel()
    // The back stack entry is read as state, so the drawer's highlighted item updates after each
    // navigation. For argument routes this is the pattern, such as "plan/{id}", not the filled id.
    val back = controller.currentBackStackEntryAsState().value
    val route = back?.destination?.route
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    CameraScannerTheme(darkTheme = isDarkTheme.value) {
        CompositionLocalProvider(
            LocalLayoutDirection provides if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            // The drawer navigates with launchSingleTop, so picking the route already on top does
            // not push a second copy.
            ModalNavigationDrawer(
                drawerState = drawerState,
                scrimColor = Color.Black.copy(alpha = 0.46f),
                drawerContent = {
                    FanniDrawerContent(
                        route = route,
                        ar = isRtl,
                        onNavigate = { controller.navigate(it) { launchSingleTop = true } },
                        onClose = { closeDrawer(scope, drawerState) },
                    )
                },
            ) {
                // The Scaffold padding is applied to the NavHost so every destination clears the
                // scaffold's insets.
                Scaffold { pad ->
                    NavHost(
                        navController = controller,
                        startDestination = "scan",
                        modifier = Modifier.padding(pad),
                    ) {
                        composable("scan") {
                            ScanScreen(
                                viewModel = model,
                                lang = lang.value,
                                onOpenDrawer = { openDrawer(scope, drawerState) },
                            )
                        }
                        composable("ports") { PortScanScreen(lang = lang.value, nav = controller) }
                        composable("ping") { PingScreen(lang = lang.value, navController = controller) }
                        composable("ipmap") { IpMapScreen(lang = lang.value, navController = controller, viewModel = model) }
                        composable("projects") {
                            ProjectsScreen(
                                navController = controller,
                                language = lang.value,
                                onBack = { openDrawer(scope, drawerState) },
                            )
                        }
                        // The theme and language callbacks update the state first, which switches
                        // the colours and layout direction on the next frame, then store the same
                        // value in settings.
                        composable("settings") {
                            SettingsScreen(
                                lang = lang.value,
                                dark = isDarkTheme.value,
                                onThemeChange = {
                                    isDarkTheme.value = it
                                    settings.isDarkTheme = it
                                },
                                onLanguageChange = {
                                    lang.value = it
                                    settings.language = it
                                },
                                navController = controller,
                            )
                        }
                        composable("about") { AboutScreen(lang = lang.value, navController = controller) }
                        composable("contact") { ContactScreen(lang = lang.value, navController = controller) }
                        composable(
                            "plan/{id}",
                            arguments = listOf(navArgument("id") { type = NavType.StringType }),
                        ) { backStack ->
                            val id = backStack.arguments?.getString("id")
                            // If the id argument is missing, the destination composes nothing and
                            // no screen appears.
                            if (id != null) PlanScreen(id, controller, model)
                        }
                        composable(
                            "report/{id}",
                            arguments = listOf(navArgument("id") { type = NavType.StringType }),
                        ) { backStack ->
                            val id = backStack.arguments?.getString("id")
                            if (id != null) ReportScreen(id, controller, model)
                        }
                    }
                }
            }
        }
    }
}

/**
 * DrawerState.open and close are suspend functions that animate the drawer, so they are launched
 * on the composition scope from plain click callbacks. The returned Job is ignored.
 */
private fun openDrawer(scope: CoroutineScope, state: DrawerState) = scope.launch { state.open() }

private fun closeDrawer(scope: CoroutineScope, state: DrawerState) = scope.launch { state.close() }

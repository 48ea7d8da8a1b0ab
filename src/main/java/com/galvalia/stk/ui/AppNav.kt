package com.galvalia.stk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.ui.home.HistoryScreen
import com.galvalia.stk.ui.login.LoginScreen

/** Back that never navigates past the first screen: pops only when there is a previous entry. */
internal fun NavController.safeBack() { if (previousBackStackEntry != null) popBackStack() }

/** [safeBack] for the destinations that call it as a function. */
internal fun safeBack(nav: NavController) = nav.safeBack()

/**
 * Hosts every screen; whether session is null decides which of "login" and "home" may stay
 * current.
 */
@Composable
fun AppNav(container: AppContainer, session: Session?, startLoggedIn: Boolean) {
    val nav = rememberNavController()
    // Remembered once, so a later startLoggedIn change never moves the start destination; the
    // effect above handles login changes instead.
    val start = remember { if (startLoggedIn) "home" else "login" }

    // Route guard: whenever the login state changes, move to the right screen and drop the old back stack.
    LaunchedEffect(session != null) {
        // With no destination shown yet there is nothing to redirect; the effect runs again only
        // when the login state flips.
        val current = nav.currentDestination?.route ?: return@LaunchedEffect
        if (session == null && current != "login") {
            // Popping the whole graph inclusive means Back cannot return to screens from the ended
            // session.
            nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
        } else if (session != null && current == "login") {
            // Removing login from the stack keeps Back on home from reopening the login screen.
            nav.navigate("home") { popUpTo("login") { inclusive = true }; launchSingleTop = true }
        }
    }

    NavHost(nav, startDestination = start) {
        composable("login") { LoginScreen(container) }
        // When logged out, screens receive an empty user name.
        val user = session?.username ?: ""
        composable("settings") { settingsContent(container, user, nav) }
        composable("settings/users") { settingsUsersContent(container, user, nav) }
        composable("settings/server") { settingsServerContent(container, user, nav) }
        composable("settings/stock") { settingsStockContent(container, nav) }
        composable("settings/update") { settingsUpdateContent(container, nav) }
        composable("license") { licenseContent(container, nav) }
        composable("home") { homeContent(container, session, nav) }
        composable("check") { checkContent(container, nav) }
        composable("history") { HistoryScreen(container, { nav.safeBack() }) }
        composable("take/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { takeContent(container, user, nav) }
        composable("pick/{kind}", arguments = listOf(navArgument("kind") { type = NavType.StringType })) { pickContent(container, user, nav) }
        composable("takes") { takesContent(container, user, nav) }
        composable("review/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { reviewContent(container, user, nav) }
        composable("adjust") { adjustContent(container, user, nav) }
        composable("picks") { picksContent(container, user, nav) }
        composable("picklist/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { picklistContent(container, user, nav) }
        composable("pending") { pendingContent(container, user, nav) }
        composable("order/{kind}/{id}", arguments = listOf(
            navArgument("kind") { type = NavType.StringType },
            navArgument("id") { type = NavType.StringType })) { orderContent(container, user, nav) }
    }
}

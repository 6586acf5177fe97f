/*
 * Hosts navigation between settings, the note list and the editor, with all three screens sharing
 * one view model. The collected settings pick the start destination, and lifecycle resume and
 * pause events are forwarded to the view model. Each screen's callbacks drive the nav controller.
 * A new note gets its id from the view model before the editor route for it is opened.
 */
package com.seltatro.notas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seltatro.notas.ui.EditorScreen
import com.seltatro.notas.ui.NotasViewModel
import com.seltatro.notas.ui.NotesListScreen
import com.seltatro.notas.ui.SettingsScreen

@Composable
fun NotasRoot(vm: NotasViewModel = viewModel()) {
    val navController = rememberNavController()
    // Collected as state, so the start destination below is recomputed whenever settings change.
    val settings by vm.settings.collectAsState()

    // Notify the view model when the screen is resumed or paused.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResumed() }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { vm.onPaused() }

    // Until settings are configured, the app opens on settings instead of the note list.
    val start = if (settings.configured) "list" else "settings"

    NavHost(navController = navController, startDestination = start) {
        composable("settings") {
            // Removing settings from the back stack means Back from the list leaves the app rather
            // than returning to settings.
            SettingsScreen(vm, onDone = {
                navController.navigate("list") { popUpTo("settings") { inclusive = true } }
            })
        }
        composable("list") {
            // New notes are created locally first and the editor opens on the returned id, where
            // it waits briefly for that row to appear.
            NotesListScreen(
                vm = vm,
                onOpen = { id -> navController.navigate("editor/$id") },
                onNew = { navController.navigate("editor/${vm.createLocal()}") },
                onSettings = { navController.navigate("settings") }
            )
        }
        // If the id argument is missing, nothing is rendered for this destination.
        composable("editor/{id}") { entry ->
            entry.arguments?.getString("id")?.let { id ->
                EditorScreen(vm, id, onBack = { navController.popBackStack() })
            }
        }
    }
}

/*
 * Shows the settings form with three fields for server URL, token and author. The fields are
 * seeded from the saved Settings flow and reseeded whenever it emits, so typing stays local until
 * Save. Testing a connection sends the unsaved field values to the view model and shows a progress
 * text. The answer comes back as a ListEvent, which the effect turns into the result line and then
 * consumes. Saving hands the same values to the view model and calls onDone at once, without
 * waiting for the save to finish.
 */
package com.seltatro.notas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltatro.notas.domain.Settings

@Composable
fun SettingsScreen(vm: NotasViewModel, onDone: () -> Unit) {
    val saved by vm.settings.collectAsState()
    // Reinicializa os campos quando as configurações salvas carregam/mudam.
    var url by remember(saved) { mutableStateOf(saved.serverUrl) }
    var token by remember(saved) { mutableStateOf(saved.token) }
    var author by remember(saved) { mutableStateOf(saved.author) }
    var result by remember { mutableStateOf("") }
    val event by vm.events.collectAsState()

    // Keyed on the event, so the effect runs again for each new event. For example, ConnectionOk
    // with count 1 shows "1 notas". Any other event is left unconsumed.
    LaunchedEffect(event) {
        when (val e = event) {
            is ListEvent.ConnectionOk -> { result = "${e.count} notas"; vm.consumeEvent() }
            is ListEvent.ConnectionFail -> { result = e.message; vm.consumeEvent() }
            else -> Unit
        }
    }

    // Built at click time from the fields as they are then, not from saved, so a test checks
    // exactly what Save would store.
    fun current() = Settings(url, token, author)

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("URL do servidor") }, singleLine = true)
        OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Token") }, singleLine = true)
        OutlinedTextField(author, { author = it }, Modifier.fillMaxWidth(), label = { Text("Autor") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { result = "testando…"; vm.testConnection(current()) }) { Text("Testar conexão") }
            Button(onClick = { vm.saveSettings(current()); onDone() }) { Text("Salvar") }
        }
        if (result.isNotEmpty()) Text(result)
    }
}

/*
 * Shows the note list with a sync status line, buttons for sync, settings and a new note, and a
 * snackbar for notes changed in another session. It reads notes, sync state, presence counts,
 * remote-change ids and one-shot events from the view model, and reports taps through the
 * callbacks it receives.
 */
package com.seltatro.notas.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltatro.notas.domain.SyncPhase
import kotlinx.coroutines.launch

/**
 * The when covers every SyncPhase, so adding a phase will not compile until that phase gets a
 * label here.
 */
private fun phaseText(p: SyncPhase) = when (p) {
    SyncPhase.NotConfigured -> "não configurado"
    SyncPhase.Offline -> "sem conexão"
    SyncPhase.Syncing -> "sincronizando…"
    SyncPhase.Synced -> "sincronizado"
    SyncPhase.Error -> "erro"
    SyncPhase.Unauthorized -> "token inválido"
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NotesListScreen(vm: NotasViewModel, onOpen: (String) -> Unit, onNew: () -> Unit, onSettings: () -> Unit) {
    val notes by vm.notes.collectAsState()
    val st by vm.syncState.collectAsState()
    val presence by vm.presence.collectAsState()
    val remote by vm.remoteChanged.collectAsState()
    val event by vm.events.collectAsState()
    // Remembered so the snackbar host state and its queue survive recomposition.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    LaunchedEffect(event) {
        // Only RemoteChange is handled here; any other event is left unconsumed by this screen.
        val e = event as? ListEvent.RemoteChange ?: return@LaunchedEffect
        vm.consumeEvent()
        // Lançado fora do efeito: consumir o evento reinicia o efeito e cancelaria o snackbar.
        scope.launch { snackbar.showSnackbar("Alterada em outra sessão: ${e.title.ifBlank { "Sem título" }}") }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 12.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only asks the view model to sync; progress comes back through syncState.
                OutlinedButton(onClick = { vm.syncNow() }) { Text("Sincronizar") }
                OutlinedButton(onClick = onSettings) { Text("Configurações") }
                Button(onClick = onNew) { Text("Nova nota") }
            }
            // Parts are joined with " · ". For example, Synced with no message, 0 queued, 2 dirty
            // and no conflicts gives "sincronizado · 0 na fila · 2 não sincronizadas".
            val status = buildList {
                add(phaseText(st.phase))
                if (st.message.isNotBlank()) add(st.message)
                add("${st.pendingCount} na fila")
                add("${st.dirtyCount} não sincronizadas")
                if (st.conflicts > 0) add("${st.conflicts} conflito(s)")
            }.joinToString(" · ")
            Text(status, Modifier.padding(vertical = 6.dp))
            HorizontalDivider()
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by note id, so they keep their identity when the list reorders by
                // updatedAt.
                items(notes, key = { it.id }) { n ->
                    val marks = buildList {
                        // Only conditions that hold add a badge, and the badge line is omitted
                        // when none do.
                        if (n.dirty) add("não sincronizada")
                        if (n.conflictNote.isNotBlank()) add("conflito")
                        if (n.id in remote) add("alterada remotamente")
                        val others = presence[n.id] ?: 0
                        if (others > 0) add("$others outra(s) sessão(ões)")
                    }
                    // The whole row is clickable and opens the note by its id.
                    Column(Modifier.fillMaxWidth().clickable { onOpen(n.id) }.padding(vertical = 10.dp)) {
                        Text(n.title.ifBlank { "Sem título" })
                        if (marks.isNotEmpty()) Text(marks.joinToString(" · "))
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

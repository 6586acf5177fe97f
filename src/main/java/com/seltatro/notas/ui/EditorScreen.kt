/*
 * Edits one note in a WebView-backed rich text controller, keeping title, format, categories and
 * content in state keyed by the note id. On open it waits for the stored row, copies it into the
 * fields, renders it into the page and only then enables editing. After that, each change to the
 * page, the title or the chips is saved through the view model once loaded is true. View model
 * flows supply categories, presence counts, remote-change ids and content refreshes.
 */
package com.seltatro.notas.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltatro.notas.data.local.NoteEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(vm: NotasViewModel, id: String, onBack: () -> Unit) {
    // State is keyed by id, so another note starts from fresh defaults. loaded stays false, which
    // blocks every save, until the stored note has been taken in.
    var loaded by remember(id) { mutableStateOf(false) }
    var title by remember(id) { mutableStateOf("") }
    var format by remember(id) { mutableStateOf("md") }
    var cats by remember(id) { mutableStateOf(emptyList<String>()) }
    var content by remember(id) { mutableStateOf("") }
    var conflict by remember(id) { mutableStateOf("") }
    // Markdown renders on a callback, so the resulting HTML is posted to the main looper before it
    // reaches the controller.
    val main = remember { Handler(Looper.getMainLooper()) }
    val scope = rememberCoroutineScope()
    // lateinit lets the change callback reach the controller it belongs to. Each change reads the
    // page back as markdown, stores it, and saves once loaded is true.
    val controller = remember(id) {
        lateinit var c: WysiwygController
        c = WysiwygController(onChanged = {
            c.getMd { md ->
                content = md
                if (loaded) vm.saveNote(id, title, format, cats, md)
            }
        })
        c
    }
    val allCats by vm.categories.collectAsState()
    val presence by vm.presence.collectAsState()
    val remote by vm.remoteChanged.collectAsState()
    val refresh by vm.editorRefresh.collectAsState()

    // Mostra o conteúdo na página: markdown é renderizado pelo servidor.
    fun show(fmt: String, c: String) {
        // For example, format "md" with "# Hi" goes through renderMarkdown, blank markdown clears
        // the page without that call, and any other format is set as HTML unchanged.
        controller.setFormat(fmt)
        when {
            fmt != "md" -> controller.setHtml(c)
            c.isBlank() -> controller.setHtml("")
            else -> vm.renderMarkdown(c) { html -> main.post { controller.setHtml(html) } }
        }
    }

    // Os campos da tela passam a mostrar a nota guardada.
    fun take(n: NoteEntity) {
        title = n.title
        format = n.format
        // Blank entries are dropped, so "" gives no categories and "a,,b" gives a and b.
        cats = n.categories.split(",").filter { it.isNotBlank() }
        content = n.content
        conflict = n.conflictNote
    }

    fun save() { if (loaded) vm.saveNote(id, title, format, cats, content) }

    DisposableEffect(id) {
        vm.openNoteId = id
        onDispose { vm.openNoteId = null }
    }

    LaunchedEffect(id) {
        // Uma nota nova (createLocal) pode ainda não ter sido gravada; a página só edita depois.
        controller.setEditable(false)
        var n = vm.noteById(id)
        var tries = 0
        // At most 20 retries 100 ms apart, about two seconds; if the row never appears, editing
        // starts from the empty defaults.
        while (n == null && tries++ < 20) { delay(100); n = vm.noteById(id) }
        if (n != null) take(n)
        loaded = true
        show(format, content)
        controller.setEditable(true)
    }

    LaunchedEffect(refresh) {
        val r = refresh ?: return@LaunchedEffect
        // Only a refresh for this note is applied, and it is then cleared so it cannot apply
        // again; a refresh aimed at another note is left in place.
        if (r.first == id) {
            content = r.second
            show(format, r.second)
            vm.editorRefresh.value = null
        }
    }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                scope.launch {
                    // The save runs off the main thread and is awaited, so it finishes before
                    // navigating back.
                    if (loaded) withContext(Dispatchers.IO) { vm.saveNoteSync(id, title, format, cats, content) }
                    onBack()
                }
            }) { Text("Voltar") }
            TextButton(onClick = { vm.deleteNote(id); onBack() }) { Text("Excluir") }
        }
        val others = presence[id] ?: 0
        if (others > 0) Text("$others outra(s) sessão(ões) nesta nota")
        if (conflict.isNotBlank()) Text("Conflito: $conflict")
        if (id in remote) {
            FlowRow {
                Text("Alterada em outra sessão")
                // Reload replaces the fields and the page with the returned note on the main
                // thread; a null result leaves the editor unchanged.
                TextButton(onClick = {
                    vm.reloadFromServer(id) { n ->
                        if (n != null) main.post { take(n); show(n.format, n.content) }
                    }
                }) { Text("Recarregar") }
                TextButton(onClick = { vm.dismissRemoteChange(id) }) { Text("Ignorar") }
            }
        }
        // Every title change saves the whole note.
        OutlinedTextField(
            value = title,
            onValueChange = { title = it; save() },
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded, // o texto carregado substituiria o que fosse digitado antes
            label = { Text("Título") },
            singleLine = true,
        )
        if (allCats.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            allCats.forEach { cat ->
                val cid = cat.id
                val selected = cid in cats
                // A tap adds or removes the category id and saves at once.
                FilterChip(
                    selected = selected,
                    onClick = { cats = if (selected) cats - cid else cats + cid; save() },
                    label = { Text(cat.name) },
                )
            }
        }
        // formatBlock gets "h2", so T turns the block into a heading; the other commands take no
        // value.
        FlowRow {
            // Formatação aplicada pela própria página (execCmd).
            listOf("N" to "bold", "I" to "italic", "T" to "formatBlock", "•" to "insertUnorderedList").forEach { (label, cmd) ->
                TextButton(onClick = { controller.execCmd(cmd, if (cmd == "formatBlock") "h2" else null) }) { Text(label) }
            }
        }
        EditorWebView(controller, dark = isSystemInDarkTheme(), modifier = Modifier.weight(1f).fillMaxWidth())
    }
}

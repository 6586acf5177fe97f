/*
 * Acts as the view model for the notes screens. It exposes database-backed flows of notes,
 * categories, settings and sync status, and keeps a server event stream open between onResumed and
 * onPaused. Incoming Saved and Presence events are applied to the local database or to the
 * presence, remoteChanged and editorRefresh flows. Local edits are written as dirty rows plus
 * outbox entries, then SyncScheduler is asked to run. sseApi is null until onResumed or
 * saveSettings sees configured settings, so server calls made before that take their offline path.
 */
package com.seltatro.notas.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seltatro.notas.data.local.NotasDatabase
import com.seltatro.notas.data.local.NoteEntity
import com.seltatro.notas.data.local.OutboxEntity
import com.seltatro.notas.data.remote.ApiClient
import com.seltatro.notas.data.remote.ApiResult
import com.seltatro.notas.data.remote.SseClient
import com.seltatro.notas.data.remote.SseEvent
import com.seltatro.notas.data.remote.toNoteEntity
import com.seltatro.notas.domain.SessionId
import com.seltatro.notas.domain.Settings
import com.seltatro.notas.domain.SettingsRepository
import com.seltatro.notas.domain.SyncStatusStore
import com.seltatro.notas.domain.SyncUiState
import com.seltatro.notas.sync.SyncScheduler
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class NotasViewModel(app: Application) : AndroidViewModel(app) {

    private val db = NotasDatabase.get(app)
    private val settingsRepo = SettingsRepository(app)

    val settings: StateFlow<Settings> =
        settingsRepo.flow.stateIn(viewModelScope, SharingStarted.Eagerly, Settings())

    val notes = db.notes().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val categories = db.categories().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Any emission from the status store, the outbox count or the dirty-note count re-emits the
     * status with both counts overwritten.
     */
    val syncState: StateFlow<SyncUiState> =
        combine(SyncStatusStore.state, db.outbox().observeCount(), db.notes().observePending()) { st, pending, dirty ->
            st.copy(pendingCount = pending, dirtyCount = dirty)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SyncUiState.Initial)

    /** eventos one-shot pra UI */
    private val _events = MutableStateFlow<ListEvent?>(null)
    /**
     * This holds a single slot, so a new event replaces one the UI has not read yet. The UI must
     * call consumeEvent, or the same event stays in place for every later collector.
     */
    val events: StateFlow<ListEvent?> = _events

    // ---- ciclo de vida online ----
    private var sseJob: Job? = null
    private var resumeJob: Job? = null
    /**
     * Used to skip this session's own Saved events and to leave this session out of the presence
     * counts.
     */
    val sid: String = SessionId.get(getApplication())
    /**
     * Written by the UI and read on the IO dispatcher inside handleSse.
     */
    @Volatile var openNoteId: String? = null
    private var sseApi: ApiClient? = null

    /**
     * Maps a note id to the number of other sessions reporting that note open.
     */
    val presence = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Holds ids of notes that changed on the server while the local copy was dirty.
     * reloadFromServer or dismissRemoteChange removes an id.
     */
    val remoteChanged = MutableStateFlow<Set<String>>(emptySet())
    /** a nota aberta recebeu nova versão de outra sessão: (id, content) */
    val editorRefresh = MutableStateFlow<Pair<String, String>?>(null)

    fun onResumed() {
        resumeJob = viewModelScope.launch {
            val s = settingsRepo.current()
            if (!s.configured) return@launch
            // A stream is started only when none is running, and a job that has finished also
            // counts as none. The sync below runs on every resume, even when the stream was
            // already open.
            if (sseJob == null || sseJob?.isActive != true) {
                val sse = SseClient(s.serverUrl, s.token, sid)
                sseApi = ApiClient(s.serverUrl, s.token)
                sseJob = sse.connect(viewModelScope) { evt -> handleSse(evt) }
            }
            SyncScheduler.runNow(getApplication(), "resume")
        }
    }

    fun onPaused() {
        // A resume still reading the settings opens no stream after this pause.
        resumeJob?.cancel()
        sseJob?.cancel()
        sseJob = null
    }

    /**
     * Each event gets its own IO coroutine, so handling of separate events can overlap and finish
     * out of order.
     */
    private fun handleSse(evt: SseEvent): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            when (evt) {
                is SseEvent.Presence -> {
                    // Example: session A has notes x and y, session B has x, and this session has
                    // x. The result is {x: 2, y: 1}.
                    val map = mutableMapOf<String, Int>()
                    evt.sessions.forEach { s ->
                        if (s.session != sid) s.notes.orEmpty().forEach { n ->
                            map[n] = (map[n] ?: 0) + 1
                        }
                    }
                    presence.value = map
                }
                is SseEvent.Saved -> {
                    if (evt.session == sid) return@launch
                    // Events for notes not stored locally are ignored.
                    val local = db.notes().byId(evt.noteId) ?: return@launch
                    if (evt.deleted) {
                        // A remote delete of a dirty note does nothing, and the note is not added
                        // to remoteChanged either.
                        if (!local.dirty) {
                            db.notes().delete(evt.noteId)
                            db.outbox().dropFor(evt.noteId)
                            _events.value = ListEvent.RemoteChange(evt.title)
                        }
                        return@launch
                    }
                    // An equal hash means the local row already holds this server version.
                    if (local.serverHash == evt.hash) return@launch
                    if (!local.dirty) {
                        val api = sseApi ?: return@launch
                        when (val r = api.getNote(evt.noteId)) {
                            is ApiResult.Ok -> {
                                val d = r.value
                                db.notes().upsert(d.toNoteEntity())
                                _events.value = ListEvent.RemoteChange(evt.title)
                                // The editor may still hold a note under its pre-rekey id, so the
                                // meta entry rekey:<openId> is checked against the event id too.
                                // The refresh is then sent under the id the editor knows.
                                if (openNoteId == evt.noteId ||
                                    db.meta().get("rekey:$openNoteId") == evt.noteId) {
                                    openNoteId?.let { editorRefresh.value = it to d.content }
                                }
                            }
                            else -> Unit
                        }
                    } else {
                        // Local unsynced edits are not overwritten; the note is only flagged.
                        remoteChanged.value = remoteChanged.value + evt.noteId
                    }
                }
            }
        }
    }

    /** puxa a versão nova do servidor */
    fun reloadFromServer(id: String, then: ((NoteEntity?) -> Unit)? = null): Job {
        // If the client is missing or the fetch fails, the id stays in remoteChanged. The callback
        // still gets the current local row, and it runs on the IO dispatcher.
        return viewModelScope.launch(Dispatchers.IO) {
            val api = sseApi
            if (api != null) (api.getNote(id) as? ApiResult.Ok)?.value?.let {
                db.notes().upsert(it.toNoteEntity())
                remoteChanged.value = remoteChanged.value - id
            }
            then?.invoke(db.notes().byId(id))
        }
    }

    fun dismissRemoteChange(id: String) {
        remoteChanged.value = remoteChanged.value - id
    }

    /** o servidor renderiza o markdown */
    fun renderMarkdown(content: String, onResult: (String) -> Unit): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val r = sseApi?.renderMd(content)
            // This fallback HTML is also used while sseApi is null. onResult is called from the IO
            // dispatcher.
            onResult(if (r is ApiResult.Ok) r.value else "<p>…sem conexão para renderizar…</p>")
        }
    }

    // ---- configuração ----
    fun saveSettings(s: Settings): Job {
        return viewModelScope.launch {
            // The settings are saved first, because onResumed below reads them back to build the
            // new stream. onPaused cancels the old stream so the check in onResumed opens a fresh
            // one.
            settingsRepo.save(s)
            sseApi = if (s.configured) ApiClient(s.serverUrl, s.token) else null
            // reinicia stream com a config nova
            onPaused()
            onResumed()
            SyncScheduler.runNow(getApplication(), "config")
        }
    }

    fun testConnection(s: Settings): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // Uses the settings passed in, not the saved ones, so nothing is persisted. A success
            // reports the size of the returned value.
            val api = ApiClient(s.serverUrl, s.token)
            _events.value = when (val r = api.testConnection()) {
                is ApiResult.Ok -> ListEvent.ConnectionOk(r.value.size)
                is ApiResult.Unauthorized -> ListEvent.ConnectionFail("token inválido (401)")
                is ApiResult.Network -> ListEvent.ConnectionFail("sem conexão: ${r.message}")
                else -> ListEvent.ConnectionFail(r.toString())
            }
        }
    }

    fun consumeEvent() { _events.value = null }
    fun syncNow() { SyncScheduler.runNow(getApplication(), "manual") }

    // ---- edição ----
    fun createLocal(): String {
        // The id is "L" followed by the first 12 hex digits of a dash-free UUID, 13 characters in
        // total.
        val id = "L" + UUID.randomUUID().toString().replace("-", "").take(12)
        // The id is returned before this insert runs, so a noteById call made right away can still
        // get null.
        viewModelScope.launch(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            db.notes().upsert(
                NoteEntity(
                    id = id, title = "", format = "md",
                    content = "", createdAt = now, updatedAt = now,
                    dirty = true,
                )
            )
            // Keeps at most one create entry per note.
            if (!db.outbox().has(id, "create")) {
                db.outbox().enqueue(OutboxEntity(op = "create", noteId = id, queuedAt = now))
            }
        }
        return id
    }

    /** Mesma lógica de resolução + save, executada DENTRO de uma coroutine já existente. */
    suspend fun saveNoteSync(id: String, title: String, format: String, categories: List<String>, content: String) {
        // A missing id, or an id whose rekey target no longer exists, makes the save a silent
        // no-op.
        val resolvedId = resolve(id) ?: return
        val cur = db.notes().byId(resolvedId) ?: return
        val now = System.currentTimeMillis()
        val cats = categories.joinToString(",")
        // Categories are compared as the joined string, so the order counts: ["a","b"] versus a
        // stored "b,a" counts as changed.
        val changed = cur.content != content
            || !(cur.title == title && cur.format == format && cur.categories == cats)
        // Always rewritten as dirty, so an unchanged save still marks the note unsynced. The
        // serverHash is kept: it is the base hash that lets the server detect a conflicting edit.
        db.notes().upsert(
            cur.copy(
                id = resolvedId, title = title, format = format, categories = cats, content = content,
                updatedAt = now, dirty = true,
            )
        )
        if (changed) {
            // While a create is still queued, no update entry is added and only a sync run is
            // requested.
            if (db.outbox().has(resolvedId, "create")) {
                SyncScheduler.runNow(getApplication(), "autosave")
            } else {
                // At most one update entry is queued per note.
                if (!db.outbox().has(resolvedId, "update")) {
                    db.outbox().enqueue(OutboxEntity(op = "update", noteId = resolvedId, queuedAt = now))
                }
                SyncScheduler.runNow(getApplication(), "autosave")
            }
        }
    }

    fun saveNote(id: String, title: String, format: String, categories: List<String>, content: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            saveNoteSync(id, title, format, categories, content)
        }
    }

    private suspend fun resolve(id: String): String? {
        // Example: "Labc" has no row, meta rekey:Labc is "42", and row 42 exists, so this returns
        // "42". A rekey target with no row gives null.
        if (db.notes().byId(id) != null) return id
        val real = db.meta().get("rekey:$id") ?: return null
        return if (db.notes().byId(real) != null) real else null
    }

    fun deleteNote(id: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val targetId = resolve(id) ?: return@launch
            val cur = db.notes().byId(targetId) ?: return@launch
            // Local-only notes are removed along with their outbox entries. Other notes stay as
            // dirty pendingDelete rows until the queued delete syncs. A delete entry is added on
            // every call, with no duplicate check.
            if (cur.isLocalOnly) {
                db.notes().delete(targetId)
                db.outbox().dropFor(targetId)
            } else {
                db.notes().upsert(cur.copy(dirty = true, pendingDelete = true, updatedAt = System.currentTimeMillis()))
                db.outbox().enqueue(OutboxEntity(op = "delete", noteId = targetId, queuedAt = System.currentTimeMillis()))
                SyncScheduler.runNow(getApplication(), "delete")
            }
        }
    }

    /**
     * Looks the id up directly, without following rekey mappings.
     */
    suspend fun noteById(id: String): NoteEntity? = withContext(Dispatchers.IO) {
        db.notes().byId(id)
    }
}

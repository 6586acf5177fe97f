/*
 * Checks how the view model reacts to the server's event stream while the app's own sync rounds
 * are held off by the locked SyncStatusStore.syncMutex. With a web session connected, it expects
 * presence counts for the notes. A clean note should be updated and passed to the editor under its
 * old local id. A dirty note should be left alone but flagged, and a remote delete should remove
 * the row.
 */
package com.seltatro.notas.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltatro.notas.data.local.MetaEntity
import com.seltatro.notas.data.local.NotasDatabase
import com.seltatro.notas.data.remote.ApiClient
import com.seltatro.notas.data.remote.ApiResult
import com.seltatro.notas.data.remote.NoteDetailDto
import com.seltatro.notas.data.remote.NoteWriteDto
import com.seltatro.notas.data.remote.SseClient
import com.seltatro.notas.data.remote.toNoteEntity
import com.seltatro.notas.domain.Settings
import com.seltatro.notas.domain.SettingsRepository
import com.seltatro.notas.domain.SyncStatusStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.NotesServer

@RunWith(AndroidJUnit4::class)
class LiveEventsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private suspend fun waitFor(what: String, cond: suspend () -> Boolean) {
        // Polls for up to ten seconds, running the paused main looper on each pass, and fails with
        // the given name on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "não chegou: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            delay(50)
        }
    }

    @Test fun eventsFromAnotherSession() = runBlocking {
        val server = NotesServer("tk")
        val url = "http://127.0.0.1:${server.start()}"
        SettingsRepository(app).save(Settings(url, "tk", "teste"))
        val api = ApiClient(url, "tk")
        val db = NotasDatabase.get(app)
        suspend fun create(title: String) =
            (api.createNote(NoteWriteDto(title, "md", content = "0", session = "web")) as ApiResult.Ok<NoteDetailDto>).value
        val clean = create("Limpa"); val dirty = create("Suja"); val gone = create("Some")
        // All three notes are stored clean; Suja then gets a local edit marked dirty.
        for (n in listOf(clean, dirty, gone)) db.notes().upsert(n.toNoteEntity())
        db.notes().upsert(db.notes().byId(dirty.id)!!.copy(content = "local", dirty = true))
        // The editor still holds the note under its old local id.
        db.meta().set(MetaEntity("rekey:Laberta", clean.id))
        // Sync rounds that the app starts wait on the mutex: only the event stream changes notes here.
        SyncStatusStore.syncMutex.lock()

        val vm = NotasViewModel(app)
        vm.openNoteId = "Laberta"
        vm.onResumed()
        // The notes were created with session web, so once this client connects each note has one
        // session present.
        val web = SseClient(url, "tk", "web").connect(CoroutineScope(Dispatchers.IO)) {}
        waitFor("presence") { vm.presence.value == mapOf(clean.id to 1, dirty.id to 1, gone.id to 1) }

        api.updateNote(clean.id, NoteWriteDto("Limpa 2", "md", content = "1", session = "web"))
        // editorRefresh pairs the open note's id as the editor knows it with the new content.
        waitFor("editor avisado") { vm.editorRefresh.value == ("Laberta" to "1") }
        assertEquals("1", db.notes().byId(clean.id)!!.content)
        assertEquals(ListEvent.RemoteChange("Limpa 2"), vm.events.value)

        api.updateNote(dirty.id, NoteWriteDto("Suja", "md", content = "1", session = "web"))
        waitFor("nota suja marcada") { dirty.id in vm.remoteChanged.value }
        // The local edit is kept; the remote change is only flagged in remoteChanged.
        assertEquals("local", db.notes().byId(dirty.id)!!.content)

        api.deleteNote(gone.id)
        waitFor("exclusão aplicada") { db.notes().byId(gone.id) == null }
        web.cancel()
        vm.onPaused()
        server.stop()
    }
}

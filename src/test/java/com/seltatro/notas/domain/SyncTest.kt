/*
 * Exercises the sync engine against a NotesServer, using the real Room database and settings
 * store. Each test clears the tables, points the settings at the server, and drives full sync
 * rounds through round(). The tests cover pushing new notes and keeping edits made while a create
 * is in flight. They also cover conflicts, 404 answers, pulling remote changes, and failures that
 * must leave the outbox intact. After a locally created note is pushed, its server id is read from
 * the meta key "rekey:" followed by the local id.
 */
package com.seltatro.notas.domain

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltatro.notas.data.local.NotasDatabase
import com.seltatro.notas.data.local.NoteEntity
import com.seltatro.notas.data.local.OutboxEntity
import com.seltatro.notas.data.remote.ApiClient
import com.seltatro.notas.data.remote.ApiResult
import com.seltatro.notas.data.remote.NoteDetailDto
import com.seltatro.notas.data.remote.NoteWriteDto
import com.seltatro.notas.sync.SyncScheduler
import com.seltatro.notas.ui.NotasViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.NotesServer

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = NotesServer("tk")
    private lateinit var url: String
    private val db get() = NotasDatabase.get(app)
    /**
     * A getter because url is only set in start.
     */
    private val api get() = ApiClient(url, "tk")

    @Before fun start() = runBlocking {
        url = "http://127.0.0.1:${server.start()}"
        // The database is one per process: each test starts from empty tables.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        SettingsRepository(app).save(Settings(url, "tk", "teste"))
    }

    @After fun stop() = server.stop()

    private fun round(trigger: String) = runBlocking {
        SyncEngine(db, SettingsRepository(app), SyncStatusStore, "android-test").fullSync(trigger)
    }

    private fun remote(title: String, content: String, base: String = "") =
        NoteWriteDto(title = title, format = "md", content = content, baseHash = base, session = "web")

    /**
     * Throws a ClassCastException, and so fails the test, when the result is not Ok.
     */
    private fun <T> ok(r: ApiResult<T>): T = (r as ApiResult.Ok).value

    private fun create(title: String, content: String): NoteDetailDto = runBlocking { ok(api.createNote(remote(title, content))) }

    @Test fun roundStartedBySchedulerPushesNewNote() = runBlocking {
        val vm = NotasViewModel(app)
        val id = vm.createLocal()
        // The new row appears asynchronously, so the loop waits for it before saving.
        while (db.notes().byId(id) == null) Thread.sleep(20)
        vm.saveNoteSync(id, "Compras", "md", emptyList(), "leite")
        // This round goes through SyncScheduler instead of round(). Its end is therefore seen
        // through the status message, polled for up to 15 seconds while the paused main looper
        // runs.
        SyncScheduler.runNow(app, "manual")
        val deadline = System.currentTimeMillis() + 15_000
        while (SyncStatusStore.state.value.message != "sincronizado (manual)" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(SyncPhase.Synced, SyncStatusStore.state.value.phase)
        val serverId = db.meta().get("rekey:$id")!!
        assertEquals("leite", ok(api.getNote(serverId)).content)
        // After the push the row under the local id is gone, and the server id holds a clean copy.
        assertNull(db.notes().byId(id))
        assertEquals(false, db.notes().byId(serverId)!!.dirty)
    }

    @Test fun editMadeWhileItsCreateIsInFlightIsKept() = runBlocking {
        val vm = NotasViewModel(app)
        val id = vm.createLocal()
        while (db.notes().byId(id) == null) Thread.sleep(20)
        vm.saveNoteSync(id, "Compras", "md", emptyList(), "leite")
        // A server that answers the create only after the user has typed on.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // On POST it first saves a newer edit through the view model, then creates the note on the
        // test server with the older text and returns that reply. The app therefore receives a
        // hash for stale content.
        slow.createContext("/api/notes") { ex ->
            if (ex.requestMethod == "POST") {
                runBlocking { vm.saveNoteSync(id, "Compras", "md", emptyList(), "leite e pão") }
                val body = Json.encodeToString(NoteDetailDto.serializer(), create("Compras", "leite")).toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        slow.start()
        SettingsRepository(app).save(Settings("http://127.0.0.1:${slow.address.port}", "tk", ""))
        round("t1")
        slow.stop(0)
        val serverId = db.meta().get("rekey:$id")!!
        // The later edit must survive the rekey instead of being overwritten by the create's
        // answer.
        assertEquals("leite e pão", db.notes().byId(serverId)!!.content)
        SettingsRepository(app).save(Settings(url, "tk", ""))
        // A second round against the test server must push the kept edit.
        round("t2")
        assertEquals("leite e pão", ok(api.getNote(serverId)).content)
    }

    @Test fun pushRulesUpdateConflictRecreateDelete() = runBlocking {
        val vm = NotasViewModel(app)
        val a = create("A", "a0"); val b = create("B", "b0"); val d = create("D", "d0")
        round("pull")
        vm.saveNoteSync(a.id, "A", "md", emptyList(), "a1")
        // Another session changes B first: the app's edit carries a stale base hash.
        ok(api.updateNote(b.id, remote("B", "b-server", b.hash)))
        vm.saveNoteSync(b.id, "B", "md", emptyList(), "b-local")
        // deleteNote returns a Job; join waits until the local delete has been recorded.
        vm.deleteNote(d.id).join()
        // A clean-looking note that the server doesn't have any more: 404 on update.
        db.notes().upsert(NoteEntity("n404", "X", "md", content = "x", serverHash = "h", createdAt = 1, updatedAt = 1, dirty = true))
        db.outbox().enqueue(OutboxEntity(noteId = "n404", op = "update", queuedAt = 1))

        // Of the four queued changes only B conflicts. A updates cleanly, D is deleted, and n404
        // is turned back into a queued create.
        val out = round("t1") as SyncOutcome.Success
        assertEquals(1, out.conflicts)
        assertEquals("a1", ok(api.getNote(a.id)).content)
        assertEquals(false, db.notes().byId(a.id)!!.dirty)
        val liveB = db.notes().byId(b.id)!!
        assertEquals("b-server", liveB.content)
        // The conflict keeps the server text in B and gives B a conflict note. The local text is
        // saved as a new note titled "B (conflito)".
        assertTrue(liveB.conflictNote.isNotEmpty())
        val copy = db.notes().all().single { it.title == "B (conflito)" }
        assertEquals("b-local", copy.content)
        assertEquals(ApiResult.NotFound, api.getNote(d.id))
        assertNull(db.notes().byId(d.id))
        assertTrue(db.outbox().has("n404", "create"))
        assertEquals("sincronizado (t1)", SyncStatusStore.state.value.message)

        // The conflict copy and the recreated n404 are pushed as creates in this round, each
        // recorded under its rekey meta entry.
        round("t2")
        val copyId = db.meta().get("rekey:${copy.id}")!!
        assertEquals("b-local", ok(api.getNote(copyId)).content)
        assertEquals("x", ok(api.getNote(db.meta().get("rekey:n404")!!)).content)
    }

    @Test fun pullAddsChangesAndDropsStaleRows() = runBlocking {
        val e = create("E", "e0")
        round("pull")
        ok(api.updateNote(e.id, remote("E", "e1", e.hash)))
        val g = create("G", "g0")
        ok(api.createNote(remote("H", "h0").copy(categories = listOf("casa"))))
        // A clean local row that the server never had; the pull is expected to remove it.
        db.notes().upsert(NoteEntity("n999", "velha", "md", content = "", createdAt = 1, updatedAt = 1))
        round("t1")
        assertEquals("e1", db.notes().byId(e.id)!!.content)
        assertEquals("g0", db.notes().byId(g.id)!!.content)
        assertNull(db.notes().byId("n999"))
        // Categories are pulled too; H is the only note that has one.
        assertEquals(listOf("casa"), db.categories().ids())
        assertTrue(db.meta().get("last_pull")!!.toLong() > 0)
    }

    @Test fun failuresShowInStatusAndKeepTheQueue() = runBlocking {
        val d = create("D", "d0")
        round("pull")
        NotasViewModel(app).deleteNote(d.id).join()
        // A wrong token makes the round end as Unauthorized, and stopping the server then makes it
        // end as NetworkDown. Each outcome is mirrored in the status phase.
        SettingsRepository(app).save(Settings(url, "errado", ""))
        assertEquals(SyncOutcome.Unauthorized, round("t1"))
        assertEquals(SyncPhase.Unauthorized, SyncStatusStore.state.value.phase)
        SettingsRepository(app).save(Settings(url, "tk", ""))
        server.stop()
        assertTrue(round("t2") is SyncOutcome.NetworkDown)
        assertEquals(SyncPhase.Offline, SyncStatusStore.state.value.phase)
        // The delete waits for the server's answer.
        assertTrue(db.outbox().has(d.id, "delete"))
        assertTrue(db.notes().byId(d.id)!!.pendingDelete)
    }
}

/*
 * Walks one user through the app end to end against a NotesServer. The flow enters and tests the
 * settings, saves them, creates a note that reaches the server, sees another session's rename
 * arrive, and deletes the note both locally and remotely. waitFor polls the Compose tree while
 * advancing the paused main looper. serverTitles reads the server directly to check what the sync
 * pushed.
 */
package com.seltatro.notas

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltatro.notas.data.remote.ApiClient
import com.seltatro.notas.data.remote.ApiResult
import com.seltatro.notas.data.remote.NoteDetailDto
import com.seltatro.notas.data.remote.NoteWriteDto
import com.seltatro.notas.domain.Settings
import com.seltatro.notas.domain.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.NotesServer

@RunWith(AndroidJUnit4::class)
class UserFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) {
        // Robolectric's clock moves only when told: WorkManager's delayed starts need it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun waitForText(text: String, present: Boolean = true) =
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Test fun settingsNotesSyncAndDelete() {
        val server = NotesServer("tk")
        val url = "http://127.0.0.1:${server.start()}"
        val api = ApiClient(url, "tk")
        fun serverTitles() = runBlocking { (api.listNotes() as ApiResult.Ok).value.map { it.title } }
        // One note exists on the server before the app connects, which is why the second
        // connection test reports "1 notas".
        val other = runBlocking { (api.createNote(NoteWriteDto("Do servidor", "md", content = "x", session = "web")) as ApiResult.Ok<NoteDetailDto>).value }

        rule.onNodeWithText("URL do servidor").performTextInput(" $url/")
        rule.onNodeWithText("Token").performTextInput("errado")
        rule.onNodeWithText("Testar conexão").performClick()
        waitForText("token inválido (401)")
        rule.onNodeWithText("Token").performTextReplacement("tk")
        rule.onNodeWithText("Testar conexão").performClick()
        waitForText("1 notas")
        rule.onNodeWithText("Autor").performTextReplacement(" ")
        rule.onNodeWithText("Salvar").performClick()
        waitForText("Do servidor")
        val saved = runBlocking { SettingsRepository(ApplicationProvider.getApplicationContext<Application>()).current() }
        // Expects the URL saved without the leading space and trailing slash typed above, and the
        // blank author replaced by android.
        assertEquals(Settings(url, "tk", "android"), saved)

        rule.onNodeWithText("Nova nota").performClick()
        waitFor { rule.onAllNodes(hasText("Título") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Título").performTextInput("Mercado")
        rule.onNodeWithText("Voltar").performClick()
        waitForText("Mercado")
        // The local list shows the note first; the server copy appears only after a sync round,
        // hence a second wait.
        waitFor { "Mercado" in serverTitles() }

        // Another session renames its note: the list follows the event stream.
        runBlocking { api.updateNote(other.id, NoteWriteDto("Renomeada", "md", content = "x", session = "web")) }
        waitForText("Renomeada")

        rule.onNodeWithText("Mercado").performClick()
        rule.onNodeWithText("Excluir").performClick()
        // The row leaves the list first; the server-side delete is checked separately because it
        // arrives through the sync.
        waitForText("Mercado", present = false)
        waitFor { "Mercado" !in serverTitles() }
        server.stop()
    }
}

package com.seltatro.notas.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltatro.notas.MainActivity
import com.seltatro.notas.data.local.NotasDatabase
import com.seltatro.notas.data.remote.ApiClient
import com.seltatro.notas.data.remote.ApiResult
import com.seltatro.notas.data.remote.NoteDetailDto
import com.seltatro.notas.data.remote.NoteWriteDto
import com.seltatro.notas.data.remote.toNoteEntity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.NotesServer

@RunWith(AndroidJUnit4::class)
class EditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun markdownNoteIsRenderedEditedAndSavedWithItsConflictNote() {
        val server = NotesServer("tk")
        val url = "http://127.0.0.1:${server.start()}"
        val api = ApiClient(url, "tk")
        val note = runBlocking {
            val n = (api.createNote(NoteWriteDto("Receita", "md", content = "# Bolo", session = "web")) as ApiResult.Ok<NoteDetailDto>).value
            NotasDatabase.get(rule.activity).notes().upsert(n.toNoteEntity().copy(conflictNote = "texto em Receita (conflito)"))
            n
        }
        rule.onNodeWithText("URL do servidor").performTextInput(url)
        rule.onNodeWithText("Token").performTextInput("tk")
        rule.onNodeWithText("Salvar").performClick()
        waitFor { rule.onAllNodesWithText("Receita").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Receita").performClick()
        waitFor { rule.onAllNodesWithText("Conflito: texto em Receita (conflito)").fetchSemanticsNodes().isNotEmpty() }

        // The page announces itself through the bridge; the calls queued until then reach it.
        val web = webView(rule.activity.window.decorView)!!
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as WysiwygController.Bridge
        bridge.onReady()
        waitFor { shadowOf(web).lastEvaluatedJavascript == "setHtml(\"<h1>Bolo<\\/h1>\\n\")" }

        // An edit in the page: the editor reads it back as markdown, saves it and the sync sends it.
        bridge.onChanged()
        waitFor { shadowOf(web).lastEvaluatedJavascript == "getMd()" }
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"# Bolo\\n\\nmais\"")
        waitFor { runBlocking { (api.getNote(note.id) as ApiResult.Ok).value.content } == "# Bolo\n\nmais" }
        server.stop()
    }
}

/*
 * Opens a markdown note that has a conflict note, plays the page's ready and change signals
 * through the WysiwygController bridge on Robolectric's shadow WebView, and checks that an edit
 * read back as markdown reaches the server. It then loads the HTML page the editor used into a
 * headless Chromium process to check how getMd turns displayed HTML back into markdown.
 */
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
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import stubs.NotesServer

@RunWith(AndroidJUnit4::class)
class EditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Loads [page] in headless Chromium, the engine of Android's WebView, and reads getMd() back for each HTML of [cases]. */
    private fun markdownInBrowser(page: String, cases: List<String>): List<String> {
        val dir = Files.createTempDirectory("page").toFile()
        // The page calls AndroidBridge, which only the app provides, so a no-op object is defined
        // in the head before the page's own scripts run.
        val bridge = "var AndroidBridge={onReady:function(){},onChanged:function(){}};"
        // For each case the script calls setHtml and then getMd, and writes the JSON array of
        // results into a pre element with id out.
        val read = "var o=document.createElement('pre');o.id='out';o.textContent=JSON.stringify(" +
            Json.encodeToString(cases) + ".map(function(h){setHtml(h);return getMd();}));document.body.appendChild(o);"
        val file = File(dir, "page.html")
        file.writeText(page.replaceFirst("<head>", "<head><script>$bridge</script>").replaceFirst("</body>", "<script>$read</script></body>"))
        // Needs a chromium binary on the PATH. --dump-dom prints the DOM after the page's scripts
        // have run, and the profile is kept inside the temp directory.
        val chromium = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
            "--disable-background-networking", "--user-data-dir=$dir/profile", "--dump-dom", file.toURI().toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val dom = chromium.inputStream.bufferedReader().readText()
        val out = Regex("<pre id=\"out\">(.*?)</pre>", RegexOption.DOT_MATCHES_ALL).find(dom)!!.groupValues[1]
        // The dumped DOM escapes <, > and & in text, so they are undone before decoding. The !!
        // above throws if the pre element is missing.
        return Json.decodeFromString(out.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
    }

    @Test fun markdownNoteIsRenderedEditedAndSavedWithItsConflictNote() {
        val server = NotesServer("tk")
        val url = "http://127.0.0.1:${server.start()}"
        val api = ApiClient(url, "tk")
        val note = runBlocking {
            val n = (api.createNote(NoteWriteDto("Receita", "md", content = "# Bolo", session = "web")) as ApiResult.Ok<NoteDetailDto>).value
            // The conflict note is set only in the local row, so the editor shows it while the
            // server knows nothing of it.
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
        // The markdown "# Bolo" reaches the page already rendered as HTML, with the slash escaped
        // by JSONObject.quote.
        waitFor { shadowOf(web).lastEvaluatedJavascript == "setHtml(\"<h1>Bolo<\\/h1>\\n\")" }

        // An edit in the page: the editor reads it back as markdown, saves it and the sync sends it.
        bridge.onChanged()
        // A change makes the editor ask the page for its markdown. The test then answers the
        // pending callback with a JSON string literal, as WebView would.
        waitFor { shadowOf(web).lastEvaluatedJavascript == "getMd()" }
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"# Bolo\\n\\nmais\"")
        waitFor { runBlocking { (api.getNote(note.id) as ApiResult.Ok).value.content } == "# Bolo\n\nmais" }

        // The page itself, as the editor loaded it: what a note shows reads back as the same markdown.
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        val shown = listOf(
            "plain <b>bold</b> and <a href=\"https://x.y/\">link</a> end",
            "<blockquote>quote <b>b</b> more</blockquote>",
            "<p>use <code>a_b*c[0]</code></p>",
            "<ul><li>one<ul><li>sub</li></ul></li><li>two</li></ul>",
            "<p>## not a heading</p>",
            "<p><a href=\"javascript:alert(1)\">x</a></p>",
        )
        // Expected reads: a nested item is indented four spaces, a leading ## is escaped, and a
        // javascript: link loses its target.
        assertEquals(
            listOf("plain **bold** and [link](https://x.y/) end", "> quote **b** more", "use `a_b*c[0]`",
                "- one\n    - sub\n- two", "\\## not a heading", "[x]()"),
            markdownInBrowser(page, shown),
        )
        server.stop()
    }
}

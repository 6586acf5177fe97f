/*
 * Turns editor actions into JavaScript statements for the page held in web, quoting every string
 * argument as a JSON literal. Its Bridge relays the page's change and ready signals back onto the
 * main thread.
 */
package com.seltatro.notas.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte entre o Compose e a página do editor (ver Wysiwyg.kt).
 * Chamadas feitas antes do onReady da página ficam na fila e rodam no onReady.
 * Todos os métodos públicos devem ser chamados na main thread.
 */
class WysiwygController(private val onChanged: () -> Unit = {}) {
    var web: WebView? = null
    private var ready = false
    private val queue = mutableListOf<(WebView) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** Novo WebView: esquece a prontidão e as chamadas pendentes. */
    fun reset() {
        ready = false
        queue.clear()
    }

    private fun run(call: (WebView) -> Unit) {
        val w = web
        // Both conditions are needed: a ready page with no WebView attached cannot be called, so
        // the call waits in the queue.
        if (ready && w != null) call(w) else queue += call
    }

    private fun js(code: String) = run { it.evaluateJavascript(code, null) }

    private fun q(s: String) = JSONObject.quote(s)

    fun setHtml(html: String) = js("setHtml(${q(html)})")
    fun setFormat(format: String) = js("setFormat(${q(format)})")
    fun setEditable(editable: Boolean) = js("setEditable($editable)")
    // A missing arg becomes the JavaScript literal null; for example, execCmd("bold") evaluates
    // execCmd("bold", null).
    fun execCmd(cmd: String, arg: String? = null) =
        js("execCmd(${q(cmd)}, ${arg?.let { q(it) } ?: "null"})")

    /** Lê o conteúdo da página (markdown, ou HTML quando o formato é "html"). */
    fun getMd(callback: (String) -> Unit) = run { w ->
        w.evaluateJavascript("getMd()") { raw ->
            // O resultado vem como literal JSON ("null" se a função falhar).
            val md = if (raw == null || raw == "null") null
            else runCatching { JSONArray("[$raw]").getString(0) }.getOrNull()
            // A failed or unparsable read never calls the callback, so callers get no signal of
            // failure.
            if (md != null) callback(md)
        }
    }

    // The page calls these methods on a WebView background thread, so each posts its work to the
    // main looper before it touches controller state.
    inner class Bridge {
        @JavascriptInterface
        fun onChanged() {
            main.post { this@WysiwygController.onChanged() }
        }

        @JavascriptInterface
        fun onReady() {
            main.post {
                ready = true
                // With no WebView attached, the pending calls stay queued even though ready is
                // already true.
                val w = web ?: return@post
                val pending = queue.toList()
                queue.clear()
                pending.forEach { it(w) }
            }
        }
    }
}

// Stand-in for the notes web server that the app syncs with. That server is not part of this
// code base. This one keeps everything in memory and is meant for tests and manual runs only.
// Usage: main [port=8765] [token=segredo]
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.*
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

class NotesServer(private val token: String) {
    private data class Note(
        val id: String, val title: String, val format: String, val categories: List<String>,
        val tags: List<String>, val content: String, val hash: String,
    )

    /** One open /api/events stream; a failed write marks it gone. */
    private class Client(val session: String, private val out: OutputStream) {
        val gone = CountDownLatch(1)
        fun send(text: String) = synchronized(this) {
            runCatching { out.write(text.toByteArray()); out.flush() }.onFailure { gone.countDown() }
        }
    }

    private val lock = Any() // guards the state below
    private val notes = LinkedHashMap<String, Note>()
    private val written = HashMap<String, LinkedHashSet<String>>() // session -> ids it wrote
    private val clients = mutableListOf<Client>()
    private var lastId = 0L
    private var version = 0L

    private val parser = Parser.builder().build()
    private val renderer = HtmlRenderer.builder().build()
    private var server: HttpServer? = null

    fun start(port: Int = 0): Int {
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        srv.executor = Executors.newCachedThreadPool() // each SSE stream holds a thread
        srv.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        srv.start()
        server = srv
        return srv.address.port
    }

    fun stop() {
        synchronized(lock) { clients.forEach { it.gone.countDown() } }
        server?.run { stop(0); (executor as ExecutorService).shutdownNow() }
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return ex.reply(401)
        val path = ex.requestURI.path.trimEnd('/')
        val id = path.removePrefix("/api/notes/").takeIf { it != path && it.isNotEmpty() && '/' !in it }
        try {
            when (ex.requestMethod to (if (id != null) "/api/notes/{id}" else path)) {
                "GET" to "/api/notes" ->
                    ex.reply(200, JsonArray(synchronized(lock) { notes.values.map { it.json(full = false) } }))
                "POST" to "/api/notes" -> write(ex, null)
                "PUT" to "/api/notes/{id}" -> write(ex, id)
                "GET" to "/api/notes/{id}" -> synchronized(lock) { notes[id]?.json() }
                    ?.let { ex.reply(200, it) } ?: ex.reply(404)
                "DELETE" to "/api/notes/{id}" -> delete(ex, id!!)
                "GET" to "/api/categories" -> ex.reply(200, categories())
                "POST" to "/api/render" -> {
                    val content = body(ex)["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    ex.reply(200, buildJsonObject { put("html", renderer.render(parser.parse(content))) })
                }
                "GET" to "/api/events" -> events(ex)
                else -> ex.reply(404)
            }
        } catch (_: IllegalArgumentException) { // malformed JSON body
            ex.reply(400)
        }
    }

    private fun write(ex: HttpExchange, id: String?) {
        val body = body(ex)
        fun str(key: String) = body[key]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun list(key: String) = (body[key] as? JsonArray)?.map { it.jsonPrimitive.content }
        val session = str("session")
        val (code, answer) = synchronized(lock) {
            val old = id?.let { notes[it] ?: return@synchronized 404 to null }
            val base = str("base_hash")
            if (old != null && base.isNotEmpty() && base != old.hash)
                return@synchronized 409 to buildJsonObject { put("server_hash", old.hash) }
            val noteId = id ?: "n${++lastId}"
                val note = Note(
                noteId, str("title"), str("format").ifEmpty { old?.format ?: "md" },
                list("categories") ?: old?.categories.orEmpty(), old?.tags.orEmpty(),
                str("content"), sha1("$noteId:${++version}").take(12),
            )
            notes[noteId] = note
            if (session.isNotEmpty()) written.getOrPut(session) { LinkedHashSet() } += noteId
            broadcast(saved(note, str("author"), session, deleted = false))
            200 to note.json()
        }
        ex.reply(code, answer)
    }

    private fun delete(ex: HttpExchange, id: String) {
        val found = synchronized(lock) {
            val old = notes.remove(id) ?: return@synchronized false
            written.values.forEach { it -= id }
            broadcast(saved(old.copy(hash = ""), author = "", session = "", deleted = true))
            true
        }
        ex.reply(if (found) 200 else 404)
    }

    private fun categories(): JsonArray = synchronized(lock) {
        val used = notes.values.flatMap { it.categories }.toSortedSet()
        JsonArray(used.map { c ->
            buildJsonObject {
                put("id", c)
                put("name", c.substringAfterLast('/'))
                put("parent", c.substringBeforeLast('/', ""))
                put("note_count", notes.values.count { c in it.categories })
                put("has_child", used.any { it.startsWith("$c/") })
            }
        })
    }

    private fun events(ex: HttpExchange) {
        val session = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("session=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }.orEmpty()
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val client = Client(session, ex.responseBody)
        synchronized(lock) {
            clients += client
            client.send(sessionsEvent("hello"))
            broadcast(sessionsEvent("presence"))
        }
        try {
            // A departed client is noticed when a write fails, so ping with a comment line.
            while (!client.gone.await(2, TimeUnit.SECONDS)) client.send(": ping\n\n")
        } catch (_: InterruptedException) {
        } finally {
            synchronized(lock) { if (clients.remove(client)) broadcast(sessionsEvent("presence")) }
        }
    }

    // Callers hold `lock`, so every client sees events in the same order.
    private fun broadcast(event: String) = clients.forEach { it.send(event) }

    private fun sessionsEvent(type: String): String = event(buildJsonObject {
        put("type", type)
        put("sessions", JsonArray(clients.map { it.session }.distinct().map { s ->
            buildJsonObject { put("session", s); put("notes", strings(written[s].orEmpty())) }
        }))
    })

    private fun saved(note: Note, author: String, session: String, deleted: Boolean) = event(buildJsonObject {
        put("type", "saved"); put("note_id", note.id); put("hash", note.hash); put("title", note.title)
        put("author", author); put("session", session); put("deleted", deleted)
    })

    private fun event(json: JsonObject) = "data: $json\n\n"

    private fun strings(items: Collection<String>) = JsonArray(items.map { JsonPrimitive(it) })

    /** The full note, or with [full] false the summary the list answers: id, title, hash. */
    private fun Note.json(full: Boolean = true) = buildJsonObject {
        put("id", id); put("title", title)
        if (full) {
            put("format", format); put("categories", strings(categories)); put("tags", strings(tags))
            put("content", content)
        }
        put("hash", hash)
    }

    private fun body(ex: HttpExchange) =
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject

    private fun sha1(text: String) =
        "%040x".format(BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.toByteArray())))

    private fun HttpExchange.reply(code: Int, body: JsonElement? = null) {
        if (body == null) return sendResponseHeaders(code, -1)
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val token = args.getOrElse(1) { "segredo" }
    val port = NotesServer(token).start(args.getOrNull(0)?.toInt() ?: 8765)
    println("notes stand-in on http://127.0.0.1:$port (token: $token)")
    Thread.currentThread().join()
}

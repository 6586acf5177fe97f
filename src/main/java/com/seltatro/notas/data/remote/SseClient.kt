package com.seltatro.notas.data.remote

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.currentCoroutineContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

// Cliente do canal de eventos SSE (/api/events).
// Reconexão com backoff exponencial (1s até 30s).

class SseClient(
    private val baseUrl: String,
    private val token: String,
    private val sessionId: String,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // stream sem timeout de leitura
        .build()

    fun connect(scope: CoroutineScope, onEvent: (SseEvent) -> Unit): Job =
        scope.launch(Dispatchers.IO) {
            var backoff = 1_000L
            while (isActive) {
                try {
                    // Each event shows the connection working, so the wait starts again from 1s.
                    streamOnce { backoff = 1_000L; onEvent(it) }
                    backoff = 1_000L
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the job ends the loop instead of counting as a failed
                    // connection.
                    throw e // jamais engolir o cancelamento
                } catch (_: Exception) {
                    // falha de conexão — espera e tenta de novo
                }
                delay(backoff)
                // Waits grow 1s, 2s, 4s, 8s, 16s, then stay at 30s.
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }

    // Uma tentativa de conexão até ela cair. Quando a corrotina termina (por qualquer caminho),
    // o `Call` é cancelado, o que desbloqueia uma leitura bloqueante em curso.
    private suspend fun streamOnce(onEvent: (SseEvent) -> Unit) {
        val call = http.newCall(
            Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/events?session=$sessionId")
                .header("Authorization", "Bearer $token")
                .header("Accept", "text/event-stream")
                .build(),
        )

        // Cancelling the call aborts a readLine that ensureActive cannot interrupt. The handler is
        // disposed when this attempt ends, so reconnects don't pile handlers up on the job.
        val cancelCall = coroutineContext.job.invokeOnCompletion {
            runCatching { call.cancel() }
        }

        try {
            // A non-2xx status throws, and `use` still closes the response.
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("SSE HTTP ${response.code}")
                val reader = BufferedReader(
                    InputStreamReader(
                        response.body?.source()?.inputStream() ?: throw IOException("sem corpo"),
                        Charsets.UTF_8,
                    ),
                )
                var data = StringBuilder()
                while (true) {
                    currentCoroutineContext().ensureActive() // sai entre linhas se a corrotina foi cancelada
                    // At end of stream the loop exits and the throw below sends control into the retry
                    // wait.
                    val line = reader.readLine() ?: break // stream terminou
                    // Other fields such as event, id and ':' comments fall through unhandled.
                    when {
                        // Several data lines in one event are joined with '\n'. Every leading space
                        // after the prefix is stripped.
                        line.startsWith("data:") -> {
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(line.removePrefix("data:").trimStart())
                        }
                        // A blank line ends the event. A blank line with no pending data sends
                        // nothing.
                        line.isEmpty() && data.isNotEmpty() -> {
                            val raw = data.toString()
                            data = StringBuilder()
                            // Events that fail to parse or have an unknown type are dropped without
                            // closing the stream.
                            runCatching { SseEvent.parse(raw) }.getOrNull()?.let(onEvent)
                        }
                    }
                }
            }
        } finally {
            cancelCall.dispose()
        }
        throw IOException("SSE encerrado") // a conexão sempre termina com exceção
    }
}

/*
 * Wraps OkHttp calls to the notes server and turns each HTTP outcome into an ApiResult variant,
 * using kotlinx JSON for request and response bodies. Every public operation goes through call,
 * which sends the bearer token on each request and retries once, after 500 ms, only when the
 * network throws IOException.
 */
package com.seltatro.notas.data.remote

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente da API do servidor web.
 *
 * - Envia o bearer token a CADA requisição.
 * - Timeouts de conexão/leitura + no máximo 1 retentativa automática em falha de rede
 *   transitória. Erros do servidor NÃO são retentados (4xx/5xx/409 são respostas definitivas).
 */
class ApiClient(
    private val baseUrl: String,
    private val token: String,
) {
    /**
     * ignoreUnknownKeys lets the DTOs accept extra server fields, and encodeDefaults sends fields
     * left at their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)        // retentativa controlada manualmente abaixo
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun url(path: String) = baseUrl.trimEnd('/') + path

    /**
     * Reified T lets the code check for Unit and pick the decoder, and inlining lets the return
     * inside the use and repeat lambdas leave call directly.
     */
    private suspend inline fun <reified T> call(method: String, path: String, body: String? = null): ApiResult<T> {
        var lastError: IOException? = null
        // Any HTTP response returns at once, so the second pass runs only after an IOException on
        // the first.
        repeat(2) { attempt ->          // 1 tentativa + 1 retentativa em falha de rede
            try {
                val req = Request.Builder()
                    .url(url(path))
                    .header("Authorization", "Bearer $token")
                    .method(method, body?.toRequestBody(jsonMedia))
                    .build()
                http.newCall(req).execute().use { resp ->
                    return when {
                        resp.isSuccessful -> {
                            val text = resp.body?.string().orEmpty()
                            // For Unit results the body is read but never decoded, so deleteNote
                            // succeeds whatever the body contains.
                            if (T::class == Unit::class) @Suppress("UNCHECKED_CAST")
                                return ApiResult.Ok(Unit as T)
                            // A body that doesn't decode is the server's fault, reported with its code.
                            else runCatching { ApiResult.Ok(json.decodeFromString<T>(text)) }
                                .getOrElse { ApiResult.Server(resp.code, "resposta inválida: ${it.message}") }
                        }
                        resp.code == 401 -> ApiResult.Unauthorized
                        resp.code == 404 -> ApiResult.NotFound
                        resp.code == 409 -> {
                            // A missing or malformed conflict body still yields Conflict, with an
                            // empty hash.
                            val c = runCatching {
                                json.decodeFromString<ConflictDto>(resp.body?.string().orEmpty())
                            }.getOrNull()
                            ApiResult.Conflict(c?.serverHash.orEmpty())
                        }
                        else -> ApiResult.Server(resp.code, resp.message)
                    }
                }
            } catch (e: IOException) {
                // falha de rede
                lastError = e
            } catch (e: IllegalArgumentException) {
                // Request building throws this for a malformed URL; it is returned at once without
                // a retry, because retrying cannot change the outcome.
                return ApiResult.Network("URL inválida: ${e.message}")
            }
            // The pause comes only between the two attempts; after the second failure the loop
            // simply ends.
            if (attempt == 0) delay(500)   // backoff curto antes da única retentativa
        }
        // Falls back to a fixed text when the last IOException has no message.
        return ApiResult.Network(lastError?.message ?: "sem conexão")
    }

    // ---------- Operações da API ----------

    suspend fun testConnection(): ApiResult<List<NoteSummaryDto>> = call("GET", "/api/notes")

    suspend fun listNotes(): ApiResult<List<NoteSummaryDto>> = call("GET", "/api/notes")

    suspend fun listCategories(): ApiResult<List<CategoryDto>> = call("GET", "/api/categories")

    suspend fun getNote(id: String): ApiResult<NoteDetailDto> = call("GET", "/api/notes/$id")

    suspend fun createNote(dto: NoteWriteDto): ApiResult<NoteDetailDto> =
        call("POST", "/api/notes", json.encodeToString(NoteWriteDto.serializer(), dto))

    suspend fun updateNote(id: String, dto: NoteWriteDto): ApiResult<NoteDetailDto> =
        call("PUT", "/api/notes/$id", json.encodeToString(NoteWriteDto.serializer(), dto))

    suspend fun deleteNote(id: String): ApiResult<Unit> = call("DELETE", "/api/notes/$id")

    /** Renderiza Markdown no servidor. */
    suspend fun renderMd(content: String): ApiResult<String> {
        // Encoding content as a JSON string escapes quotes and newlines before it is spliced into
        // the literal.
        val body = """{"content":${json.encodeToString(String.serializer(), content)},"format":"md"}"""
        val r = call<RenderDto>("POST", "/api/render", body)
        // Ok is unwrapped to its HTML, and every other variant is passed on unchanged through the
        // cast.
        return when (r) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.html)
            else -> @Suppress("UNCHECKED_CAST") (r as ApiResult<Nothing>)
        }
    }
}

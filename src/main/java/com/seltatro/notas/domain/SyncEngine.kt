package com.seltatro.notas.domain

import com.seltatro.notas.data.local.CategoryEntity
import com.seltatro.notas.data.local.MetaEntity
import com.seltatro.notas.data.local.NotasDatabase
import com.seltatro.notas.data.local.NoteEntity
import com.seltatro.notas.data.local.OutboxEntity
import com.seltatro.notas.data.remote.ApiClient
import com.seltatro.notas.data.remote.ApiResult
import com.seltatro.notas.data.remote.NoteDetailDto
import com.seltatro.notas.data.remote.NoteWriteDto
import com.seltatro.notas.data.remote.toNoteEntity
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Orquestrador offline-first bidirecional.
 *
 *   1. Push: enfileira notas dirty como "create"/"update" e drena a
 *      outbox em ordem. create → o servidor gera o id real → reescreve a
 *      nota (rekey). update com hash divergente → conflito: re-puxa o
 *      servidor; se o conteúdo divergiu, SALVA A VERSÃO DO CELULAR como
 *      cópia separada “...(conflito)”.
 *   2. Pull: categorias + manifesto de notas.
 *      Só apaga o que o servidor não tem E não está pendente.
 */
class SyncEngine(
    private val db: NotasDatabase,
    private val settings: SettingsRepository,
    internal val status: SyncStatusStore,
    private val session: String = "android", // identificador de sessão enviado nas escritas
) {

    /**
     * Returns null when settings are not configured. A new client is built from the current
     * settings on each call.
     */
    private suspend fun api(): ApiClient? {
        val s = settings.current()
        if (!s.configured) return null
        return ApiClient(s.serverUrl, s.token)
    }

    internal suspend fun runSync(trigger: String): SyncOutcome {
        // Without configuration, no network call is made.
        val client = api() ?: return SyncOutcome.NotConfigured.also {
            status.set { c -> c.copy(phase = SyncPhase.NotConfigured) }
        }
        status.set { it.copy(phase = SyncPhase.Syncing) }
        val author = settings.current().author

        val push = push(client, author)
        // A failed push stops the sync before the pull. last_pull is not written, and the status
        // shows the failure.
        push.fail()?.let { return it.also { o -> reportFailure(o) } }
        val pull = pull(client)
        pull.fail()?.let { return it.also { o -> reportFailure(o) } }

        // fail() returned null for both, so both results are Success here.
        val pushed = (push as SyncOutcome.Success).pushed
        val pulled = (pull as SyncOutcome.Success).pulled
        val conflicts = push.conflicts + pull.conflicts
        // Written only after both push and pull have succeeded.
        db.meta().set(MetaEntity("last_pull", System.currentTimeMillis().toString()))
        status.set {
            it.copy(
                phase = SyncPhase.Synced,
                message = "sincronizado ($trigger)",
                lastSyncAt = System.currentTimeMillis(),
                conflicts = conflicts,
            )
        }
        return SyncOutcome.Success(pushed, pulled, conflicts)
    }

    private fun SyncOutcome.fail(): SyncOutcome? =
        if (this is SyncOutcome.Success) null else this

    private fun reportFailure(o: SyncOutcome) = when (o) {
        is SyncOutcome.Unauthorized -> status.set {
            it.copy(phase = SyncPhase.Unauthorized, message = "token inválido")
        }
        is SyncOutcome.NetworkDown -> status.set {
            it.copy(phase = SyncPhase.Offline, message = o.message)
        }
        is SyncOutcome.Transient -> status.set {
            it.copy(phase = SyncPhase.Offline, message = o.message)
        }
        is SyncOutcome.Failed -> status.set {
            it.copy(phase = SyncPhase.Error, message = o.message)
        }
        is SyncOutcome.NotConfigured -> status.set {
            it.copy(phase = SyncPhase.NotConfigured)
        }
        else -> Unit
    }

    private suspend fun push(client: ApiClient, author: String): SyncOutcome {
        // Enfileira a partir do estado sujo (idempotente).
        for (n in db.notes().all()) {
            when {
                // Notes marked for deletion are not queued as create or update.
                !n.dirty || n.pendingDelete -> Unit
                // The note is enqueued only if no create or update for it is queued yet. Repeated
                // runs therefore add no duplicates.
                !db.outbox().has(n.id, "create") && !db.outbox().has(n.id, "update") ->
                    db.outbox().enqueue(
                        OutboxEntity(
                            noteId = n.id,
                            op = if (n.isLocalOnly) "create" else "update",
                            queuedAt = System.currentTimeMillis(),
                        )
                    )
                else -> Unit
            }
        }
        val queue = db.outbox().queue()
        if (queue.isEmpty()) return SyncOutcome.Success(pushed = 0, conflicts = 0, pulled = 0)

        var pushed = 0
        var conflicts = 0
        for (o in queue) {
            // An outbox item whose note no longer exists is dropped.
            val n = db.notes().byId(o.noteId) ?: run { db.outbox().drop(o.seq); continue }
            when (o.op) {
                "delete" -> {
                    if (!n.isLocalOnly) {
                        when (val r = client.deleteNote(n.id)) {
                            is ApiResult.Ok, is ApiResult.NotFound -> {}
                            is ApiResult.Network -> return SyncOutcome.NetworkDown(r.message)
                            is ApiResult.Unauthorized -> return SyncOutcome.Unauthorized
                            is ApiResult.Server -> return r.outcome("delete ${n.id}")
                            else -> return SyncOutcome.Failed("delete ${n.id}: ${r.describe()}")
                        }
                    }
                    // The local row and its queued ops are removed only after the server answers Ok
                    // or NotFound. Any other result returns before this line, so the note and its
                    // delete stay queued for the next sync.
                    db.outbox().dropFor(n.id)
                    db.notes().delete(n.id) // JAMAIS antes do ack do servidor
                    pushed++
                }
                "create" -> {
                    // This note never reached the server, so it is removed locally without an API
                    // call.
                    if (n.pendingDelete) { db.outbox().dropFor(n.id); db.notes().delete(n.id); continue }
                    when (val r = client.createNote(n.toWrite(author))) {
                        is ApiResult.Ok -> {
                            rekeyLocalNote(n, r.value)
                            db.outbox().drop(o.seq)
                            pushed++
                        }
                        is ApiResult.Network -> return SyncOutcome.NetworkDown(r.message)
                        is ApiResult.Unauthorized -> return SyncOutcome.Unauthorized
                        is ApiResult.Server -> return r.outcome("create ${n.id}")
                        else -> return SyncOutcome.Failed("create ${n.id}: ${r.describe()}")
                    }
                }
                "update" -> {
                    val sentContent = n.content
                    when (val r = client.updateNote(n.id, n.toWrite(author))) {
                        is ApiResult.Ok -> {
                            // The note is read again because it may have been edited while the
                            // request was in flight. Dirty is cleared only if the stored content
                            // still equals what was sent.
                            val cur = db.notes().byId(n.id) ?: n
                            db.notes().upsert(
                                cur.copy(
                                    serverHash = r.value.hash,
                                    dirty = if (cur.content == sentContent) false else cur.dirty,
                                )
                            )
                            db.outbox().drop(o.seq)
                            // Editou durante o envio → requeue do conteúdo novo.
                            if (cur.content != sentContent && !cur.pendingDelete) {
                                // `queue` was read before the loop, so this new item is not
                                // handled in this pass. It goes out on the next sync.
                                db.outbox().enqueue(
                                    OutboxEntity(noteId = cur.id, op = "update", queuedAt = System.currentTimeMillis())
                                )
                            }
                            pushed++
                        }
                        is ApiResult.Conflict -> {
                            // If the server copy cannot be fetched, resolveConflict returns 0 and
                            // leaves this outbox item in place. The conflict is then retried on
                            // the next sync.
                            conflicts += resolveConflict(client, n, r.serverHash)
                        }
                        is ApiResult.NotFound -> {
                            // Sumiu do servidor: re-cria como uma nota “nova”.
                            db.outbox().drop(o.seq)
                            db.notes().upsert(n.copy(serverHash = "", dirty = true))
                            // Like the requeue above, this create is only sent on the next sync.
                            db.outbox().enqueue(
                                OutboxEntity(noteId = n.id, op = "create", queuedAt = System.currentTimeMillis())
                            )
                        }
                        is ApiResult.Network -> return SyncOutcome.NetworkDown(r.message)
                        is ApiResult.Unauthorized -> return SyncOutcome.Unauthorized
                        is ApiResult.Server -> return r.outcome("update ${n.id}")
                        else -> return SyncOutcome.Failed("update ${n.id}: ${r.describe()}")
                    }
                }
                else -> db.outbox().drop(o.seq)
            }
        }
        return SyncOutcome.Success(pushed = pushed, conflicts = conflicts, pulled = 0)
    }

    /**
     * Conflito: houve edição remota desde o último sync. Se os conteúdos
     * convergiram, apenas adota o hash do servidor. Divergiram → salva a versão
     * do celular como cópia SEPARADA intitulada “...(conflito)” e deixa a
     * versão do servidor na nota viva. Nunca descarta nada.
     */
    private suspend fun resolveConflict(client: ApiClient, n: NoteEntity, serverHash: String): Int {
        // A failed fetch changes nothing: no copy is made, the note stays dirty and its outbox
        // items are kept.
        val server = (client.getNote(n.id) as? ApiResult.Ok)?.value ?: return 0
        if (server.content != n.content) {
            val now = System.currentTimeMillis()
            // Idempotente: se a cópia “...(conflito)” já existe (intenção
            // persistida num ciclo anterior) REUTILIZA o mesmo id — assim
            // a repetição do ciclo NÃO duplica cópia nem item na outbox.
            val existingCopy = db.notes().all().firstOrNull {
                // A copy is matched by dirty flag, suffixed title and identical content. A
                // repeated cycle with the same local text finds the copy made before.
                it.dirty && it.title == n.title + " (conflito)" && it.content == n.content
            }
            // The dashes are stripped from the UUID's 32 hex characters and the first 12 are kept.
            // The id is "L" plus those 12 characters, 13 characters in all.
            val copyId = existingCopy?.id ?: ("L" + UUID.randomUUID().toString().replace("-", "").substring(0, 12))
            db.notes().upsert(
                n.copy(
                    id = copyId,
                    title = n.title + " (conflito)",
                    serverHash = "",
                    createdAt = existingCopy?.createdAt ?: now,
                    updatedAt = now,
                    dirty = true,
                    pendingDelete = false,
                    conflictNote = "",
                )
            )
            val alreadyQueued = existingCopy != null
            if (!alreadyQueued) db.outbox().enqueue(OutboxEntity(noteId = copyId, op = "create", queuedAt = now))

            // A nota viva adota a versão do servidor (limpa o dirty, zera a
            // fila) e registra o aviso para a UI. Categorias e tags podem vir
            // null no DTO → lista vazia antes do join.
            db.notes().upsert(
                n.copy(
                    title = server.title,
                    format = server.format,
                    categories = (server.categories ?: emptyList()).joinToString(","),
                    tags = (server.tags ?: emptyList()).joinToString(","),
                    content = server.content,
                    serverHash = server.hash,
                    dirty = false,
                    conflictNote = "conflito resolvido: seu texto ficou em “${n.title} (conflito)”",
                )
            )
            // The live note now matches the server, so any pending create or update for it is
            // discarded.
            db.outbox().dropFor(n.id)
            return 1
        }
        // The contents already match. Adopting the server hash makes the next update send a
        // baseHash the server accepts.
        db.notes().upsert(n.copy(serverHash = server.hash, dirty = false))
        db.outbox().dropFor(n.id)
        return 0
    }

    /**
     * Reescreve a linha local sob o id do servidor, mantendo a data de
     * criação original, e registra o vínculo id-local → id-servidor.
     */
    private suspend fun rekeyLocalNote(n: NoteEntity, server: NoteDetailDto) {
        val now = System.currentTimeMillis()
        // Read again: the note may have been edited while the create was in flight.
        val cur = db.notes().byId(n.id) ?: n
        // The server id differs from the local id, so the old row is deleted first. Otherwise both
        // rows would remain.
        db.notes().delete(n.id)
        // Keeps the local creation time when it is positive. A createdAt of 0 becomes now.
        val fresh = server.toEntity().copy(createdAt = n.createdAt.takeIf { it > 0 } ?: now, dirty = false)
        // An edit saved during the create stays on the new row, dirty, and goes out as an update.
        db.notes().upsert(
            if (cur.updatedAt == n.updatedAt) fresh
            else fresh.copy(
                title = cur.title, format = cur.format, categories = cur.categories, content = cur.content,
                updatedAt = cur.updatedAt, dirty = true,
            )
        )
        // Records the mapping under the key "rekey:<localId>", with the server id as the value.
        db.meta().set(MetaEntity("rekey:${n.id}", server.id))
    }

    private suspend fun pull(client: ApiClient): SyncOutcome {
        var pulled = 0
        // 1) Categorias: lista pequena → delete/insert direto quando muda.
        when (val c = client.listCategories()) {
            is ApiResult.Ok -> {
                val known = db.categories().observeAll().first().toSet()
                val fresh = c.value.map { CategoryEntity(it.id, it.name, it.parent) }
                // Whole rows are compared, so a change of name or parent that keeps the same ids
                // also rewrites the table.
                if (fresh.toSet() != known) {
                    db.categories().clear()
                    db.categories().insertAll(fresh)
                }
            }
            is ApiResult.Network -> return SyncOutcome.NetworkDown(c.message)
            is ApiResult.Unauthorized -> return SyncOutcome.Unauthorized
            is ApiResult.Server -> return c.outcome("categories")
            else -> Unit
        }

        // 2) Manifesto (leve).
        val list = client.listNotes()
        val summaries = when (list) {
            is ApiResult.Ok -> list.value
            is ApiResult.Network -> return SyncOutcome.NetworkDown(list.message)
            is ApiResult.Unauthorized -> return SyncOutcome.Unauthorized
            is ApiResult.Server -> return list.outcome("list")
            else -> return SyncOutcome.Failed("list: ${list.describe()}")
        }
        val serverIds = summaries.map { it.id }.toSet()
        for (s in summaries) {
            val local = db.notes().byId(s.id)
            when {
                // If the detail fetch fails, nothing is stored. The note is still missing locally
                // and is fetched again on the next sync.
                local == null -> {
                    // Nova: baixa o detalhe — só a primeira vez.
                    val d = client.getNote(s.id)
                    if (d is ApiResult.Ok) {
                        db.notes().upsert(d.value.toEntity())
                        pulled++
                    }
                }
                // Dirty or pendingDelete notes are never overwritten here, so unsent local edits
                // win until they are pushed.
                !local.dirty && !local.pendingDelete && local.serverHash != s.hash -> {
                    // Editada no SERVIDOR (hash diverge) e o celular não tem
                    // edição local → (re)baixa o conteúdo completo.
                    val d = client.getNote(s.id)
                    if (d is ApiResult.Ok) {
                        // The server entity replaces the row, but the local creation time is kept.
                        db.notes().upsert(d.value.toEntity().copy(createdAt = local.createdAt))
                        pulled++
                    }
                }
                else -> Unit // local já atualizado / edição não sincronizada
            }
        }
        // 3) Stale-delete: só o que o servidor não tem e não está pendente.
        for (local in db.notes().all()) {
            // Dirty and pendingDelete notes survive even when the server lacks them. That covers
            // unsent creates and conflict copies.
            if (local.id !in serverIds && !local.dirty && !local.pendingDelete) {
                db.notes().delete(local.id)
                db.outbox().dropFor(local.id)
            }
        }
        return SyncOutcome.Success(pushed = 0, pulled = pulled, conflicts = 0)
    }

    /**
     * A blank title is sent as "Sem título". The categories string "a,,b" becomes ["a","b"], and
     * "" becomes []. baseHash carries the last known server hash.
     */
    private fun NoteEntity.toWrite(author: String) = NoteWriteDto(
        title = title.ifBlank { "Sem título" },
        format = format,
        categories = categories.split(",").filter { it.isNotBlank() },
        content = content,
        author = author,
        message = "sync android",
        baseHash = serverHash,
        session = session,
    )

    private fun NoteDetailDto.toEntity(): NoteEntity = toNoteEntity()

    /**
     * A 5xx code becomes Transient and is shown as Offline. Any other code becomes Failed and is
     * shown as Error. For example, 503 gives Transient and 404 gives Failed.
     */
    private fun ApiResult.Server.outcome(prefix: String): SyncOutcome =
        if (code >= 500) SyncOutcome.Transient("$prefix: HTTP $code $message")
        else SyncOutcome.Failed("$prefix: HTTP $code $message")

    private fun ApiResult<*>.describe(): String = when (this) {
        is ApiResult.Server -> "HTTP $code $message"
        is ApiResult.Network -> message
        is ApiResult.Conflict -> "conflito"
        else -> this.toString()
    }
}

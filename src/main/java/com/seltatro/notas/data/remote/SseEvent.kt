package com.seltatro.notas.data.remote

// Eventos do canal SSE (/api/events): presence e saved.
sealed class SseEvent {
    data class Presence(val sessions: List<SsePresenceSession>) : SseEvent()

    // Ping leve: traz só o hash e metadados da nota, não o conteúdo.
    data class Saved(
        val noteId: String,
        val hash: String,
        val title: String,
        val session: String,
        val deleted: Boolean,
    ) : SseEvent()

    companion object {
        fun parse(raw: String): SseEvent? {
            val dto = json.decodeFromString<SseEventDto>(raw)
            // "hello" is treated as a presence list. Unknown types return null. Invalid JSON
            // throws and the caller catches it.
            return when (dto.type) {
                "presence", "hello" ->
                    Presence(dto.sessions ?: emptyList())
                "saved" -> Saved(dto.noteId, dto.hash, dto.title, dto.session, dto.deleted)
                else -> null
            }
        }
    }
}

/*
 * Maps a server note to a local NoteEntity and flattens the category and tag lists into
 * comma-joined strings. For example, ["a", "b"] becomes "a,b" and null becomes an empty string.
 */
package com.seltatro.notas.data.remote

import com.seltatro.notas.data.local.NoteEntity
import kotlinx.serialization.Serializable

/** A whole note as the server answers it; categories and tags may come null. */
@Serializable
data class NoteDetailDto(
    val id: String,
    val title: String = "",
    val format: String = "md",
    val categories: List<String>? = null,
    val tags: List<String>? = null,
    val content: String = "",
    val hash: String = "",
)

/** The server's version as a clean local row; the lists are joined with ",". */
fun NoteDetailDto.toNoteEntity(): NoteEntity {
    /**
     * Both timestamps get the same local time at conversion, not a time sent by the server.
     */
    val now = System.currentTimeMillis()
    return NoteEntity(
        id = id,
        title = title,
        format = format,
        categories = categories.orEmpty().joinToString(","),
        tags = tags.orEmpty().joinToString(","),
        content = content,
        serverHash = hash,
        createdAt = now,
        updatedAt = now,
    )
}

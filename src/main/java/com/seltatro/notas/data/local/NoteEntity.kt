package com.seltatro.notas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local cache row for one note.
 * The note is stored verbatim in [content];
 * [pendingDelete] keeps locally-deleted rows around until a push succeeds.
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey val id: String,
    val title: String,
    val format: String,
    val categories: String = "",
    val tags: String = "",
    /** Full note content. */
    val content: String,
    val serverHash: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    /** Locally modified, not yet confirmed by the server. */
    val dirty: Boolean = false,
    /** Locally deleted, delete push pending. */
    val pendingDelete: Boolean = false,
    /** Stashed conflict copy, empty when none. */
    val conflictNote: String = "",
) {
    /** True for notes with a local ("L"-prefixed) id that have no server hash yet. */
    val isLocalOnly: Boolean get() = id.startsWith("L") && serverHash.isEmpty()
}

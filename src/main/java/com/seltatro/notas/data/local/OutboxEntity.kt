package com.seltatro.notas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A queued sync operation for one note. */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val noteId: String,
    val op: String,
    val queuedAt: Long,
)

/*
 * Declares the Room queries for the outbox table. Operations are appended, read back oldest first
 * by seq, checked per note and op, counted live, and removed one at a time or all at once for a
 * note.
 */
package com.seltatro.notas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {

    /**
     * With IGNORE, an insert that collides with an existing row is skipped silently instead of
     * throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(entry: OutboxEntity)

    @Query("SELECT * FROM outbox ORDER BY seq ASC")
    suspend fun queue(): List<OutboxEntity>

    /** Live queue depth. */
    @Query("SELECT COUNT(*) FROM outbox")
    fun observeCount(): Flow<Int>

    @Query("SELECT EXISTS(SELECT 1 FROM outbox WHERE noteId = :noteId AND op = :op)")
    suspend fun has(noteId: String, op: String): Boolean

    @Query("DELETE FROM outbox WHERE seq = :seq")
    suspend fun drop(seq: Long)

    @Query("DELETE FROM outbox WHERE noteId = :noteId")
    suspend fun dropFor(noteId: String)
}

/*
 * Room access to the notes table: full and single-row reads, a replacing upsert, a hard delete,
 * and flows of the visible notes and of the count of unsynced notes.
 */
package com.seltatro.notas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {

    /** Every row, including pending deletes. */
    @Query("SELECT * FROM notes")
    suspend fun all(): List<NoteEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun byId(id: String): NoteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(note: NoteEntity)

    /**
     * Removes the row outright, unlike pendingDelete, which only hides it from observeAll.
     */
    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun delete(id: String)

    /** Visible notes, newest first. */
    @Query("SELECT * FROM notes WHERE pendingDelete = 0 ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<NoteEntity>>

    /** Number of notes not yet confirmed by the server. */
    @Query("SELECT COUNT(*) FROM notes WHERE dirty = 1")
    fun observePending(): Flow<Int>
}

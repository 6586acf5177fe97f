/*
 * Room database of notes, outbox, categories and meta that hands out one DAO per table and a
 * single process-wide instance.
 */
package com.seltatro.notas.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [NoteEntity::class, OutboxEntity::class, CategoryEntity::class, MetaEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class NotasDatabase : RoomDatabase() {
    abstract fun notes(): NoteDao
    abstract fun outbox(): OutboxDao
    abstract fun categories(): CategoryDao
    abstract fun meta(): MetaDao

    companion object {
        @Volatile private var instance: NotasDatabase? = null

        /** One instance per process; Room finds NotasDatabase_Impl by name. */
        fun get(context: Context): NotasDatabase =
            instance ?: synchronized(this) {
                // The instance is checked again inside the lock, so racing callers build only one
                // database. The application context is used so that no activity is held.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, NotasDatabase::class.java, "notas.db",
                ).build().also { instance = it }
            }
    }
}

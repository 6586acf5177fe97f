/*
 * Implements NoteDao with prepared statements on the Room connection. Every SELECT * goes through
 * readNotes, which maps columns by name and turns the INTEGER flags back into booleans. upsert
 * binds an entity through an INSERT OR REPLACE adapter inside a transaction. Both flows are built
 * with createFlow on the notes table, so any write to notes, including upsert and delete, makes
 * them re-query.
 */
package com.seltatro.notas.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class NoteDao_Impl(
  __db: RoomDatabase,
) : NoteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNoteEntity: EntityInsertAdapter<NoteEntity>
  init {
    this.__db = __db
    // Replacing on the primary key makes this both insert and update: upserting an existing id
    // overwrites all twelve columns.
    this.__insertAdapterOfNoteEntity = object : EntityInsertAdapter<NoteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `notes` (`id`,`title`,`format`,`categories`,`tags`,`content`,`serverHash`,`createdAt`,`updatedAt`,`dirty`,`pendingDelete`,`conflictNote`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NoteEntity) {
        // Bind indexes 1 to 12 must follow the column order in the statement above.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.format)
        statement.bindText(4, entity.categories)
        statement.bindText(5, entity.tags)
        statement.bindText(6, entity.content)
        statement.bindText(7, entity.serverHash)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        // Booleans are stored as INTEGER 0/1.
        statement.bindLong(10, if (entity.dirty) 1L else 0L)
        statement.bindLong(11, if (entity.pendingDelete) 1L else 0L)
        statement.bindText(12, entity.conflictNote)
      }
    }
  }

  public override suspend fun upsert(note: NoteEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfNoteEntity.insert(_connection, note)
  }

  public override suspend fun all(): List<NoteEntity> {
    val _sql: String = "SELECT * FROM notes"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        readNotes(_stmt)
      }
    }
  }

  public override suspend fun byId(id: String): NoteEntity? {
    val _sql: String = "SELECT * FROM notes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, id)
        // id is the primary key, so at most one row comes back; no row gives null.
        readNotes(_stmt).firstOrNull()
      }
    }
  }

  /**
   * Runs in a writable transaction and removes the row whatever its flags are; an unknown id
   * deletes nothing.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM notes WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  public override fun observeAll(): Flow<List<NoteEntity>> {
    val _sql: String = "SELECT * FROM notes WHERE pendingDelete = 0 ORDER BY updatedAt DESC"
    // Re-runs whenever the notes table is invalidated.
    return createFlow(__db, false, arrayOf("notes")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        readNotes(_stmt)
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the 0 fallback only applies to a statement that returns
   * none.
   */
  public override fun observePending(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM notes WHERE dirty = 1"
    // Re-runs on every write to notes, so the count follows edits and sync results.
    return createFlow(__db, false, arrayOf("notes")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  /** The rows of a `SELECT * FROM notes` statement. */
  private fun readNotes(_stmt: SQLiteStatement): List<NoteEntity> {
    // Indexes are looked up once per statement, before stepping, and a missing column throws.
    val _cId = getColumnIndexOrThrow(_stmt, "id")
    val _cTitle = getColumnIndexOrThrow(_stmt, "title")
    val _cFormat = getColumnIndexOrThrow(_stmt, "format")
    val _cCategories = getColumnIndexOrThrow(_stmt, "categories")
    val _cTags = getColumnIndexOrThrow(_stmt, "tags")
    val _cContent = getColumnIndexOrThrow(_stmt, "content")
    val _cServerHash = getColumnIndexOrThrow(_stmt, "serverHash")
    val _cCreatedAt = getColumnIndexOrThrow(_stmt, "createdAt")
    val _cUpdatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _cDirty = getColumnIndexOrThrow(_stmt, "dirty")
    val _cPendingDelete = getColumnIndexOrThrow(_stmt, "pendingDelete")
    val _cConflictNote = getColumnIndexOrThrow(_stmt, "conflictNote")
    val _result: MutableList<NoteEntity> = mutableListOf()
    while (_stmt.step()) {
      // Any non-zero flag reads as true, so a stored 1 gives true and 0 gives false.
      _result.add(NoteEntity(
          _stmt.getText(_cId), _stmt.getText(_cTitle), _stmt.getText(_cFormat),
          _stmt.getText(_cCategories), _stmt.getText(_cTags), _stmt.getText(_cContent),
          _stmt.getText(_cServerHash), _stmt.getLong(_cCreatedAt), _stmt.getLong(_cUpdatedAt),
          _stmt.getLong(_cDirty) != 0L, _stmt.getLong(_cPendingDelete) != 0L,
          _stmt.getText(_cConflictNote),
      ))
    }
    // An empty result set gives an empty list.
    return _result
  }

  public companion object {
    /**
     * No converters are needed: every field is text, a long, or a boolean stored as a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements OutboxDao against a RoomDatabase using hand-bound SQLite statements. The writes
 * (enqueue, drop, dropFor) run on a writable connection inside a transaction. The reads (queue,
 * has) run read-only without one, and each prepares a statement and closes it in a finally or use
 * block. observeCount instead builds a Flow tied to the outbox table, so it runs the query again
 * whenever that table changes.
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
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboxEntity = object : EntityInsertAdapter<OutboxEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `outbox` (`seq`,`noteId`,`op`,`queuedAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
        statement.bindLong(1, entity.seq)
        statement.bindText(2, entity.noteId)
        statement.bindText(3, entity.op)
        statement.bindLong(4, entity.queuedAt)
      }
    }
  }

  /**
   * The second and third arguments select a writable connection and a transaction.
   */
  public override suspend fun enqueue(entry: OutboxEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfOutboxEntity.insert(_connection, entry)
  }

  public override suspend fun queue(): List<OutboxEntity> {
    val _sql: String = "SELECT * FROM outbox ORDER BY seq ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before stepping, and a missing column
        // throws instead of being read from the wrong position.
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          _item = OutboxEntity(_tmpSeq,_tmpNoteId,_tmpOp,_tmpQueuedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    // The table list makes Room rerun the count and emit again after each write to outbox.
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun has(noteId: String, op: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM outbox WHERE noteId = ? AND op = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        _argIndex = 2
        _stmt.bindText(_argIndex, op)
        val _result: Boolean
        // EXISTS returns a single 0 or 1, which maps to false or true here; if no row comes back
        // the result is also false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun drop(seq: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE seq = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, seq)
      // Deleting a seq that is not present changes nothing and raises no error.
      _stmt.step()
    }
  }

  public override suspend fun dropFor(noteId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE noteId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, noteId)
      // Removes every queued row for the note at once, whatever op each row holds.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because all four OutboxEntity columns are plain Long or String
     * values.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

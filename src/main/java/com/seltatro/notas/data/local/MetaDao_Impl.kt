/*
 * Implements MetaDao with prepared statements. set writes inside a transaction through an INSERT
 * OR REPLACE adapter, and get reads the value column in read-only mode.
 */
package com.seltatro.notas.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class MetaDao_Impl(
  __db: RoomDatabase,
) : MetaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMetaEntity: EntityInsertAdapter<MetaEntity>
  init {
    this.__db = __db
    // Because key is the primary key, setting an existing key overwrites its value instead of
    // adding a second row.
    this.__insertAdapterOfMetaEntity = object : EntityInsertAdapter<MetaEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `meta` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MetaEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
  }

  public override suspend fun set(entry: MetaEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMetaEntity.insert(_connection, entry)
  }

  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT value FROM meta WHERE `key` = ?"
    // Read-only and outside a transaction; only the first matching row is stepped, which is the
    // only one since key is unique.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, key)
        // No row for the key yields null.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements CategoryDao against a RoomDatabase by preparing SQL statements directly on a
 * connection. Writes go through performSuspending in a writable transaction, and reads run
 * read-only without one. observeAll wraps its query in a flow that re-runs whenever the categories
 * table is invalidated.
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
public class CategoryDao_Impl(
  __db: RoomDatabase,
) : CategoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>
  init {
    this.__db = __db
    // Binds the three fields in the column order of the INSERT OR REPLACE statement, so a category
    // whose id already exists is replaced whole.
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `categories` (`id`,`name`,`parent`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.parent)
      }
    }
  }

  /** The whole list goes in one transaction. */
  public override suspend fun insertAll(list: List<CategoryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, list)
  }

  public override suspend fun ids(): List<String> {
    val _sql: String = "SELECT id FROM categories"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is the only selected column, id.
          _result.add(_stmt.getText(0))
        }
        _result
      }
    }
  }

  /**
   * Runs as a writable transaction; a single step executes the DELETE, and an empty table simply
   * stays empty.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM categories"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override fun observeAll(): Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM categories ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _cId = getColumnIndexOrThrow(_stmt, "id")
        val _cName = getColumnIndexOrThrow(_stmt, "name")
        val _cParent = getColumnIndexOrThrow(_stmt, "parent")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CategoryEntity(_stmt.getText(_cId), _stmt.getText(_cName),
              _stmt.getText(_cParent)))
        }
        // An empty table gives an empty list, never null.
        _result
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is plain text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

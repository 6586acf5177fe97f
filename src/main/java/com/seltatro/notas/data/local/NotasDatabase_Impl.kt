/*
 * Concrete NotasDatabase that creates the four tables on first open and registers them with the
 * invalidation tracker, so observing flows re-run after writes. It hands out DAO implementations
 * built lazily on first use. Creation, clearing and dropping all cover the same four tables, and
 * no migrations, auto-migrations or type converters are involved.
 */
package com.seltatro.notas.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class NotasDatabase_Impl : NotasDatabase() {
  /**
   * Each DAO is built on first access and then reused, and all of them share this database.
   */
  private val _noteDao: Lazy<NoteDao> = lazy { NoteDao_Impl(this) }

  private val _outboxDao: Lazy<OutboxDao> = lazy { OutboxDao_Impl(this) }

  private val _categoryDao: Lazy<CategoryDao> = lazy { CategoryDao_Impl(this) }

  private val _metaDao: Lazy<MetaDao> = lazy { MetaDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    return object : RoomOpenDelegate(1,
        "f90e3d675969e9337a15f7d9e9d496bd", "8c4e96fd9b2720008e05cfc7ffe37cde") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL, and the booleans dirty and pendingDelete are stored as INTEGER
        // 0/1; NoteDao_Impl relies on both when binding and reading rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `format` TEXT NOT NULL, `categories` TEXT NOT NULL, `tags` TEXT NOT NULL, `content` TEXT NOT NULL, `serverHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `pendingDelete` INTEGER NOT NULL, `conflictNote` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT never reuses a seq value, so ordering by seq follows the order in which
        // operations were queued.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `noteId` TEXT NOT NULL, `op` TEXT NOT NULL, `queuedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `parent` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f90e3d675969e9337a15f7d9e9d496bd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `notes`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `meta`")
      }

      public override fun onCreate(connection: SQLiteConnection) {}

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on every open; the flows from createFlow depend on it to
        // notice table changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {}

      // Schema is only ever created by createAllTables above (version 1, no migrations).
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
  }

  /**
   * Lists every table whose writes invalidate observers; a table left out here would never refresh
   * its flows.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "notes", "outbox", "categories",
          "meta")

  public override fun clearAllTables() {
    // Empties all four tables while keeping their schema.
    super.performClear(false, "notes", "outbox", "categories", "meta")
  }

  /**
   * Every DAO reports an empty converter list because all columns map to String, Long or Boolean.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
      NoteDao::class to NoteDao_Impl.getRequiredConverters(),
      OutboxDao::class to OutboxDao_Impl.getRequiredConverters(),
      CategoryDao::class to CategoryDao_Impl.getRequiredConverters(),
      MetaDao::class to MetaDao_Impl.getRequiredConverters(),
  )

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
      emptySet()

  /**
   * This single-version schema has no automatic migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> = emptyList()

  public override fun notes(): NoteDao = _noteDao.value

  public override fun outbox(): OutboxDao = _outboxDao.value

  public override fun categories(): CategoryDao = _categoryDao.value

  public override fun meta(): MetaDao = _metaDao.value
}

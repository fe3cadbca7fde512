/*
 * Implements PlayerDatabase on Room's runtime by building the SQLite open helper, whose delegate
 * creates, drops and validates the manifest, cached_file and proof tables. It also registers those
 * tables for change tracking and hands out a single lazily built DAO. On open, RoomOpenHelper
 * drives the delegate: tables are created for a new file and validated for an existing one. When
 * the version changes, the destructive fallback drops and recreates them. The CREATE statements,
 * the validation expectations and the entity classes must agree column for column, or opening
 * fails.
 */
package com.belvitra.shashatna.player.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlayerDatabase_Impl : PlayerDatabase() {
  /**
   * Built on the first dao() call and then reused, so every caller of this database instance
   * shares one PlayerDao_Impl.
   */
  private val _playerDao: Lazy<PlayerDao> = lazy {
    PlayerDao_Impl(this)
  }

  /**
   * Wraps the delegate in a RoomOpenHelper for schema version 1, then asks the configured factory
   * for the real SQLite helper under the configured file name.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(1) {
      public override fun createAllTables(connection: SupportSQLiteDatabase) {
        // Mirrors ManifestRow: etag is the only nullable column, matching its String? type, and
        // slot alone is the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `manifest` (`slot` INTEGER NOT NULL, `version` INTEGER NOT NULL, `etag` TEXT, `json` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_file` (`sha256` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL, `verified` INTEGER NOT NULL, PRIMARY KEY(`sha256`))")
        // AUTOINCREMENT keeps proof ids rising even after rows are deleted, so an id is never
        // handed out twice.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proof` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `itemId` TEXT NOT NULL, `mediaId` TEXT, `startedAt` TEXT NOT NULL, `durationMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the schema identity hash in a fixed row. Later opens compare it with the first
        // hash given to RoomOpenHelper, so both literals must change together with the schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7ed09d4a77577d8d385bac8a2acbb37c')")
      }

      // Runs when the destructive fallback rebuilds the database. After all three tables are
      // dropped, registered callbacks are told that the data is gone.
      public override fun dropAllTables(connection: SupportSQLiteDatabase) {
        connection.execSQL("DROP TABLE IF EXISTS `manifest`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_file`")
        connection.execSQL("DROP TABLE IF EXISTS `proof`")
        val _callbacks: List<Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: Callback in _callbacks) {
            _callback.onDestructiveMigration(connection)
          }
        }
      }

      public override fun onCreate(connection: SupportSQLiteDatabase) {
        val _callbacks: List<Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: Callback in _callbacks) {
            _callback.onCreate(connection)
          }
        }
      }

      // The connection is assigned before the invalidation tracker is initialised with it, so the
      // database is usable by the time the tracker and the callbacks run.
      public override fun onOpen(connection: SupportSQLiteDatabase) {
        mDatabase = connection
        internalInitInvalidationTracker(connection)
        val _callbacks: List<Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: Callback in _callbacks) {
            _callback.onOpen(connection)
          }
        }
      }

      // Removes any FTS sync triggers before a migration. Nothing is restored afterwards because
      // this schema has no FTS tables.
      public override fun onPreMigrate(connection: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SupportSQLiteDatabase) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds in the
      // file. It stops at the first mismatch and returns a message showing both versions.
      public override fun onValidateSchema(connection: SupportSQLiteDatabase):
          RoomOpenHelper.ValidationResult {
        // The Column arguments are name, SQL type, not-null flag, primary-key position and
        // default. For example, slot has position 1 and every other manifest column has 0, so a
        // table keyed on another column fails the comparison.
        val _columnsManifest: MutableMap<String, TableInfo.Column> = HashMap(5)
        _columnsManifest.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManifest.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManifest.put("etag", TableInfo.Column("etag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManifest.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManifest.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysManifest: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesManifest: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoManifest: TableInfo = TableInfo("manifest", _columnsManifest, _foreignKeysManifest,
            _indicesManifest)
        val _existingManifest: TableInfo = read(connection, "manifest")
        if (!_infoManifest.equals(_existingManifest)) {
          return RoomOpenHelper.ValidationResult(false, """
              |manifest(com.belvitra.shashatna.player.data.db.ManifestRow).
              | Expected:
              |""".trimMargin() + _infoManifest + """
              |
              | Found:
              |""".trimMargin() + _existingManifest)
        }
        // Same check for cached_file: sha256 is the key, and verified is expected as INTEGER, the
        // SQLite form of the Boolean field.
        val _columnsCachedFile: MutableMap<String, TableInfo.Column> = HashMap(4)
        _columnsCachedFile.put("sha256", TableInfo.Column("sha256", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedFile.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedFile.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedFile.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedFile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedFile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedFile: TableInfo = TableInfo("cached_file", _columnsCachedFile,
            _foreignKeysCachedFile, _indicesCachedFile)
        val _existingCachedFile: TableInfo = read(connection, "cached_file")
        if (!_infoCachedFile.equals(_existingCachedFile)) {
          return RoomOpenHelper.ValidationResult(false, """
              |cached_file(com.belvitra.shashatna.player.data.db.CachedFileRow).
              | Expected:
              |""".trimMargin() + _infoCachedFile + """
              |
              | Found:
              |""".trimMargin() + _existingCachedFile)
        }
        // For proof, id is key position 1, mediaId is the only nullable column, and startedAt is
        // kept as TEXT.
        val _columnsProof: MutableMap<String, TableInfo.Column> = HashMap(5)
        _columnsProof.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProof.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProof.put("mediaId", TableInfo.Column("mediaId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProof.put("startedAt", TableInfo.Column("startedAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProof.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProof: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProof: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProof: TableInfo = TableInfo("proof", _columnsProof, _foreignKeysProof,
            _indicesProof)
        val _existingProof: TableInfo = read(connection, "proof")
        if (!_infoProof.equals(_existingProof)) {
          return RoomOpenHelper.ValidationResult(false, """
              |proof(com.belvitra.shashatna.player.data.db.ProofRow).
              | Expected:
              |""".trimMargin() + _infoProof + """
              |
              | Found:
              |""".trimMargin() + _existingProof)
        }
        // Reached only when all three tables match, which lets the open go ahead.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "7ed09d4a77577d8d385bac8a2acbb37c", "18e9add2bc17c08c9eb0cde3465e4678")
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Lists the three tables whose writes observers can watch. Both maps stay empty because there
   * are no FTS shadow tables or views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "manifest", "cached_file",
        "proof")
  }

  /**
   * Must run off the main thread. All rows are deleted in one transaction, so a failure partway
   * leaves every table unchanged.
   */
  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `manifest`")
      _db.execSQL("DELETE FROM `cached_file`")
      _db.execSQL("DELETE FROM `proof`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // The WAL checkpoint and VACUUM run in finally, after the transaction ends, because SQLite
      // rejects VACUUM inside a transaction. The inTransaction check skips VACUUM while an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO class to the type converters it needs, as reported by PlayerDao_Impl.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap()
    _typeConvertersMap.put(PlayerDao::class.java, PlayerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is empty.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns no migrations, which leaves version changes to the destructive fallback set in
       * PlayerDatabase.open.
       */
      fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * Hands out the shared, lazily created DAO.
   */
  public override fun dao(): PlayerDao = _playerDao.value
}

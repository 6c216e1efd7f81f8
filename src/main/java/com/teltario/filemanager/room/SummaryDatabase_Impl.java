/*
 * Implements SummaryDatabase for Room: it creates, validates and clears the single
 * file_mapping_table and hands out a lazily created SummaryDao. createOpenHelper wires a
 * RoomOpenHelper delegate into the SQLite open helper factory from the configuration. That
 * delegate creates the schema on first open and checks the stored schema against the expected
 * columns when the database opens. On each open it publishes the database to this instance and
 * starts the invalidation tracker, which observes only file_mapping_table. Registered callbacks
 * are told about creation, opening and destructive migration.
 */
package com.teltario.filemanager.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.SummaryDao;
import dao.SummaryDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SummaryDatabase_Impl extends SummaryDatabase {
  // Volatile so that the double-checked read in getSummaryDao sees a fully constructed DAO without
  // taking the lock.
  private volatile SummaryDao _summaryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate carries schema version 1. The first hash after it must equal the one written to
    // room_master_table in createAllTables, and the second is the legacy hash Room also accepts.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // session_id has no NOT NULL, so it may hold null; the validation below expects the same,
        // with notNull false for that column only.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `file_mapping_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `original_file_path` TEXT NOT NULL, `summarized_file_path` TEXT NOT NULL, `session_id` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash passed to RoomOpenHelper below; both change together
        // with the schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e3eea4ce7e0d1fa52a269e775e1399da')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `file_mapping_table`");
        // Registered callbacks are told about the destructive migration only after the table has
        // been dropped.
        if (SummaryDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SummaryDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SummaryDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (SummaryDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SummaryDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SummaryDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker is set up before user callbacks run,
        // so a callback can already query and trigger observers.
        SummaryDatabase_Impl.this.mDatabase = _db;
        SummaryDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (SummaryDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SummaryDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SummaryDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS content sync triggers before migrations run, so migration steps do not
        // collide with them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each column is given as name, type, notNull, primary key position, default value and
        // origin. id is the only key column, at position 1, and the others use 0.
        final HashMap<String, TableInfo.Column> _columnsFileMappingTable = new HashMap<String, TableInfo.Column>(4);
        _columnsFileMappingTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFileMappingTable.put("original_file_path", new TableInfo.Column("original_file_path", "TEXT", true, 0, null, 1));
        _columnsFileMappingTable.put("summarized_file_path", new TableInfo.Column("summarized_file_path", "TEXT", true, 0, null, 1));
        _columnsFileMappingTable.put("session_id", new TableInfo.Column("session_id", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysFileMappingTable = new HashSet(0);
        final HashSet _indicesFileMappingTable = new HashSet(0);
        final TableInfo _infoFileMappingTable = new TableInfo("file_mapping_table", _columnsFileMappingTable, _foreignKeysFileMappingTable, _indicesFileMappingTable);
        final TableInfo _existingFileMappingTable = TableInfo.read(_db, "file_mapping_table");
        // Any difference from the table read from disk, in columns, foreign keys or indices,
        // returns a failed result that includes both descriptions, and opening the database then
        // fails.
        if (! _infoFileMappingTable.equals(_existingFileMappingTable)) {
          return new RoomOpenHelper.ValidationResult(false, "file_mapping_table(com.teltario.filemanager.room.SummaryEntity).\n"
                  + " Expected:\n" + _infoFileMappingTable + "\n"
                  + " Found:\n" + _existingFileMappingTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e3eea4ce7e0d1fa52a269e775e1399da", "94392256d1f47fcb1968908adcb67f9e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed in the configuration.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `file_mapping_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint is run. VACUUM follows only when no
      // outer transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow or view tables exist, so observers are notified only for writes to
    // file_mapping_table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "file_mapping_table");
  }

  @Override
  public List getAutoMigrations(final Map autoMigrationSpecsMap) {
    // The schema declares no auto-migrations, so the list is empty and no specs are required.
    return new ArrayList();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    return new HashSet();
  }

  @Override
  protected Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the type converters the DAO needs, so Room can check that each one was supplied to the
    // builder.
    _typeConvertersMap.put(SummaryDao.class, SummaryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public SummaryDao getSummaryDao() {
    // Fast path without locking. The synchronized block rechecks, so concurrent first calls still
    // create only one SummaryDao_Impl.
    if (_summaryDao != null) {
      return _summaryDao;
    } else {
      synchronized(this) {
        if(_summaryDao == null) {
          _summaryDao = new SummaryDao_Impl(this);
        }
        return _summaryDao;
      }
    }
  }
}

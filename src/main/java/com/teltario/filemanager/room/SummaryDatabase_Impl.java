package com.teltario.filemanager.room;

import a1.h_2;

import androidx.room.InvalidationTracker;

import dao.SummaryDao;
import dao.SummaryDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import w0.g_2;
import w0.r_2;
import w0.t_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SummaryDatabase_Impl extends SummaryDatabase {
  // volatile so the double-checked creation in getSummaryDao hands other threads a fully built
  // DAO.
  private volatile SummaryDao _summaryDao;

  @Override
  protected h_2 h(g_2 config) {
    final t_2 _openCallback = new t_2(config, new t_2.b_2(1) {
      @Override
      public void a(a1.g_2 _db) {
        // These columns must match the expected schema built in g, or validation there fails.
        _db.q("CREATE TABLE IF NOT EXISTS `file_mapping_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `original_file_path` TEXT NOT NULL, `summarized_file_path` TEXT NOT NULL, `session_id` INTEGER)");
        _db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash passed to t_2 below; both change together
        // with the schema.
        _db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e3eea4ce7e0d1fa52a269e775e1399da')");
      }

      @Override
      public void b(a1.g_2 _db) {
        // The table and all its rows are dropped before each callback in h is told.
        _db.q("DROP TABLE IF EXISTS `file_mapping_table`");
        if (SummaryDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = SummaryDatabase_Impl.this.h.size(); _i < _size; _i++) {
            SummaryDatabase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(a1.g_2 _db) {
        if (SummaryDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = SummaryDatabase_Impl.this.h.size(); _i < _size; _i++) {
            SummaryDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(a1.g_2 _db) {
        // The handle is stored in a before w and the callbacks run, so they can already use it.
        SummaryDatabase_Impl.this.a = _db;
        SummaryDatabase_Impl.this.w(_db);
        if (SummaryDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = SummaryDatabase_Impl.this.h.size(); _i < _size; _i++) {
            SummaryDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(a1.g_2 _db) {
      }

      @Override
      public void f(a1.g_2 _db) {
        y0.b_2.a(_db);
      }

      @Override
      public t_2.c_2 g(a1.g_2 _db) {
        // Capacity 4 fits the four columns. Only id is a primary key column (position 1), and only
        // session_id may be null.
        final HashMap<String, y0.f_2.a_2> _columnsFileMappingTable = new HashMap<String, y0.f_2.a_2>(4);
        _columnsFileMappingTable.put("id", new y0.f_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsFileMappingTable.put("original_file_path", new y0.f_2.a_2("original_file_path", "TEXT", true, 0, null, 1));
        _columnsFileMappingTable.put("summarized_file_path", new y0.f_2.a_2("summarized_file_path", "TEXT", true, 0, null, 1));
        _columnsFileMappingTable.put("session_id", new y0.f_2.a_2("session_id", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysFileMappingTable = new HashSet(0);
        final HashSet _indicesFileMappingTable = new HashSet(0);
        final y0.f_2 _infoFileMappingTable = new y0.f_2("file_mapping_table", _columnsFileMappingTable, _foreignKeysFileMappingTable, _indicesFileMappingTable);
        final y0.f_2 _existingFileMappingTable = y0.f_2.a(_db, "file_mapping_table");
        // Any difference from the table on disk gives a failed result that names SummaryEntity and
        // shows both layouts.
        if (! _infoFileMappingTable.equals(_existingFileMappingTable)) {
          return new t_2.c_2(false, "file_mapping_table(com.teltario.filemanager.room.SummaryEntity).\n"
                  + " Expected:\n" + _infoFileMappingTable + "\n"
                  + " Found:\n" + _existingFileMappingTable);
        }
        return new t_2.c_2(true, null);
      }
    }, "e3eea4ce7e0d1fa52a269e775e1399da", "94392256d1f47fcb1968908adcb67f9e");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only file_mapping_table is tracked; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "file_mapping_table");
  }

  @Override
  public List j(final Map autoMigrationSpecsMap) {
    return new ArrayList();
  }

  @Override
  public Set p() {
    return new HashSet();
  }

  @Override
  protected Map q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SummaryDao.class, SummaryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public SummaryDao getSummaryDao() {
    // The unlocked read skips locking once the DAO exists; the second check under the lock stops
    // two threads each creating one.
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

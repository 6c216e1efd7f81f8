/*
 * Implements SummaryDao's insert, delete and find on file_mapping_table through a RoomDatabase.
 * Insert and delete each run in a transaction of their own. The insert adapter and the delete
 * statement are built once in the constructor and reused, while find acquires and releases a query
 * on each call.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.teltario.filemanager.room.SummaryEntity;

import java.util.Collections;
import java.util.List;

/** The queries of SummaryDao on the summary database, in the form Room's compiler gives them. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SummaryDao_Impl implements SummaryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SummaryEntity> __insertionAdapterOfSummaryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SummaryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSummaryEntity = new EntityInsertionAdapter<SummaryEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity left at id 0 is inserted with a
        // NULL id rather than 0; INSERT OR ABORT fails the statement on a constraint conflict.
        return "INSERT OR ABORT INTO `file_mapping_table` (`id`,`original_file_path`,`summarized_file_path`,`session_id`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, SummaryEntity entity) {
        stmt.bindLong(1, entity.id);
        stmt.bindString(2, entity.originalFilePath);
        stmt.bindString(3, entity.summarizedFilePath);
        // A null sessionId is stored as SQL NULL, since unboxing a null Long for bindLong would
        // throw.
        if (entity.sessionId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, entity.sessionId);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM file_mapping_table WHERE original_file_path = ?";
      }
    };
  }

  @Override
  public long insert(final SummaryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the new row's id; setTransactionSuccessful must run before
      // endTransaction in finally, or the insert is rolled back.
      long _result = __insertionAdapterOfSummaryEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final String originalFilePath) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the outer finally,
    // so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindString(1, originalFilePath);
    try {
      __db.beginTransaction();
      try {
        // The result is the number of rows removed, 0 when no row has that path.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public SummaryEntity find(final String originalFilePath) {
    final String _sql = "SELECT * FROM file_mapping_table WHERE original_file_path = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, originalFilePath);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOriginalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "original_file_path");
      final int _cursorIndexOfSummarizedFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "summarized_file_path");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final SummaryEntity _result;
      // Only the first row is read, and with no matching row find returns null.
      if (_cursor.moveToFirst()) {
        _result = new SummaryEntity(_cursor.getString(_cursorIndexOfOriginalFilePath),
            _cursor.getString(_cursorIndexOfSummarizedFilePath),
            _cursor.isNull(_cursorIndexOfSessionId) ? null : _cursor.getLong(_cursorIndexOfSessionId));
        // The id is set after construction because the constructor takes only the file path,
        // summary path and session id.
        _result.id = _cursor.getLong(_cursorIndexOfId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

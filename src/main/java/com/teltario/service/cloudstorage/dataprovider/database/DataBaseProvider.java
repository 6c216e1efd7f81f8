/*
 * Serves file, folder and temporary file and folder records from a SQLite database through the
 * content provider API, with each URI path matched to an int code that picks a table or view.
 * onCreate builds the database helper, two one-shot latches and a background handler thread, then
 * queues a ready message and a write message on that thread. Reads (query, getType) wait on the
 * ready latch and writes (insert, update, delete, bulkInsert) wait on the write latch. onMessage
 * opens a latch and sets its field to null, after which waits return at once. Writes accept only
 * whole-table URIs, while query also serves single rows, files of one folder and media views.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataBaseProvider extends ContentProvider {

	/**
	 * Set in initialize through createDbHelper; each CRUD method asks it for a database on every
	 * call.
	 */
	private DataBaseHelper dbHelper;
	/**
	 * Volatile because onMessage clears it on the worker thread while other threads read it; null
	 * means reads no longer wait.
	 */
	private volatile CountDownLatch readyLatch;
	/**
	 * Works like readyLatch, but the write methods wait on it.
	 */
	private volatile CountDownLatch writeLatch;

	/**
	 * A path that was never registered matches as UriMatcher.NO_MATCH, which no switch below
	 * lists, so it reaches each default branch.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	private static final int MESSAGE_DONE_READY = 0;
	private static final int MESSAGE_DONE_WRITE = 1;

	/**
	 * Codes returned by URI_MATCHER; each CRUD switch picks its table or view from these values.
	 */
	private static final int URI_TYPE_FILE = 1001;
	private static final int URI_TYPE_FILE_ITEM = 1002;

	private static final int URI_TYPE_FOLDER = 1003;
	private static final int URI_TYPE_FOLDER_ITEM = 1004;
	private static final int URI_TYPE_FOLDER_FILE = 1005;
	private static final int URI_TYPE_INTERNAL_FILE = 1006;

	private static final int URI_TYPE_TMP_FILE = 1007;
	private static final int URI_TYPE_TMP_FOLDER = 1008;

	private static final int URI_TYPE_FILE_IMAGE = 1009;
	private static final int URI_TYPE_FILE_VIDEO = 1010;
	private static final int URI_TYPE_FILE_MUSIC = 1011;
	
	
	/**
	 * Created in initialize; sendMessage needs workerHandler, so it cannot run before initialize.
	 */
	private Handler workerHandler;
	private HandlerThread workerThread;

	static {
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"file", URI_TYPE_FILE);
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"file_image", URI_TYPE_FILE_IMAGE);
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"file_video", URI_TYPE_FILE_VIDEO);
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"file_music", URI_TYPE_FILE_MUSIC);
		// '#' matches only a numeric segment, so file/12 gives code 1002 and 12 is read back with
		// getLastPathSegment, while file/abc does not match.
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"file/#", URI_TYPE_FILE_ITEM);

		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"folder", URI_TYPE_FOLDER);
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"folder/#", URI_TYPE_FOLDER_ITEM);

		// The number in this path is a folder id, which query binds to folder_id.
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"filesunderfolder/#", URI_TYPE_FOLDER_FILE);
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"fileinternal", URI_TYPE_INTERNAL_FILE);

		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"tmpfile",
				URI_TYPE_TMP_FILE);
		URI_MATCHER.addURI("com.teltario.service.cloudstorage.dataprovider.testcase",
				"tmpfolder",
				URI_TYPE_TMP_FOLDER);
	}

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		// Waits before matching, and only whole-table URIs are accepted; database errors are
		// rethrown as SQLException.
		awaitLatch(writeLatch);
		String tableName = "";
		int operateType = URI_MATCHER.match(uri);
		switch (operateType) {
		case URI_TYPE_FILE:
			tableName = "file";
			break;
		case URI_TYPE_FOLDER:
			tableName = "folder";
			break;
		case URI_TYPE_TMP_FILE:
			tableName = "tmp_file";
			break;
		case URI_TYPE_TMP_FOLDER:
			tableName = "tmp_folder";
			break;
		default:
			throw new UnsupportedOperationException(
					"Not yet implemented");
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		try {
			// A null where clause deletes every row of the table; the return value is the number
			// of rows removed.
			count = db.delete(tableName, arg1, arg2);
		} catch (Exception ex) {
			throw new SQLException("Failed to delete from " + uri, ex);
		}
		return count;
	}

	// Blocks until the latch is released, retrying when interrupted.
	private void awaitLatch(CountDownLatch countDownLatch) {
		// Null means onMessage already released and cleared the latch, so there is nothing to wait
		// for.
		if (null == countDownLatch) {
			return;
		}

		boolean interrupted = false;
		while (true) {
			try {
				countDownLatch.await();
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return;
			} catch (InterruptedException e) {
				// The interrupt is remembered and restored once the latch opens, so the caller
				// still sees it.
				interrupted = true;
			}
		}
	}

	/**
	 * Overridable hook that initialize uses to get the helper; the default comes from
	 * DataBaseHelper.getInstance.
	 */
	protected DataBaseHelper createDbHelper(Context context) {
		return DataBaseHelper.getInstance(context);
	}

	@Override
	public String getType(Uri uri) {
		// Item URIs get cursor.item types and collection URIs get cursor.dir types; file_image,
		// file_video and file_music are not listed and throw IllegalArgumentException.
		awaitLatch(readyLatch);
		int operateType = URI_MATCHER.match(uri);
		String result = null;
		switch (operateType) {
		case URI_TYPE_FILE:
		case URI_TYPE_FOLDER_FILE:
		case URI_TYPE_INTERNAL_FILE:
		case URI_TYPE_TMP_FILE:
			result = "vnd.android.cursor.dir/vnd.dataprovider.file";
			break;
		case URI_TYPE_FOLDER:
		case URI_TYPE_TMP_FOLDER:
			result = "vnd.android.cursor.dir/vnd.dataprovider.folder";
			break;
		case URI_TYPE_FILE_ITEM:
			result = "vnd.android.cursor.item/vnd.dataprovider.file";
			break;
		case URI_TYPE_FOLDER_ITEM:
			result = "vnd.android.cursor.item/vnd.dataprovider.folder";
			break;
		default:
			throw new IllegalArgumentException("UnSupported Uri " + uri);
		}

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		Uri insertResult = null;
		String tableName = "";
		int operateType = URI_MATCHER.match(uri);
		long rowId = 0;

		switch (operateType) {
		case URI_TYPE_FILE:
			tableName = "file";
			// Each accepted case waits on writeLatch before the table is used; an unknown URI
			// throws without waiting.
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_FOLDER:
			awaitLatch(writeLatch);
			tableName = "folder";
			break;
		case URI_TYPE_TMP_FILE:
			awaitLatch(writeLatch);
			tableName = "tmp_file";
			break;
		case URI_TYPE_TMP_FOLDER:
			awaitLatch(writeLatch);
			tableName = "tmp_folder";
			break;
		default:
			throw new UnsupportedOperationException("Not yet implemented");
		}

		// Copied so the caller's values object is left untouched; a null argument becomes an empty
		// set of values.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			// SQLiteDatabase.insert returns -1 on failure and any exception is turned into 0, so
			// the rowId > 0 test treats both as failure.
			rowId = db.insert(tableName, null, values);
		} catch (Exception ex) {
			rowId = 0;
		}

		if (rowId > 0) {
			// For example, rowId 42 on the file URI gives that URI with /42 appended, which
			// matches file/# (code 1002).
			insertResult = ContentUris.withAppendedId(uri, rowId);
			return insertResult;
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// A RuntimeException from initialize is logged and reported as false instead of being
		// thrown.
		boolean start = false;
		try {
			start = initialize();
		} catch (RuntimeException e) {
			Log.e("DataBaseProvider", "Cannot start provider", e);
		}
		return start;
	}

	@SuppressLint("HandlerLeak")
	private boolean initialize() {
		// Logs every StrictMode thread violation detected on the thread that runs initialize.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll().penaltyLog().build());
		dbHelper = createDbHelper(getContext());
		// Both latches start with a count of one, so reads and writes block until their message is
		// handled.
		readyLatch = new CountDownLatch(1);
		writeLatch = new CountDownLatch(1);
		workerThread = new HandlerThread("DataProvider",
				Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new ProviderHandler(this, workerThread.getLooper());
		// Queued ready first, then write, on the same handler.
		sendMessage(MESSAGE_DONE_READY);
		sendMessage(MESSAGE_DONE_WRITE);
		return true;
	}

	protected void onMessage(int type, Object arg) {
		switch (type) {
		case MESSAGE_DONE_READY:
			// countDown wakes every waiting thread; clearing the field afterwards lets later calls
			// skip waiting.
			readyLatch.countDown();
			readyLatch = null;
			break;
		case MESSAGE_DONE_WRITE:
			writeLatch.countDown();
			writeLatch = null;
		default:
			break;
		}
	}

	/**
	 * Posts an empty message that carries only the type to the worker thread.
	 */
	protected void sendMessage(int msgType) {
		workerHandler.sendEmptyMessage(msgType);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		awaitLatch(readyLatch);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		Cursor cursor = null;
		int operateType = URI_MATCHER.match(uri);
		switch (operateType) {
		case URI_TYPE_FOLDER_FILE:
			builder.setTables("view_file");
			// The placeholder is bound to the URI's last segment, added to the caller's selection
			// arguments; filesunderfolder/7 binds folder_id to 7.
			builder.appendWhere("folder_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });

			break;
		case URI_TYPE_FILE:
			builder.setTables("view_file");
			break;
		case URI_TYPE_FILE_ITEM:
			builder.setTables("view_file");
			builder.appendWhere("_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
			break;
		case URI_TYPE_FILE_IMAGE:
			builder.setTables("view_files_image");
			break;
		case URI_TYPE_FILE_VIDEO:
			builder.setTables("view_files_video");
			break;
		case URI_TYPE_FILE_MUSIC:
			builder.setTables("view_files_music");
			break;
		// Internal file URIs read the raw file table rather than the view_file view.
		case URI_TYPE_INTERNAL_FILE:
			builder.setTables("file");
			break;
		case URI_TYPE_TMP_FILE:
			builder.setTables("tmp_file");
			break;
		case URI_TYPE_FOLDER:
			builder.setTables("folder");
			break;
		case URI_TYPE_TMP_FOLDER:
			builder.setTables("tmp_folder");
			break;
		case URI_TYPE_FOLDER_ITEM:
			builder.setTables("folder");
			builder.appendWhere("_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
			break;
		default:
			// An unmatched URI returns null here instead of throwing as the other methods do.
			return cursor;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		cursor = builder.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registers the cursor to observe change notifications sent for this exact URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int operateType = URI_MATCHER.match(uri);
		String tableName = null;
		switch (operateType) {
		case URI_TYPE_FILE:
			tableName = "file";
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_FOLDER:
			tableName = "folder";
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_TMP_FILE:
			tableName = "tmp_file";
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_TMP_FOLDER:
			tableName = "tmp_folder";
			awaitLatch(writeLatch);
			break;
		default:
			throw new UnsupportedOperationException("Not yet implemented");
		}

		// Values are copied as in insert; a null argument becomes an empty set.
		ContentValues realValues;
		if (values != null) {
			realValues = new ContentValues(values);
		} else {
			realValues = new ContentValues();
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		try {
			// Errors are rethrown as SQLException, so they differ from no rows matching.
			count = db.update(tableName,realValues ,where , selectionArgs);
		} catch (Exception ex) {
			throw new SQLException("Failed to update " + uri, ex);
		}
		return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int operateType = URI_MATCHER.match(uri);
		String tableName = null;
		switch (operateType) {
		case URI_TYPE_FILE:
			tableName = "file";
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_FOLDER:
			tableName = "folder";
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_TMP_FILE:
			tableName = "tmp_file";
			awaitLatch(writeLatch);
			break;
		case URI_TYPE_TMP_FOLDER:
			tableName = "tmp_folder";
			awaitLatch(writeLatch);
			break;
		default:
			throw new UnsupportedOperationException("Not yet implemented");
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;
		// All inserts run in one transaction, which is marked successful only if the loop finishes
		// without throwing.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				// Null entries are skipped and rows whose insert returns -1 are not counted; with
				// three values where one is null and one fails, count is 1.
				if (v != null) {
					if (db.insert(tableName, null, v) != -1) {
						count++;
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
				// If ending the transaction throws, no row is counted as committed and 0 is
				// returned.
				count = 0;
				
			}
		}
		// The count covers only rows that were inserted and committed.
		return count;
	}
}

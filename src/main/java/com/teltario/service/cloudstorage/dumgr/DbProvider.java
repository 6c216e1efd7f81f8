/*
 * Wraps a DownloadDbHelper so callers can run single insert, update, delete and query calls
 * without handling exceptions. Each method gets the database from the helper, makes one
 * SQLiteDatabase call, and on any exception logs it and returns a default. Those defaults are 0
 * rows for update2 and delete2, -1 for insert3 and insert2, and null for query2 and
 * getWritableDatabase. Callers must check for these values because no exception ever reaches them.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbProvider {
   private DownloadDbHelper dbHelper;

   public DbProvider(Context context){
      dbHelper = new DownloadDbHelper(context);
   }

   /**
    * Returns the number of rows changed. A failure also returns 0, so it looks the same as a
    * selection that matched no row.
    */
   public int update2(String table, ContentValues values, String selection, String[] selectionArgs){
      int index = 0;
      try{
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         index = db.update(table, values, selection, selectionArgs);
      } catch (Exception e) {
         Log.e("DBProvider.java", "update fail:" + e.toString());
      }
      return index;
   }

   /**
    * A null selection deletes every row of the table, following SQLiteDatabase.delete.
    */
   public int delete2(String table, String selection, String[] selectionArgs){
      int index = 0;
      try{
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         index = db.delete(table, selection, selectionArgs);
      } catch (Exception e) {
         Log.e("DBProvider.java", "delete fail:" + e.toString());
      }
      return index;
   }

   /**
    * When db_in is given, that connection is reused, for example one already inside a transaction;
    * otherwise a writable one is opened. If getWritableDatabase returns null, the insert throws,
    * the exception is caught here, and -1 is returned, the same value SQLiteDatabase.insert gives
    * on failure.
    */
   public long insert3(SQLiteDatabase db_in, String table, ContentValues values){
      long index = -1;
      try{
         SQLiteDatabase db = db_in;
         if(db_in == null){
            db = getWritableDatabase();
         }
         index = db.insert(table, null, values);
      } catch (Exception e) {
         Log.e("DBProvider.java", "insert error:" + e.toString());
      }
      return index;
   }

   /**
    * The starting 0 is always replaced by the result of insert3, which catches its own exceptions,
    * so a failed insert returns -1 here rather than 0.
    */
   public long insert2(String table, ContentValues values){
      long index = 0;
      try{
         index = insert3(null, table, values);
      } catch (Exception e) {
         Log.e("DBProvider.java", "insert fail:" + e.toString());
      }
      return index;
   }

   /**
    * Returns null on failure. Any non-null cursor belongs to the caller, who must close it.
    */
   public Cursor query2(String table, String[] columns,
                     String selection, String[] selectionArgs, String groupBy,
                     String having, String orderBy){
      Cursor cursor = null;
      try{
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
      } catch (Exception e) {
         Log.e("DBProvider.java", "query fail:" + e.toString());
      }
      return cursor;
   }

   public SQLiteDatabase getWritableDatabase(){
      SQLiteDatabase sqLiteDatabase = null;
      try {
          sqLiteDatabase = dbHelper.getWritableDatabase();
      } catch (Exception e) {
          Log.e("DBProvider.java", "getWritableDatabase error:" + e.toString());
      }
      return sqLiteDatabase;
   }

   /**
    * Closes the connection through getWritableDatabase, which opens the database first if it is
    * not already open. Errors are only logged.
    */
   public void close3(){
      try {
         dbHelper.getWritableDatabase().close();
      } catch (Exception e) {
         Log.e("DBProvider.java", "ganxin close db connection!!!");
      }
   }

}

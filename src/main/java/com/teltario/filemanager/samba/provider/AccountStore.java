/*
 * Looks up, saves and deletes per-PC login records (account name and password) through the content
 * provider at PcAccountColumns.contentUri, keyed by pc_name. setContext must be called first: with
 * a null context, findAccount returns an item holding only the name and address, and the other
 * methods do nothing. Every cursor opened is closed on each path.
 */
package com.teltario.filemanager.samba.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.filemanager.samba.SambaItem;

public final class AccountStore
{
  public static Context context = null;
  private static final Uri accountUri = PcAccountColumns.contentUri;

  public static SambaItem findAccount(String pcName, String ipAddress)
  {
    SambaItem item = new SambaItem(pcName, ipAddress);
    if (context == null)
      return item;
    // Only the first matching row is used. A null pcName becomes the literal string "null" in the
    // selection.
    Cursor cursor = context.getContentResolver().query(accountUri, null, "pc_name=?", new String[] { String.valueOf(pcName) }, null);
    if ((cursor != null) && (cursor.moveToNext()))
    {
      String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
      String password = cursor.getString(cursor.getColumnIndex("password"));
      item = new SambaItem(pcName, ipAddress, account_name, password);
    }
    if (cursor != null)
      cursor.close();
    return item;
  }

  public static void setContext(Context newContext)
  {
    context = newContext;
  }

  public static void saveAccount(SambaItem item)
  {
    if ((context == null) || (item == null))
      return;
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    String pcName = item.getPcName();
    values.put("pc_name", pcName);
    values.put("ip_address", item.getIpAddress());
    values.put("account_name", item.getAccountName());
    values.put("password", item.getPassword());
    String[] selectionArgs = { String.valueOf(pcName) };
    // This is an upsert: if any row already has this pc_name, every such row is updated, otherwise
    // a new row is inserted.
    Cursor cursor = resolver.query(accountUri, null, "pc_name=?", selectionArgs, null);
    if ((cursor != null) && (cursor.moveToNext()))
    {
      resolver.update(accountUri, values, "pc_name=?", selectionArgs);
      cursor.close();
    }
    else
    {
      if (cursor != null)
        cursor.close();
      resolver.insert(accountUri, values);
    }
  }

  public static void deleteAccount(String pcName, String accountName)
  {
    if (context == null)
      return;
    ContentResolver resolver = context.getContentResolver();
    // A null or empty pcName removes every account row (a delete with no selection), but only when
    // the table has at least one row.
    if (TextUtils.isEmpty(pcName))
    {
      Cursor cursor = resolver.query(accountUri, null, null, null, null);
      if (cursor == null)
        return;
      if (cursor.getCount() < 1)
      {
        cursor.close();
        return;
      }
      while (cursor.moveToNext())
      {
        resolver.delete(accountUri, null, null);
      }
      cursor.close();
    }
    else
    {
      // Rows are deleted only when both pc_name and account_name match, and a null accountName is
      // matched as "null".
      String[] selectionArgs = { pcName, String.valueOf(accountName) };
      Cursor cursor = resolver.query(accountUri, null, "pc_name=? AND account_name=?", selectionArgs, null);
      if ((cursor == null) || (!cursor.moveToNext()))
      {
        if (cursor != null)
          cursor.close();
        return;
      }
      resolver.delete(accountUri, "pc_name=? AND account_name=?", selectionArgs);
      cursor.close();
    }
  }
}

/*
 * Holds the content URI of the PcAccounts table used by AccountStore. BaseColumns supplies the _id
 * name.
 */
package com.teltario.filemanager.samba.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PcAccountColumns implements BaseColumns
{
  public static final Uri contentUri = Uri.parse("content://com.teltario.filemanager.samba.PCAccountInfoProvider/PcAccounts");
}

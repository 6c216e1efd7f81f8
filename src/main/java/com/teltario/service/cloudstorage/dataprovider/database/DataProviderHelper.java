/*
 * Keeps the cloud-storage content provider's folder and file tables in step with listings fetched
 * for one cloud account, given as a PairInfo whose label is used as user_id, whose code is used as
 * cloud_type and whose level is used as the hasfile or mimetype value. The sync methods read the
 * account's current rows through the ContentResolver and compare them with the cloud list by cloud
 * id (for files also by modify time and folder cloud id). They then delete, bulk-insert and update
 * rows, mostly as ContentProviderOperation batches under the testcase authority, and notify
 * observers of the folder or file URI. The paged variants append each page to tmp_folder or
 * tmp_file and reconcile only when called with SyncState.End, after which the account's temp rows
 * are dropped. The static folderCache is filled by areAllFoldersMatched, then read and extended by
 * insertFoldersFirstFetch and read by insertFilesBatched, so it has to be called first for the
 * same login.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.TestCaseUris;
import com.teltario.service.cloudstorage.dataprovider.model.CloudFolder;
import com.teltario.service.cloudstorage.dataprovider.model.CloudItem;
import com.teltario.service.cloudstorage.dataprovider.model.DeviceEntry;
import com.teltario.service.cloudstorage.dataprovider.model.FileMetadata;
import com.teltario.service.cloudstorage.dataprovider.model.PairInfo;
import com.teltario.service.cloudstorage.dataprovider.util.DataProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DataProviderHelper {

    /**
     * Folders of one account keyed by cloud_id; null until areAllFoldersMatched runs, which
     * empties and refills it on each call. insertFoldersFirstFetch dereferences it with no null
     * check and adds newly inserted folders to it, and insertFilesWithFolderIds takes folder ids
     * from it, so both depend on that earlier call for the same login.
     */
    private static HashMap<String, CloudFolder> folderCache = null;

    /**
     * Removes the folder and file rows of every account in the folder table that is not in the
     * given list, where a row matches an account when cloud_type equals PairInfo.code and user_id
     * equals label. Returns the number of batch operations applied, not rows removed, and 0 when
     * the list is empty, the batch fails or no account is unlisted.
     */
    public static int deleteUnlistedAccounts(ContentResolver resolver,
            List<PairInfo> accounts) throws OperationApplicationException, RemoteException {
        List<PairInfo> accountsToDelete = null;
        Cursor c = null;
        boolean add;
        String userId;
        int cloudType;

        Calendar.getInstance().getTimeInMillis();
        // A null or empty list means no account is kept, so all four tables are wiped through
        // clearAllTables and 0 is returned without counting what was deleted.
        if ( null == accounts || 0 == accounts.size() ) {
            clearAllTables(resolver);
            return 0;
        } else {
            for (PairInfo account : accounts) {
                //Do nothing.
            }
        }

        accountsToDelete = new ArrayList<PairInfo>();
        try {
            // Scans the folder rows of all accounts; a query failure is swallowed and leaves
            // accountsToDelete with whatever was collected before it, possibly nothing, so the
            // method then deletes only those.
            c = resolver.query( TestCaseUris.folderUri, FolderColumns.COLUMNS,
                    null, null, null );
            if ( null != c ) {
                while ( c.moveToNext() ) {
                    userId = c.getString( c.getColumnIndex( "user_id" ) );
                    cloudType = c.getInt( c.getColumnIndex( "cloud_type" ) );
                    add = true;
                    for (PairInfo account : accounts) {
                        if ( account.code == cloudType && DataProviderUtils.isEqual( account.label, userId ) ) {
                            add = false;
                            break;
                        }
                    }
                    // One PairInfo is added per unmatched folder row, not per account, so an
                    // unlisted account owning three folders yields three entries, three identical
                    // folder deletes and three rounds of file deletes, and the returned count
                    // includes each of them.
                    if (add) {
                        PairInfo pair = new PairInfo();
                        pair.label = userId;
                        pair.code = cloudType;
                        pair.text = userId;
                        accountsToDelete.add( pair );
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if ( null != c ) {
                c.close();
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        //delete unlisted accounts' folders and files
        for (PairInfo pair : accountsToDelete) {
            // The user id is a bound argument while cloud_type is concatenated as an int; this
            // single operation deletes every folder row of that account.
            operations.add(ContentProviderOperation.newDelete( TestCaseUris.folderUri ).withSelection(
                    "user_id = ? AND cloud_type = " + pair.code, new String[] { pair.label } ).build());
            try {
                // File rows of the account are looked up now, and each becomes its own delete by
                // _id in the same batch as the folder delete.
                c = resolver.query( TestCaseUris.fileUri, FolderFileColumns.COLUMNS, "user_id = ? AND "
                        + "cloud_type = " + pair.code, new String[] { pair.label }, null );
                if ( null != c ) {
                    while ( c.moveToNext() ) {
                        operations.add(ContentProviderOperation.newDelete( TestCaseUris.fileUri ).withSelection(
                                "_id = " + c.getInt( c.getColumnIndex( "_id" ) ), null ).build());
                    }
                }
            } catch (Exception e) {
            } finally {
                if ( null != c ) {
                    c.close();
                    // Clearing c lets the finally of the next pass skip this already closed cursor
                    // if that pass's query throws before assigning it.
                    c = null;
                }
            }
        }

        ContentProviderResult[] results = null;
        try {
            // All queued deletes go to the provider in one applyBatch; any exception, including
            // OperationApplicationException, is caught and turns the result into 0 instead of
            // reaching the caller.
            results = resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        } catch (Exception e) {
            results = null;
        }

        Calendar.getInstance().getTimeInMillis();


        // applyBatch returns one result per operation, so this is the operation count; e.g. one
        // unlisted folder row with four files gives 1 + 4 = 5.
        return results != null ? results.length : 0;
    }

    /**
     * Reconciles the account's folder rows with a complete cloud folder list in one pass: local
     * rows with a matching cloud_id are updated, cloud folders with no local row are
     * bulk-inserted, and local rows absent from the cloud are deleted together with their file
     * rows and unreferenced thumbnails. Returns the bulk-insert count plus the number of batch
     * operations applied.
     */
    @SuppressLint("UseSparseArrays")
    public static int syncFolders(ContentResolver resolver,
            List<CloudFolder> cloudFolders, PairInfo login) throws OperationApplicationException, RemoteException {
        int result = 0;
        Cursor c = null;
        SparseArray<CloudFolder> localFolders = null;
        CloudFolder folder = null;
        List<CloudFolder> localList = null;
        List<CloudFolder> updated = null;
        List<CloudFolder> deleted = null;
        List<CloudFolder> inserted = null;
        boolean check;
        String where = "";
        FileMetadata file = null;
        ContentProviderResult[] results = null;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // With no cloud folders, only rows whose hasfile equals login.level are removed; folders
        // holding another hasfile value, such as a combined mask, stay.
        if ( null == cloudFolders || 0 == cloudFolders.size() ) {

            //delete all folders if no folders in the cloud:
            operations.add(ContentProviderOperation.newDelete(TestCaseUris.folderUri).withSelection(
                    "user_id = ? AND cloud_type"
                    + " = " + login.code + " AND hasfile = " + login.level, new String[] { login.label }).build());
            results = resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
            // The batch holds a single delete, so this returns 1 whenever applyBatch returns,
            // however many rows matched.
            result = results != null ? results.length : 0;
            return result;
        } else {

            //Collect local folders by _id:
            localFolders = new SparseArray<CloudFolder>();
            // If reading the local folders throws, the method returns 0 before anything is queued
            // or applied.
            try {
                c = resolver.query( TestCaseUris.folderUri, FolderColumns.COLUMNS, "user_id = ?"
                        + " AND cloud_type = " + login.code, new String[] { login.label }, null);
                if ( null != c ) {
                    while (c.moveToNext()) {
                        folder = new CloudFolder();
                        folder.id = c.getInt( c.getColumnIndex( "_id" ) );
                        folder.cloudId = c.getString( c.getColumnIndex( "cloud_id" ) );
                        folder.cloudType = c.getInt( c.getColumnIndex( "cloud_type" ) );
                        folder.name = c.getString( c.getColumnIndex( "name" ) );
                        folder.hasFile = c.getInt( c.getColumnIndex( "hasfile" ) );
                        // Keyed by _id, so each local row appears once even when several rows
                        // share a cloud_id.
                        localFolders.put(folder.id, folder);
                    }
                }
            } catch (Exception e) {
                return result;
            } finally {
                if ( null != c ) {
                    c.close();
                    c = null;
                }
            }

            operations.clear();
            localList = new ArrayList<CloudFolder>();
            updated = new ArrayList<CloudFolder>();
            deleted = new ArrayList<CloudFolder>();
            for ( int s = 0; s < localFolders.size(); s++ ) {
                localList.add(localFolders.valueAt(s));
                // Only the first cloud folder with the same cloudId is matched. The caller's
                // CloudFolder objects are modified: a matched one receives the local _id so the
                // update below can target it by id.
                for (CloudFolder rf : cloudFolders) {
                    if ( DataProviderUtils.isEqual( localFolders.valueAt(s).cloudId, rf.cloudId ) ) {
                        //Update local id to remote:
                        rf.id = localFolders.valueAt( s ).id;
                        updated.add(rf);
                        break;
                    }
                }
            }

            //Find deleted folders and do deletion:
            for ( CloudFolder lf : localList ) {

                //Filter out folders with files of other cloud types:
                if (lf.hasFile != 0 && lf.hasFile != login.level) {
                    // A local folder whose hasfile is nonzero and differs from login.level is not
                    // deleted here even when the cloud no longer lists it; e.g. with level 1,
                    // folders with hasfile 0 or 1 are candidates while one with hasfile 3 is kept.
                    continue;
                }

                check = true;
                // A local folder is kept when its cloud id is among the matched cloud folders;
                // otherwise its delete is queued below.
                for (CloudFolder uf : updated) {
                    if ( DataProviderUtils.isEqual( lf.cloudId, uf.cloudId ) ) {
                        check = false;
                    }
                }
                if (check) {
                    deleted.add(lf);
                    // The folder delete is only queued here and is applied by the applyBatch near
                    // the end, after the file rows of these folders have already been removed.
                    operations.add(ContentProviderOperation.newDelete(TestCaseUris.folderUri).withSelection(
                            "_id = " + lf.id, null).build());
                }
            }

            //Find inserted folders:
            inserted = new ArrayList<CloudFolder>();
            // Any cloud folder whose cloudId matched no local row counts as new, including repeats
            // of a cloudId within the cloud list, so such duplicates are each inserted.
            for ( CloudFolder cf : cloudFolders ) {
                check = true;
                for ( CloudFolder uf : updated ) {
                    if ( DataProviderUtils.isEqual( cf.cloudId, uf.cloudId ) ) {
                        check = false;
                        break;
                    }
                }
                if ( check ) {
                    inserted.add( cf );
                }
            }
            if ( inserted.size() > 0 ) {
                ContentValues[] values = new ContentValues[inserted.size()];
                for ( int i = 0; i < inserted.size(); i++ ) {
                    values[i] = folderToValues(inserted.get(i), login);
                }
                // folderToValues stamps each new row with the login's user id, cloud type and
                // hasfile = login.level; bulkInsert returns the inserted count, which starts the
                // result.
                result += resolver.bulkInsert(TestCaseUris.folderUri, values);
            }

            //Update following records:
            for ( CloudFolder cf : updated ) {

                // The update rewrites the cloud-provided columns by _id and leaves hasfile as it
                // is; cloud_type here comes from the cloud object, not from login.code as on
                // insert.
                operations.add(ContentProviderOperation.newUpdate( TestCaseUris.folderUri ).withSelection(
                        "_id = " + cf.id, null ).withValue(
                        "cloud_id", cf.cloudId ).withValue(
                        "cloud_type", cf.cloudType ).withValue(
                        "name", cf.name ).withValue(
                        "lastmodifytime", cf.lastModifyTime ).withValue(
                        "createtime", cf.createTime ).withValue(
                        "cover_cloud_id", cf.coverCloudId ).build());

            }

            //delete file records and thumbnails of deleted folders, 200 folders per query:
            int size = deleted.size();
            // Deleted folder ids are OR-joined into one selection that is flushed every 200 ids
            // and at the last one; e.g. 450 deleted folders give queries at index 199, 399 and 449
            // covering 200, 200 and 50 folders.
            for ( int index = 0; index < size; index++ ) {
                if ( where.length() == 0 ) {
                    where += "folderid = " + deleted.get(index).id;
                } else {
                    where += " OR folderid = " + deleted.get(index).id;
                }
                if (index % 200 == 199 || index == size - 1) {
                    // Reads the chunk's file rows through internalFileUri by folderid; this query
                    // is outside the try, so an exception from it propagates out of syncFolders.
                    c = resolver.query(TestCaseUris.internalFileUri,
                            new String[] { "_id", "cloud_id", "rawfile", "thumbnail"},
                            where, null, null);
                    try {
                        if (null != c) {
                            while ( c.moveToNext() ) {
                                // Each file row is deleted at once with its own resolver.delete,
                                // and only then is the reference check run, so the check sees the
                                // table without this row; e.g. a cloud item held in two folders
                                // keeps its thumbnail until its last row goes.
                                file = new FileMetadata();
                                file.id = c.getInt(0);
                                file.cloudId = c.getString(1);
                                file.rawFilePath = c.getString(2);
                                file.thumbnailPath = c.getString(3);
                                //Delete the db record first:
                                resolver.delete( TestCaseUris.fileUri, "_id = " + file.id, null);
                                //Delete the local raw file if needed:
                                deleteLocalFileIfUnreferenced(resolver, login, file);
                            }
                        }
                        where = "";
                    } catch (Exception e) {
                    } finally {
                        if (null != c) {
                            c.close();
                            c = null;
                        }
                    }
                }
            }

            // Applies the queued folder deletes and updates together; unlike the query failures
            // above, OperationApplicationException and RemoteException from this call reach the
            // caller.
            results = resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
            notifyUri(resolver, TestCaseUris.folderUri);

            // e.g. 2 inserted folders, 1 deleted and 3 updated give 2 + 4 = 6.
            result += results != null ? results.length : 0;
            Log.v("DataProviderHelper", "updateFolders: successed count - " + result);
            return result;
        }
    }

    /**
     * Sync folders data from temp folder table.
     * Cloud folders are buffered in the temp folder table; with the end page (state End),
     * the local folder records are synced against them and the temp records are dropped.
     */
    public static int syncFoldersWithState (ContentResolver resolver,
            List<CloudFolder> cloudFolders, PairInfo login, SyncState state) throws OperationApplicationException,
            RemoteException {
        int result = 0;
        Cursor c = null;
        ContentValues[] values = null;
        HashSet<DeviceEntry> dataIndexSet = null;
        List<DeviceEntry> indexList = null;

        Calendar.getInstance().getTimeInMillis();

        // Each page is appended to tmp_folder with the login's account columns; the number of rows
        // written there is the only value this method returns, on every call including the End
        // one.
        if (null != cloudFolders && cloudFolders.size() > 0) {
            values = new ContentValues[cloudFolders.size()];
            for (int i = 0; i < cloudFolders.size(); i++) {
                values[i] = folderToValues(cloudFolders.get(i), login);
            }

            result += resolver.bulkInsert( TestCaseUris.tmpFolderUri, values );

            for (CloudFolder fd : cloudFolders) {
                fd = null;
            }
            // The caller's list is emptied once its page is stored, so it cannot be reused after
            // this call.
            cloudFolders.clear();
            cloudFolders = null;
            Arrays.fill(values, null);
            System.gc();
        }

        //Final process only when everything has been written (the end page):
        if (state != SyncState.End) {
            // Calls before End stop here and leave the folder table untouched; the End call may
            // carry the last page or an empty one.
            return result;
        }

        //Collect data index from tmp_folder:
        dataIndexSet = new HashSet<DeviceEntry>();
        try {
            // Collects every buffered row of this account, not only the current page, so rows left
            // by an earlier sync that never reached End are reconciled too. A query failure leaves
            // the set empty, and syncFolderRecords then treats the cloud as having no folders.
            c = resolver.query( TestCaseUris.tmpFolderUri,
                    new String[] { "_id", "cloud_id" },
                    "user_id = ? AND cloud_type = " + login.code, new String[] { login.label }, null );
            if ( null != c ) {
                while ( c.moveToNext() ) {
                    DeviceEntry entry = new DeviceEntry();
                    entry.id = c.getInt( 0 );
                    entry.cloudId = c.getString( 1 );
                    dataIndexSet.add(entry);
                }
            }
        } catch (Exception e) {
        } finally {
            if ( null != c ) {
                c.close();
                c = null;
            }
        }

        //Sync local folders according to cloudId:
        indexList = new ArrayList<DeviceEntry>(dataIndexSet);
        // syncFolderRecords reads full temp rows back by their _id, so the temp rows may only be
        // dropped after it returns; its own count is not added to result, and it empties
        // indexList, which is a copy of the set.
        syncFolderRecords(resolver, indexList, login);
        for ( DeviceEntry uid : dataIndexSet ) {
            uid = null;
        }
        dataIndexSet.clear();
        dataIndexSet = null;
        indexList = null;
        System.gc();

        //Sync all folders done, drop temp records:
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Drops this account's temp folder rows so the next sync starts from an empty buffer; a
        // failure here propagates.
        operations.add( ContentProviderOperation.newDelete( TestCaseUris.tmpFolderUri ).withSelection(
                "user_id = ? AND cloud_type = " + login.code, new String[] { login.label } ).build() );
        resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        Calendar.getInstance().getTimeInMillis();
        return result;
    }

    /**
     * Maps a file name's extension to a media bit: 1 for image, 2 for video, 4 for audio, and 0
     * for anything else, including null or empty names and names without a dot. The results are
     * distinct bits, so callers can OR them into a mask.
     */
    public static int getMediaTypeFromName ( String name ) {
        int type = 0;
        if ( null == name || name.length() == 0 ) {
            return type;
        }

        int dot = name.lastIndexOf(".");
        if ( dot != -1 ) {
            // The suffix runs from the last dot and includes it, so "a.tar.gz" is compared as
            // ".gz" and "notes." as "."; comparison ignores case.
            String extendName = name.substring(dot);

            // Image extensions are checked before video and audio, so an extension listed in more
            // than one array is reported as the first match.
            for ( int i = 0; i < DataProviderConstants.imageExtensions.length; i++ ) {
                if ( extendName.equalsIgnoreCase( DataProviderConstants.imageExtensions[i] ) ) {
                    return 1;
                }
            }
            for ( int i = 0; i < DataProviderConstants.videoExtensions.length; i++ ) {
                if ( extendName.equalsIgnoreCase( DataProviderConstants.videoExtensions[i] ) ) {
                    return 2;
                }
            }
            for ( int i = 0; i < DataProviderConstants.audioExtensions.length; i++ ) {
                if ( extendName.equalsIgnoreCase( DataProviderConstants.audioExtensions[i] ) ) {
                    return 4;
                }
            }
        }
        return type;
    }

    /**
     * Builds file-table values from a tmp_file row read with FileColumns, used when
     * syncFileRecords copies a buffered file into the file table. _id, ext1 and ext2 are not
     * copied, so the new row gets its own id; folderid is copied but then replaced by the caller.
     * A null cursor gives empty values. Every listed column has to be in the cursor's projection.
     */
    private static ContentValues folderValuesFromCursor ( Cursor c ) {
        ContentValues values = new ContentValues();

        if ( null != c ) {

            //Copy every column except primary key and account information:
            values.put( "cloud_id", c.getString( c.getColumnIndex( "cloud_id" ) ) );
            values.put( "name", c.getString( c.getColumnIndex( "name" ) ) );
            values.put( "folderid", c.getInt( c.getColumnIndex( "folderid" ) ) );
            values.put( "mimetype", c.getInt( c.getColumnIndex( "mimetype" ) ) );
            values.put( "mimetype_detail", c.getInt( c.getColumnIndex( "mimetype_detail" ) ) );
            values.put( "url_expired_time", c.getInt( c.getColumnIndex( "url_expired_time" ) ) );
            values.put( "thumbnail", c.getString( c.getColumnIndex( "thumbnail" ) ) );
            values.put( "thumbnail_uri", c.getString( c.getColumnIndex( "thumbnail_uri" ) ) );
            values.put( "rawfile", c.getString( c.getColumnIndex( "rawfile" ) ) );
            values.put( "rawfile_width", c.getInt( c.getColumnIndex( "rawfile_width" ) ) );
            values.put( "rawfile_height", c.getInt( c.getColumnIndex( "rawfile_height" ) ) );
            values.put( "rawfile_uri", c.getString( c.getColumnIndex( "rawfile_uri" ) ) );
            values.put( "linkuri", c.getString( c.getColumnIndex( "linkuri" ) ) );
            values.put( "duration", c.getLong( c.getColumnIndex( "duration" ) ) );
            values.put( "artist", c.getString( c.getColumnIndex( "artist" ) ) );
            values.put( "track_name", c.getString( c.getColumnIndex( "track_name" ) ) );
            values.put( "album", c.getString( c.getColumnIndex( "album" ) ) );
            values.put( "size", c.getDouble( c.getColumnIndex( "size" ) ) );
            values.put( "camera_make", c.getString( c.getColumnIndex( "camera_make" ) ) );
            values.put( "camera_model", c.getString( c.getColumnIndex( "camera_model" ) ) );
            values.put( "location_altitude", c.getDouble( c.getColumnIndex( "location_altitude" ) ) );
            values.put( "location_latitude", c.getDouble( c.getColumnIndex( "location_latitude" ) ) );
            values.put( "location_longitude", c.getDouble( c.getColumnIndex( "location_longitude" ) ) );
            values.put( "lastmodifytime", c.getLong( c.getColumnIndex( "lastmodifytime" ) ) );
            values.put( "createtime", c.getLong( c.getColumnIndex( "createtime" ) ) );
            values.put( "verify", c.getString( c.getColumnIndex( "verify" ) ) );
            // In temp rows ext holds the folder cloud id written by syncFilesWithState, so the
            // file row inherits that value in ext.
            values.put( "ext", c.getString( c.getColumnIndex( "ext" ) ) );

        }

        return values;
    }

    /**
     * Builds folder-table values from a tmp_folder row, taking cloud_id, name, times and cover id
     * from the cursor but user_id, cloud_type and hasfile from login, so the stored row belongs to
     * the login's account whatever the temp row held. A null cursor or login gives empty values.
     */
    private static ContentValues accountValuesFromCursor ( Cursor c, PairInfo login ) {
        ContentValues values = new ContentValues();

        if ( null != c && null != login ) {

            //Copy every column except primary key and account information:
            values.put( "cloud_id", c.getString( c.getColumnIndex( "cloud_id" ) ) );
            values.put( "cloud_type", login.code );
            values.put( "name", c.getString( c.getColumnIndex( "name" ) ) );
            values.put( "user_id", login.label );
            values.put( "lastmodifytime", c.getLong( c.getColumnIndex( "lastmodifytime" ) ) );
            values.put( "createtime", c.getLong( c.getColumnIndex( "createtime" ) ) );
            values.put( "cover_cloud_id", c.getLong( c.getColumnIndex( "cover_cloud_id" ) ) );
            // hasfile is set to login.level, which on the update path of syncFolderRecords
            // replaces any mask the folder had.
            values.put( "hasfile", login.level );

        }

        return values;
    }

    /**
     * Same folder columns as accountValuesFromCursor, but from a CloudFolder object; the folder's
     * own id, cloudType and hasFile are not used, and account columns come from login. A null
     * folder or login gives empty values.
     */
    private static ContentValues folderToValues ( CloudFolder folder, PairInfo login ) {
        ContentValues values = new ContentValues();

        if ( null != folder && null != login ) {

            //Copy every column except primary key and account information:
            values.put( "cloud_id", folder.cloudId );
            values.put( "cloud_type", login.code );
            values.put( "name", folder.name );
            values.put( "user_id", login.label );
            values.put( "lastmodifytime", folder.lastModifyTime );
            values.put( "createtime", folder.createTime );
            values.put( "cover_cloud_id", folder.coverCloudId );
            values.put( "hasfile", login.level );

        }

        return values;
    }

    /**
     * Returns the files of one folder whose mimetype equals login.level and whose thumbnail is not
     * yet in the cache directory: ids are collected here and getMissingLocalFiles loads, checks
     * and filters them. A query failure gives an empty list.
     */
    public static List<FileMetadata> getFolderFiles (ContentResolver resolver, int folderId, PairInfo login ) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = null;
        try {
            // The selection uses folder_id and mimetype only, with no user_id or cloud_type, so
            // the folder id alone ties the files to an account.
            c = resolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                    "folder_id = " + folderId + " AND mimetype = " + login.level, null, null );
            if ( null != c ) {
                while (c.moveToNext()) {
                    ids.add(c.getInt( c.getColumnIndex( "_id" )));
                }
            }
        } catch (Exception e) {
        } finally {
            if (null != c) {
                c.close();
                c = null;
            }
        }

        return getMissingLocalFiles(resolver, ids);
    }

    /**
     * Deletes every row of the file, folder, tmp_file and tmp_folder tables in one batch, files
     * before folders; any exception is swallowed and nothing is reported to the caller.
     */
    public static void clearAllTables (ContentResolver resolver) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Uri[] uris = new Uri[] { TestCaseUris.fileUri, TestCaseUris.folderUri,
                TestCaseUris.tmpFileUri, TestCaseUris.tmpFolderUri };
        for (Uri uri : uris) {
            // _id != -1 serves as a match-all condition for each table.
            operations.add( ContentProviderOperation.newDelete( uri ).withSelection( " _id != -1", null ).build());
        }
        try {
            resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        } catch (Exception e) {
        }
    }

    /**
     * A null observer means no observer is excluded from the change notification.
     */
    private static void notifyUri ( ContentResolver resolver, Uri uri ) {
        resolver.notifyChange( uri, null );
    }

    /**
     * Deletes a file's cached thumbnail only when no file row of the same account still has its
     * cloud_id. Callers delete the file's own row first, so a count of 0 means this was the last
     * reference. Query failures are swallowed and leave the thumbnail in place.
     */
    private static void deleteLocalFileIfUnreferenced (ContentResolver resolver, PairInfo login,
            FileMetadata file) {
        Cursor c = null;

        try {
            c = resolver.query(TestCaseUris.fileUri, new String[] { "_id" },
                    "cloud_id = ? AND user_id"
                    + " = ? AND cloud_type = " + login.code,
                    new String[] { file.cloudId, login.label }, null);
            // A null cursor is treated like a remaining reference, so nothing is deleted.
            if (null != c && c.getCount() == 0) deleteLocalFile(file);
        } catch (Exception e) {
        } finally {
            if (null != c) {
                c.close();
                c = null;
            }
        }

    }

    /**
     * Rebuilds folderCache from the account's folder rows and reports whether none of them already
     * carries the login's level. Returns true for an empty table or a failed query, and false as
     * soon as one folder fails the check.
     */
    public static boolean areAllFoldersMatched (ContentResolver resolver, PairInfo login) {
        Cursor c = null;
        boolean result = true;

        Calendar.getInstance().getTimeInMillis();

        // The same map object is reused across calls, so code holding it sees it cleared and
        // refilled.
        if ( null != folderCache ) {
            folderCache.clear();
        } else {
            folderCache = new HashMap<String, CloudFolder>();
        }

        try {
            c = resolver.query(TestCaseUris.folderUri, FolderColumns.COLUMNS,
                    "user_id = ?"
                    + " AND cloud_type = " + login.code, new String[] { login.label }, null);
            if ( null != c ) {
                while (c.moveToNext()) {
                    CloudFolder folder = new CloudFolder();
                    folder.id = c.getInt(c.getColumnIndex("_id"));
                    folder.cloudId = c.getString(c.getColumnIndex("cloud_id"));
                    folder.cloudType = c.getInt(c.getColumnIndex("cloud_type"));
                    folder.name = c.getString(c.getColumnIndex("name"));
                    folder.hasFile = c.getInt(c.getColumnIndex("hasfile"));
                    // Keyed by cloud_id, so when two rows share a cloud id the later row in cursor
                    // order replaces the earlier one.
                    folderCache.put(folder.cloudId, folder);
                }
            }
        } catch (Exception e) {
        } finally {
            if ( null != c ) {
                c.close();
                c = null;
            }
        }

        // Each cached folder was selected with cloud_type = login.code, so the first branch
        // applies to all of them when login.code is 8 and to none otherwise. For code 8 any
        // nonzero hasfile fails; otherwise only the level bit counts, e.g. level 2 with hasfile 3
        // gives 3 & 2 = 2 and returns false, while hasfile 1 passes.
        for ( CloudFolder f : folderCache.values() ) {
            if (f.cloudType == 8) {
                if (f.hasFile != 0) {
                    result = false;
                    break;
                }
            } else if ((f.hasFile & login.level) != 0) {
                result = false;
                break;
            }
        }

        Calendar.getInstance().getTimeInMillis();

        return result;
    }

    /**
     * Deletes the thumbnail file at cacheDir + thumbnailPath, not the raw file. Returns true only
     * when that file existed and was removed; a null argument or an absent file gives false.
     */
    private static boolean deleteLocalFile (FileMetadata file) {
        File src = null;

        if ( null != file ) {
            src = new File( DataProviderConstants.cacheDir + file.thumbnailPath );
            if ( src.exists() ) {
                return src.delete();
            }
        }
        return false;
    }

    /**
     * Reconciles the account's file rows of mimetype login.level with a complete cloud file list.
     * A local row is kept only when a cloud file has the same cloud id, folder cloud id and modify
     * time; other local rows are deleted with their thumbnails and other cloud files are inserted,
     * so changed or moved files are replaced rather than updated. Returns only the number of rows
     * inserted.
     */
    @SuppressLint("UseSparseArrays")
    public static int syncFiles(ContentResolver resolver,
            List<FileMetadata> cloudFiles, PairInfo login) throws OperationApplicationException, RemoteException {
        int result = 0;
        Cursor c = null;
        FileMetadata file = null;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        List<FileMetadata> localList = null;
        List<FileMetadata> matched = null;
        List<FileMetadata> inserted = new ArrayList<FileMetadata>();
        boolean check;

        //Clean local files first
        if ( null == cloudFiles || 0 == cloudFiles.size() ) {

            //delete all files if no files in the cloud:
            try {
                // With an empty cloud list, a delete is queued for each existing row of this
                // account and mimetype; inserted stays empty, so the insert step below runs with
                // no values, and thumbnails are not removed in this branch.
                c = resolver.query( TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                        "user_id = ? AND "
                        + "cloud_type = " + login.code + " AND mimetype = " + login.level, new String[] { login.label }, null );
                if ( null != c ) {
                    while ( c.moveToNext() ) {
                        operations.add(ContentProviderOperation.newDelete(TestCaseUris.fileUri).withSelection(
                                "_id = " + c.getInt( c.getColumnIndex( "_id" ) ), null).build());
                    }
                }
            } catch (Exception e) {
            } finally {
                if ( null != c ) {
                    c.close();
                    c = null;
                }
            }
        } else {

            //Collect local files for sync:
            localList = new ArrayList<FileMetadata>();
            try {
                // Same selection as the empty-list branch; here the rows become FileMetadata
                // objects for comparison.
                c = resolver.query( TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                        "user_id = ? AND "
                        + "cloud_type = " + login.code + " AND mimetype = " + login.level, new String[] { login.label }, null );
                if ( null != c ) {
                    while ( c.moveToNext() ) {
                        file = new FileMetadata();
                        file.id = c.getInt( c.getColumnIndex( "_id" ) );
                        file.cloudId = c.getString( c.getColumnIndex( "cloud_id" ) );
                        // folder_cloud_id is kept in mimeTypeDetail, the field that also carries a
                        // cloud file's folder cloud id, so local and cloud folders are compared
                        // through it.
                        file.mimeTypeDetail = c.getString( c.getColumnIndex( "folder_cloud_id" ) );
                        file.fileName = c.getString( c.getColumnIndex( "name" ) );
                        file.rawFilePath = c.getString( c.getColumnIndex( "rawfile" ) );
                        file.thumbnailPath = c.getString( c.getColumnIndex( "thumbnail" ) );
                        file.lastModifyTime = c.getLong( c.getColumnIndex( "lastmodifytime" ) );
                        localList.add(file);
                    }
                }
            } catch (Exception e) {
                // A failure reading local rows returns 0 before anything is queued.
                return result;
            } finally {
                if ( null != c ) {
                    c.close();
                    c = null;
                }
            }

            //Find deleted and do deletion
            matched = new ArrayList<FileMetadata>();
            // For each local row only the first cloud file with the same cloudId is examined, and
            // it is matched only when the modify times are equal; e.g. a file edited in the cloud
            // has a new time, is not matched, and so is deleted and inserted again below.
            for ( FileMetadata lf : localList ) {
                for ( FileMetadata cf : cloudFiles ) {
                    if ( DataProviderUtils.isEqual( lf.cloudId, cf.cloudId ) ) {
                        if ( lf.lastModifyTime == cf.lastModifyTime ) {
                            matched.add( cf );
                        }
                        break;
                    }
                }
            }

            // A local row survives only if a matched cloud file has both its cloudId and its
            // folder cloud id, so a file moved to another folder is removed here and re-added
            // under the new folder.
            for ( FileMetadata lf : localList ) {
                check = true;
                for ( FileMetadata mf : matched ) {
                    if ( DataProviderUtils.isEqual( lf.cloudId, mf.cloudId ) && DataProviderUtils.isEqual( lf.mimeTypeDetail, mf.mimeTypeDetail ) ) {
                        check = false;
                        break;
                    }
                }
                // The row delete is only queued, but the thumbnail is removed right away, before
                // the batch runs, through deleteLocalFile with no check for other rows sharing the
                // cloud id.
                if ( check ) {
                    //Add to delete operations:
                    operations.add(ContentProviderOperation.newDelete(TestCaseUris.fileUri).withSelection(
                            "_id = " + lf.id, null).build());
                    //Delete local file:
                    deleteLocalFile(lf);
                }
            }

            //Find inserted:
            for ( FileMetadata cf : cloudFiles ) {
                // Cloud files whose cloudId and folder cloud id pair is not among the matched ones
                // go to the insert list; that covers new files and changed or moved ones whose old
                // row was queued for deletion above.
                check = true;
                for ( FileMetadata mf : matched ) {
                    if (  DataProviderUtils.isEqual( cf.cloudId, mf.cloudId ) && DataProviderUtils.isEqual( cf.mimeTypeDetail, mf.mimeTypeDetail ) ) {
                        //cloudId and folderId are the same data key values:
                        check = false;
                        break;
                    }
                }
                if ( check ) {
                    inserted.add( cf );
                }
            }
        }

        //Update the local database:
        resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        //Insert new files:
        HashMap<String, Integer> folderIds = getFolderIdMap(resolver, login);
        // Folder ids are resolved after the deletes are applied; each new row's folderid is the
        // local _id of the account's folder whose cloud_id equals the file's folder cloud id.
        ContentValues[] values = new ContentValues[inserted.size()];
        for (int i = 0; i < inserted.size(); i++) {
            file = inserted.get(i);
            // Every inserted file's folder cloud id (mimeTypeDetail) must already be a cloud_id in
            // this account's folder table. Otherwise get returns null and unboxing it throws
            // NullPointerException.
            file.folderId = folderIds.get(file.mimeTypeDetail).intValue();
            values[i] = fileToValues(file);
        }
        // The returned count is this bulk insert's row count; the deletes applied above are not
        // included.
        result += resolver.bulkInsert( TestCaseUris.fileUri, values );

        Log.v("DataProviderHelper", "updateFiles: successed count - " + result);

        //Update mimetype in table folder:
        operations.clear();
        // Recomputes each folder's hasfile as the OR of its files' mimetypes, with one update per
        // folder that has file rows; folders with no file rows get no entry and keep their stored
        // value.
        SparseIntArray fifbf = getFileTypeMaskByFolder(resolver, login);
        for (int i = 0; i < fifbf.size(); i++) {
            operations.add(ContentProviderOperation.newUpdate(TestCaseUris.folderUri).withValue(
                    "hasfile", fifbf.valueAt(i) ).withSelection("_id = " + fifbf.keyAt(i),
                    null ).build());
        }
        resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        // Only the file URI is notified, although hasfile in the folder table was just updated.
        notifyUri(resolver, TestCaseUris.fileUri);
        return result;
    }

    /**
     * Like syncFoldersWithState for files: appends to tmp_file, then runs the reconcile only with
     * the end page (state End). Returns only the temp rows inserted by this call, and clears the
     * caller's list.
     */
    public static int syncFilesWithState(ContentResolver resolver,
            List<FileMetadata> cloudFiles, PairInfo login, SyncState state) throws OperationApplicationException, RemoteException {
        int result = 0;
        Cursor c = null;
        ContentValues[] values = null;
        HashSet<CloudItem> dataIndexSet = null;
        List<CloudItem> indexList = null;

        Calendar.getInstance().getTimeInMillis();

        // Each page goes to tmp_file as full file values plus three extra columns: ext holds the
        // folder cloud id, ext1 the user id and ext2 the cloud type, and temp rows are later
        // selected and deleted by ext1 and ext2.
        if (null != cloudFiles && cloudFiles.size() > 0) {
            values = new ContentValues[cloudFiles.size()];
            for (int i = 0; i < cloudFiles.size(); i++) {
                values[i] = fileToValues(cloudFiles.get(i));
                // This overwrites the ext value that fileToValues copied from file.ext.
                values[i].put("ext", cloudFiles.get(i).mimeTypeDetail);
                values[i].put("ext1", login.label);
                values[i].put("ext2", login.code);
            }

            result += resolver.bulkInsert( TestCaseUris.tmpFileUri, values );
            for (FileMetadata uf : cloudFiles) {
                uf = null;
            }
            // As with folders, the caller's list is emptied once its page is stored.
            cloudFiles.clear();
            cloudFiles = null;
            Arrays.fill(values, null);
            System.gc();
        }

        // Before the End call only tmp_file grows; the file table is untouched.
        if ( state != SyncState.End ) {
            return result;
        }

        //Sync all files done, continue final process:
        dataIndexSet = new HashSet<CloudItem>();
        try {
            // Reads every buffered row of this account, including rows from earlier pages and from
            // any earlier sync that did not reach End.
            c = resolver.query( TestCaseUris.tmpFileUri,
                    new String[] { "_id", "cloud_id", "lastmodifytime", "ext" },
                    "ext1 = ? AND ext2 = " + login.code, new String[] { login.label }, null );
            if ( null != c ) {
                while ( c.moveToNext() ) {
                    CloudItem entry = new CloudItem();
                    entry.id = c.getInt( 0 );
                    entry.cloudId = c.getString( 1 );
                    entry.lastModifyTime = c.getLong( 2 );
                    // The folder cloud id comes back from ext, and id is the temp row's _id, which
                    // syncFileRecords later uses to fetch the full row.
                    entry.folderCloudId = c.getString( 3 );
                    dataIndexSet.add(entry);
                }
            }
        } catch (Exception e) {
        } finally {
            if ( null != c ) {
                c.close();
                c = null;
            }
        }

        //Sync local file records against the collected temp records:
        indexList = new ArrayList<CloudItem>(dataIndexSet);
        // Has to run before the temp rows are deleted below, since syncFileRecords rereads each
        // row it inserts by its tmp_file _id; its count is not added to result.
        syncFileRecords(resolver, indexList, login);
        for ( CloudItem ufm : dataIndexSet ) {
            ufm = null;
        }
        dataIndexSet.clear();
        dataIndexSet = null;
        indexList = null;
        System.gc();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Drops all of this account's temp file rows, selected by ext1 and ext2.
        operations.add(ContentProviderOperation.newDelete(TestCaseUris.tmpFileUri).withSelection(
                "ext1 = ? AND ext2 = " + login.code, new String[] { login.label } ).build());
        resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        //END - final stage
        Calendar.getInstance().getTimeInMillis();

        return result;
    }

    /**
     * ORs the media bits of the regular files directly inside a directory, without descending into
     * subdirectories. Returns 0 for a path that is not a directory or cannot be listed.
     */
    public static int getFileTypeMaskInDirectory ( String path ) {
        File folder  = new File(path);
        int mask = 0;

        if ( folder.isDirectory() ) {
            File[] files = folder.listFiles();
            if ( null == files ) {
                return mask;
            }
            for ( int i = 0; i < files.length; i++ ) {
                if ( files[i].isFile() ) {
                    mask = mask | getMediaTypeFromName(files[i].getName());
                }
                // 7 is 1 | 2 | 4, every media bit, so once image, video and audio have all been
                // seen the rest of the listing cannot change the mask.
                if (mask == 7) {
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Maps a FileMetadata onto the file-table columns; no user_id or cloud_type is set here, and a
     * null file gives empty values.
     */
    private static ContentValues fileToValues ( FileMetadata file ) {
        ContentValues cv = new ContentValues();
        if (null != file) {
            cv.put("cloud_id", file.cloudId);
            cv.put("name", file.fileName);
            cv.put("folderid", file.folderId);
            cv.put("mimetype", file.mimeType);
            cv.put("mimetype_detail", file.mimeTypeDetail);
            cv.put("url_expired_time", file.urlExpiredTime);
            cv.put("thumbnail", file.thumbnailPath);
            cv.put("thumbnail_uri", file.thumbnailUri);
            cv.put("rawfile", file.rawFilePath);
            cv.put("rawfile_width", file.rawFileWidth);
            cv.put("rawfile_height", file.rawFileHeight);
            cv.put("rawfile_uri", file.rawFileUri);
            cv.put("linkuri", file.linkUri);
            cv.put("duration", file.duration);
            cv.put("artist", file.artist);
            cv.put("track_name", file.trackName);
            cv.put("album", file.album);
            cv.put("size", file.fileSize);
            cv.put("camera_make", file.cameraMake);
            cv.put("camera_model", file.cameraModel);
            cv.put("location_altitude", file.altitude);
            cv.put("location_latitude", file.latitude);
            cv.put("location_longitude", file.longitude);
            cv.put("lastmodifytime", file.lastModifyTime);
            cv.put("createtime", file.createTime);
            cv.put("verify", file.verify);
            cv.put("ext", file.ext);
        }
        return cv;
    }

    /**
     * Maps each cloud_id of the account's folders to its local _id. Rows with a null or empty
     * cloud_id are skipped, a later row with the same cloud_id replaces an earlier one, and a
     * query failure leaves whatever was read, possibly an empty map.
     */
    private static HashMap<String, Integer> getFolderIdMap ( ContentResolver resolver, PairInfo login ) {
        Cursor c = null;
        String key = null;
        int id = 0;

        HashMap<String, Integer> idMap = new HashMap<String, Integer>();
        try {
            c = resolver.query(TestCaseUris.folderUri, new String[] { "_id", "cloud_id" },
                    "user_id = ? AND cloud_type = " + login.code, new String[] { login.label }, null);
            if ( null != c ) {
                while (c.moveToNext()) {
                    id = c.getInt( 0 );
                    key = c.getString( 1 );
                    if (null != key && key.length() > 0) {
                        idMap.put(key, id);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if ( null != c ) {
                c.close();
                c = null;
            }
        }

        return idMap;
    }

    /**
     * Same lookup as getFolderFiles, but returns every matching file with only id, cloud id and
     * name, without the thumbnail check.
     */
    public static List<FileMetadata> getFolderFilesBrief (ContentResolver resolver,
            int folderId, PairInfo login) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = resolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                    "folder_id = " + folderId + " AND mimetype = " + login.level, null, null );
            if ( null != c ) {
                while (c.moveToNext()) {
                    ids.add(c.getInt( c.getColumnIndex( "_id" )));
                }
            }
        } catch (Exception e) {
        } finally {
            if (null != c) {
                c.close();
                c = null;
            }
        }

        return getFilesBriefByIds(resolver, ids);
    }

    /**
     * Merges a first cloud folder listing into the table through folderCache, which
     * areAllFoldersMatched must already have filled. Cached folders lacking the login.level bit
     * are updated in one batch; uncached ones are inserted immediately, one insert each. Returns
     * updates applied plus inserts made; a null or empty list returns 0 with no change.
     */
    public static int insertFoldersFirstFetch( ContentResolver resolver,
            List<CloudFolder> cloudFolders, PairInfo login ) throws OperationApplicationException, RemoteException {
        int result = 0;
        int count = 0;

        Calendar.getInstance().getTimeInMillis();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if ( null != cloudFolders && cloudFolders.size() != 0) {

            ContentValues cv = null;
            for ( CloudFolder folder : cloudFolders ) {
                //Update entry directly:
                if (folderCache.keySet().contains(folder.cloudId)) {
                    CloudFolder f = folderCache.get(folder.cloudId);
                    // Only folders without the bit are touched, and the bit is ORed in so other
                    // bits survive; e.g. hasfile 1 with level 2 becomes 3, while a folder already
                    // at 3 is skipped.
                    if ( ( f.hasFile & login.level ) == 0 ) {
                        // The cached object is changed too, so a repeated cloudId later in the
                        // same list sees the bit set and is skipped.
                        f.hasFile = f.hasFile | login.level;
                        //Bulk update operations:
                        operations.add(ContentProviderOperation.newUpdate( TestCaseUris.folderUri ).withSelection(
                                "_id = " + f.id, null ).withValue(
                                "name", folder.name ).withValue(
                                "lastmodifytime", folder.lastModifyTime ).withValue(
                                "createtime", folder.createTime ).withValue(
                                "cover_cloud_id", folder.coverCloudId ).withValue(
                                "hasfile", f.hasFile ).build());
                    }
                } else {
                    //Insert entry directly:
                    cv = folderToValues(folder, login);
                    // The new row's _id is parsed from the last path segment of the URI returned
                    // by insert, so this relies on the provider returning a URI that ends in the
                    // numeric id.
                    Uri uri = resolver.insert( TestCaseUris.folderUri, cv );
                    int id = Integer.parseInt( uri.getLastPathSegment() );
                    folder.id = id;
                    // The inserted CloudFolder, now carrying its _id, is cached so
                    // insertFilesWithFolderIds can give its files a folder id.
                    folderCache.put(folder.cloudId, folder);
                    count++;
                }
            }

            // Updates are applied only after all inserts; failures from either reach the caller.
            ContentProviderResult[] results = resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
            notifyUri(resolver, TestCaseUris.folderUri);

            result = results != null ? results.length : 0;
            result += count;
            Log.v("DataProviderHelper", "insertFoldersFromFirstFetch: successed count - " + result);

            Calendar.getInstance().getTimeInMillis();
        }

        return result;
    }

    /**
     * Builds a map from folder _id to the OR of the mimetype values of that folder's file rows,
     * over all files of the account whatever their mimetype. A query failure leaves the masks
     * gathered so far.
     */
    private static SparseIntArray getFileTypeMaskByFolder ( ContentResolver resolver, PairInfo login ) {
        SparseIntArray result = new SparseIntArray();
        Cursor c = null;
        try {
            c = resolver.query( TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                    "user_id = ? AND "
                    + "cloud_type = " + login.code, new String[] { login.label }, null );
            if ( null != c ) {
                int folderId;
                int mimeType;
                while ( c.moveToNext() ) {
                    folderId = c.getInt( c.getColumnIndex( "folder_id" ) );
                    mimeType = c.getInt( c.getColumnIndex( "mimetype" ) );
                    // e.g. folder 5 with files of mimetype 1, 1 and 4 ends at 5: the first file
                    // stores its mimetype as is, later ones are ORed into it.
                    if ( result.indexOfKey( folderId ) != -1 ) {
                        mimeType = result.get(folderId) | mimeType;
                        result.put(folderId, mimeType);
                    } else {
                        result.put(folderId, mimeType);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if ( null != c ) {
                c.close();
                c = null;
            }
        }

        return result;
    }

    /**
     * Loads the given file ids in chunks of 200 and returns those whose expected thumbnail is not
     * in the cache directory, each carrying that expected path in thumbnailPath. Rows whose
     * thumbnail file exists but whose stored thumbnail column differs are rewritten through
     * updateThumbnails instead of being returned. Null or empty ids give an empty list.
     */
    public static List<FileMetadata> getMissingLocalFiles (ContentResolver resolver, List<Integer> ids) {
        Cursor c = null;
        FileMetadata file = null;
        List<FileMetadata> updatedThumbs = null;
        Calendar.getInstance().getTimeInMillis();

        List<FileMetadata> result = new ArrayList<FileMetadata>();
        if ( null != ids) {
            int size = ids.size();
            String selection = "";
            for (int i = 0; i < size; i++) {
                if ( selection.length() == 0 ) {
                    selection += "_id = " + String.valueOf(ids.get(i));
                } else {
                    selection += " OR _id = " + String.valueOf(ids.get(i));
                }
                // Flushes at every 200th id and at the last; e.g. 250 ids run two queries, of 200
                // and 50 ids.
                if ( i % 200 == 199 || i == size - 1 ) {
                    try {
                        c = resolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                                selection, null, null );
                        if ( null != c ) {
                            while (c.moveToNext()) {
                                file = new FileMetadata();
                                file.id = c.getInt( c.getColumnIndex( "_id" ) );
                                file.cloudId = c.getString( c.getColumnIndex( "cloud_id" ) );
                                file.fileName = c.getString( c.getColumnIndex( "name" ) );
                                String uid = c.getString( c.getColumnIndex( "user_id" ) );
                                int cloudType = c.getInt( c.getColumnIndex( "cloud_type" ) );
                                // The expected path is derived from the row's user id, cloud id
                                // and cloud type, not read from the stored thumbnail column.
                                file.thumbnailPath =  "/clouds/" + DataProviderUtils.getThumbnailFileName(uid, file.cloudId, cloudType);
                                if ( new File( DataProviderConstants.cacheDir + file.thumbnailPath ).exists() ) {
                                    // A row whose stored thumbnail value is null or different from
                                    // the expected path is queued so its column is rewritten to
                                    // that path.
                                    if (!file.thumbnailPath.equals(c.getString( c.getColumnIndex( "thumbnail" ) ))) {
                                        if ( null == updatedThumbs ) {
                                            updatedThumbs = new ArrayList<FileMetadata>();
                                        }
                                        updatedThumbs.add(file);
                                    }
                                    // A file whose thumbnail already exists is left out of the
                                    // result whether or not its column needed rewriting.
                                    continue;
                                }
                                result.add(file);
                            }
                        }
                        selection = "";
                    } catch (Exception e) {
                    } finally {
                        if ( null != c ) {
                            c.close();
                            c = null;
                        }
                    }
                }
            }
        }

        try {
            // Failures while rewriting thumbnail columns are swallowed and do not affect the
            // returned list; a null list does nothing in updateThumbnails.
            updateThumbnails( resolver, updatedThumbs );
        } catch (Exception e) {
        }

        for (int i = 0; i < result.size(); i++) {
            file = result.get(i);
        }

        Calendar.getInstance().getTimeInMillis();
        return result;
    }

    /**
     * Loads id, cloud id and name for the given ids in chunks of 200, with no thumbnail check. Ids
     * that match no row are absent from the result, whose order follows the rows returned per
     * chunk.
     */
    public static List<FileMetadata> getFilesBriefByIds (ContentResolver resolver, List<Integer> ids) {
        Cursor c = null;
        FileMetadata file = null;
        Calendar.getInstance().getTimeInMillis();

        List<FileMetadata> result = new ArrayList<FileMetadata>();
        if ( null != ids) {
            int size = ids.size();
            String selection = "";
            for (int i = 0; i < size; i++) {
                if ( selection.length() == 0 ) {
                    selection += "_id = " + String.valueOf(ids.get(i));
                } else {
                    selection += " OR _id = " + String.valueOf(ids.get(i));
                }
                if ( i % 200 == 199 || i == size - 1 ) {
                    try {
                        c = resolver.query(TestCaseUris.fileUri, new String[] { "_id", "cloud_id", "name" },
                                selection, null, null );
                        if ( null != c ) {
                            while (c.moveToNext()) {
                                file = new FileMetadata();
                                file.id = c.getInt( 0 );
                                file.cloudId = c.getString( 1 );
                                file.fileName = c.getString( 2 );
                                result.add(file);
                            }
                        }
                        selection = "";
                    } catch (Exception e) {
                    } finally {
                        if ( null != c ) {
                            c.close();
                            c = null;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < result.size(); i++) {
            file = result.get(i);
        }

        Calendar.getInstance().getTimeInMillis();
        return result;
    }

    /**
     * Inserts a first cloud file listing through insertFilesWithFolderIds, in chunks once the list
     * has more than 2000 entries. Each file's folder has to be in folderCache already.
     */
    public static int insertFilesBatched ( ContentResolver resolver,
            List<FileMetadata> cloudFiles, PairInfo login ) {
        int result = 0;

        Calendar.getInstance().getTimeInMillis();

        if ( null != cloudFiles && cloudFiles.size() != 0) {
            List<FileMetadata> subList = null;
            if ( cloudFiles.size() > 2000 ) {
                subList = new ArrayList<FileMetadata>();
                for ( int i = 0; i < cloudFiles.size(); i++ ) {
                    subList.add( cloudFiles.get(i) );
                    // A chunk is flushed at i % 2000 == 0 and at the last index, so the first
                    // chunk holds one file; e.g. 4500 files are inserted as 1, 2000, 2000 and 499.
                    if ( i % 2000 == 0 || i == cloudFiles.size() - 1 ) {
                        result += insertFilesWithFolderIds ( resolver, subList, login );
                        subList.clear();
                    }
                }
            } else {
                // The caller's own list is passed here, so insertFilesWithFolderIds empties it; in
                // the chunked branch only the private sublist is emptied.
                result += insertFilesWithFolderIds ( resolver, cloudFiles, login );
            }
            Calendar.getInstance().getTimeInMillis();
        }

        return result;
    }

    /**
     * Writes each file's thumbnailPath into the thumbnail column by _id in one batch and notifies
     * the file URI; null or empty input does nothing.
     */
    public static void updateThumbnails (ContentResolver resolver, List<FileMetadata> files)
            throws OperationApplicationException, RemoteException {
        Calendar.getInstance().getTimeInMillis();

        if ( null != files && files.size() != 0 ) {

            FileMetadata file = null;
            for (int i = 0; i < files.size(); i++) {
                file = files.get(i);
            }

            //Update by _id:
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for ( FileMetadata fd : files ) {
                operations.add(ContentProviderOperation.newUpdate( TestCaseUris.fileUri ).withValue(
                        "thumbnail", fd.thumbnailPath ).withSelection(
                        "_id = " + fd.id, null ).build());
            }
            resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

            Calendar.getInstance().getTimeInMillis();
            notifyUri(resolver, TestCaseUris.fileUri);
        }
    }

    /**
     * Reconciles the account's folder rows against the buffered tmp_folder entries, with one
     * resolver call per change instead of a batch. Local folders absent from the temp data are
     * deleted with their file rows and unreferenced thumbnails, new entries are inserted and
     * matched ones are rewritten from their temp rows. Returns rows deleted plus temp rows
     * inserted or applied as updates, and empties the input list.
     */
    @SuppressLint("UseSparseArrays")
    private static int syncFolderRecords(ContentResolver resolver,
            List<DeviceEntry> dataIndex, PairInfo login) {
        int result = 0;
        Cursor c = null;
        boolean match;
        FileMetadata file = null;

        Calendar.getInstance().getTimeInMillis();

        //Important to process losses in tmp_folder table:
        if ( null == dataIndex || dataIndex.size() == 0 ) {

            //delete all folders if no folders in the tmp_folder:
            result += resolver.delete( TestCaseUris.folderUri, "user_id = ? AND "
                    + "cloud_type = " + login.code + " AND "
                    + "hasfile = " + login.level, new String[] { login.label } );
            // With no temp entries, only folders whose hasfile equals login.level are removed, and
            // the count is the number of rows resolver.delete reports.
            return result;
        } else {
            for (DeviceEntry uid : dataIndex) {
            }

            //Create comparing list from database:
            List<DeviceEntry> localList = new ArrayList<DeviceEntry>();
            List<DeviceEntry> matchedIds = new ArrayList<DeviceEntry>();
            try {
                // Reads every folder of the account whatever its hasfile; a failure returns the
                // current count, 0, before any change.
                c = resolver.query( TestCaseUris.folderUri, new String[] { "_id", "cloud_id", "hasfile"},
                        "user_id = ? AND cloud_type = " + login.code, new String[] { login.label }, null );
                if ( null != c ) {
                    while ( c.moveToNext() ) {
                        DeviceEntry e = new DeviceEntry();
                        e.id = c.getInt( 0 );
                        e.cloudId = c.getString( 1 );
                        e.hasFile = c.getInt( 2 );
                        localList.add(e);
                    }
                }
            } catch (Exception e) {
                return result;
            } finally {
                if ( null != c ) {
                    c.close();
                    c = null;
                }
            }

            //Find deleted ids and do deletion:
            for ( DeviceEntry lf2 : localList ) {
                match = true;
                // The first temp entry with an equal cloudId is recorded as matched; an entry is
                // recorded more than once if several local rows share its cloudId.
                for ( DeviceEntry uid : dataIndex ) {
                    if ( DataProviderUtils.isEqual( lf2.cloudId, uid.cloudId ) ) {
                        match = false;
                        matchedIds.add(uid);
                        break;
                    }
                }
                if ( match ) {
                    //Filter out folders with files of other cloud types:
                    if (lf2.hasFile != 0 && lf2.hasFile != login.level) {
                        // As in syncFolders, an unlisted folder whose hasfile is nonzero and not
                        // login.level is kept.
                        continue;
                    }

                    //Delete folder directly:
                    result += resolver.delete( TestCaseUris.folderUri, "_id = " + lf2.id, null );
                    // The folder row is deleted before its files; the files are still found by
                    // folderid equal to the deleted _id, each is removed at once, and thumbnails
                    // still referenced by another row of the account are kept.
                    c = null;
                    try {
                        c = resolver.query( TestCaseUris.internalFileUri,
                                new String[] { "_id", "cloud_id", "thumbnail" }, "folderid = " + lf2.id, null, null );
                        if ( null != c ) {
                            while ( c.moveToNext() ) {
                                file = new FileMetadata();
                                file.id = c.getInt(0);
                                file.cloudId = c.getString(1);
                                file.thumbnailPath = c.getString(2);
                                //Delete the db record first:
                                resolver.delete( TestCaseUris.fileUri, "_id = " + file.id, null );
                                //Delete the local raw file if needed:
                                deleteLocalFileIfUnreferenced(resolver, login, file);
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (null != c) {
                            c.close();
                            c = null;
                        }
                    }
                }
            }

            //Find inserted and do insertion:
            for ( DeviceEntry uid : dataIndex ) {
                // Temp entries whose cloudId matched no local folder are inserted, so two such
                // entries with the same new cloudId both become rows.
                match = true;
                for ( DeviceEntry matched : matchedIds ) {
                    if ( DataProviderUtils.isEqual( uid.cloudId, matched.cloudId ) ) {
                        match = false;
                        break;
                    }
                }
                if ( match ) {
                    c = null;
                    try {
                        // The full folder columns are read back from tmp_folder by the temp _id
                        // kept in the entry.
                        c = resolver.query( TestCaseUris.tmpFolderUri, FolderColumns.COLUMNS, "_id = " + uid.id,
                                null, null );
                        if ( null != c ) {
                            if ( c.moveToFirst() ) {
                                //Insert folder directly:
                                ContentValues cv = accountValuesFromCursor(c, login);
                                resolver.insert (TestCaseUris.folderUri, cv);
                                cv.clear();
                                // result grows by one for each temp row found and inserted.
                                result++;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (null != c) {
                            c.close();
                            c = null;
                        }
                    }
                }
            }

            //Find existed and do update
            for ( DeviceEntry uid : matchedIds ) {
                c = null;
                try {
                    // Matched entries are rewritten from their temp rows; the update selects by
                    // cloud_id and account, so every local row sharing that cloud_id is changed.
                    c = resolver.query( TestCaseUris.tmpFolderUri, FolderColumns.COLUMNS,
                            "_id = " + uid.id, null, null );
                    if ( null != c ) {
                        if ( c.moveToFirst() ) {
                            //Update folder directly:
                            ContentValues cv = accountValuesFromCursor(c, login);

                            // accountValuesFromCursor sets hasfile to login.level, so this update
                            // replaces the folder's previous hasfile mask.
                            resolver.update(TestCaseUris.folderUri, cv, "cloud_id = ? AND user_id = ? AND cloud_type = " + login.code, new String[] { uid.cloudId, login.label });
                            cv.clear();
                            // Counted once per temp row read, not per row the update changed.
                            result++;
                        }
                        c.close();
                        c = null;
                    }
                } catch (Exception e) {
                } finally {
                    if (null != c) {
                        c.close();
                        c = null;
                    }
                }
            }

            notifyUri(resolver, TestCaseUris.folderUri);
            Log.v("DataProviderHelper", "updateFolders: successed count - " + result);
            for ( DeviceEntry uid : dataIndex ) {
                uid = null;
            }
            // Empties the caller's list; syncFoldersWithState passes a copy of its set.
            dataIndex.clear();
            dataIndex = null;
            Calendar.getInstance().getTimeInMillis();
            return result;
        }
    }

    /**
     * Writes each file's fileSize into the size column by _id in one batch, then notifies the file
     * URI; null or empty input does nothing.
     */
    public static void updateFileSizes (ContentResolver resolver, List<FileMetadata> files)
            throws OperationApplicationException, RemoteException {
        Calendar.getInstance().getTimeInMillis();

        if ( null != files && files.size() != 0 ) {

            FileMetadata file = null;

            for (int i = 0; i < files.size(); i++) {
                file = files.get(i);
            }

            //Update by _id:
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for ( FileMetadata fd : files ) {
                operations.add(ContentProviderOperation.newUpdate( TestCaseUris.fileUri ).withValue(
                        "size", fd.fileSize ).withSelection(
                        "_id = " + fd.id, null ).build());
            }
            resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);


            Calendar.getInstance().getTimeInMillis();
            notifyUri(resolver, TestCaseUris.fileUri);
        }
    }

    /**
     * Reconciles the account's file rows against the buffered tmp_file entries, each carrying a
     * temp _id, cloud id, modify time and folder cloud id. Unmatched local rows are deleted with
     * their thumbnails, unmatched entries are copied from tmp_file into the file table with a
     * resolved folder id, and hasfile masks are recomputed. Returns batch operations applied plus
     * rows bulk-inserted, and empties the input list.
     */
    @SuppressLint("UseSparseArrays")
    private static int syncFileRecords (ContentResolver resolver, List<CloudItem> cloudFiles, PairInfo login )
            throws OperationApplicationException, RemoteException {

        int result = 0;
        int count = 0;
        Cursor c = null;
        ContentProviderResult[] results = null;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        List<CloudItem> matched = null;
        List<CloudItem> inserted = new ArrayList<CloudItem>();
        boolean check;

        //Should also consider a cloud folder loss for rare cases :
        if ( null == cloudFiles || 0 == cloudFiles.size() ) {
            c = null;
            //delete all files if no files in the cloud:
            try {
                // With no entries, each file of the account whose mimetype equals login.level is
                // queued for deletion and nothing is inserted; thumbnails are kept in this branch.
                c = resolver.query(TestCaseUris.fileUri, new String[] { "_id" }, "user_id = ? AND "
                        + "cloud_type = " + login.code + " AND mimetype = " + login.level, new String[] { login.label }, null);
                if (null != c) {
                    while (c.moveToNext()) {
                        operations.add(ContentProviderOperation.newDelete( TestCaseUris.fileUri )
                                .withSelection( "_id = " + c.getInt( 0 ), null ).build());
                    }
                }
            } catch (Exception e) {

            } finally {
                if (null != c) {
                    c.close();
                    c = null;
                }
            }
        } else {
            CloudItem file = null;
            FileMetadata local = null;
            matched = new ArrayList<CloudItem>();
            List<CloudItem> localList = new ArrayList<CloudItem>();

            // For cloud type 8 local rows of every mimetype take part in the comparison and can be
            // deleted; for other types only rows with mimetype login.level do.
            if (login.code == 8) {
                c = resolver.query(TestCaseUris.fileUri, new String[] {
                        "_id", "cloud_id",
                        "lastmodifytime", "folder_cloud_id" },
                        "user_id = ? AND cloud_type = " + login.code, new String[] { login.label }, null);

            } else {
                //Create comparer by step 1 data:
                c = resolver.query(TestCaseUris.fileUri, new String[] {
                        "_id", "cloud_id",
                        "lastmodifytime", "folder_cloud_id" },
                        "user_id = ? AND cloud_type = " + login.code + " AND "
                        + "mimetype = " + login.level, new String[] { login.label }, null);
            }

            if ( null != c ) {
                try {
                    while (c.moveToNext()) {
                        file = new CloudItem();
                        file.id = c.getInt( 0 );
                        file.cloudId = c.getString( 1 );
                        file.lastModifyTime = c.getLong( 2 );
                        file.folderCloudId = c.getString( 3 );
                        localList.add(file);
                        //Collect files for comparing:
                        for ( CloudItem cf : cloudFiles ) {
                            // Same match rule as syncFiles: only the first entry with the cloud id
                            // is examined, and it counts only if the modify times are equal.
                            if ( DataProviderUtils.isEqual( file.cloudId, cf.cloudId ) ) {
                                if ( file.lastModifyTime == cf.lastModifyTime ) {
                                    matched.add( cf );
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {

                } finally {
                    if ( null != c ) {
                        c.close();
                        c = null;
                    }
                }
            }

            //Find lost ids and do deletion
            for ( CloudItem lf : localList ) {
                // A local row is kept only when a matched entry has the same cloud id and folder
                // cloud id; otherwise its delete is queued and its thumbnail file removed now.
                check = true;
                for ( CloudItem uf : matched ) {
                    if ( DataProviderUtils.isEqual( lf.cloudId, uf.cloudId )
                            && DataProviderUtils.isEqual( lf.folderCloudId, uf.folderCloudId ) ) {
                        check = false;
                        break;
                    }
                }
                if ( check ) {
                    //Do deletion:
                    operations.add(ContentProviderOperation.newDelete( TestCaseUris.fileUri )
                            .withSelection( "_id = " + lf.id, null ).build());
                    try {
                        // The thumbnail path is read through internalFileUri by _id before the
                        // queued delete is applied, and the file is removed with no check for
                        // other rows sharing the cloud id.
                        c = resolver.query( TestCaseUris.internalFileUri, new String[] { "thumbnail" },
                                "_id = " + lf.id, null, null );
                        if ( null != c ) {
                            if ( c.moveToFirst() ) {
                                local = new FileMetadata();
                                local.thumbnailPath = c.getString(0);
                                deleteLocalFile(local);
                            }
                            c.close();
                            c = null;
                        }
                    } catch (Exception e) {
                    } finally {
                        if ( null != c ) {
                            c.close();
                            c = null;
                        }
                    }
                }
            }

            //Generate insert list:
            for ( CloudItem nf : cloudFiles ) {
                // New entries, plus changed or moved ones whose old row was queued for deletion,
                // go to the insert list.
                check = true;
                for ( CloudItem lf : matched ) {
                    if ( DataProviderUtils.isEqual( nf.cloudId, lf.cloudId )
                            && DataProviderUtils.isEqual( nf.folderCloudId, lf.folderCloudId ) ) {
                        check = false;
                        break;
                    }
                }
                if ( check ) {
                    inserted.add(nf);
                }
            }

        }

        // Applies the queued deletes; results.length adds one per operation to count.
        results = resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        if ( null != results ) {
            count += results.length;
        }

        //Insert new cloud data into the file table:
        HashMap<String, Integer> folderIds = getFolderIdMap(resolver, login);
        // One slot per entry to insert; a slot stays null when its temp row is not found or has an
        // empty ext.
        ContentValues[] values = new ContentValues[inserted.size()];
        for (int i = 0; i < inserted.size(); i++) {
            int index = 0;
            if ( inserted.size() > 0 ) {
                // The entry's id is the tmp_file _id, not a file-table id.
                index = inserted.get(i).id;
            }

            c = null;
            try {
                c = resolver.query( TestCaseUris.tmpFileUri, FileColumns.COLUMNS, "_id = " + index, null, null );
                if ( null != c ) {

                    if ( c.moveToFirst() ) {
                        String folderCloudId = c.getString( c.getColumnIndex( "ext" ) );
                        // ext holds the folder cloud id; the folderid copied from the temp row is
                        // then replaced with the local folder _id from folderIds, which is null
                        // when no folder of the account has that cloud id.
                        if ( null != folderCloudId && folderCloudId.length() > 0 ) {
                            //Bulk insert:
                            values[i] = folderValuesFromCursor(c);

                            //Generate folder_id for updated files
                            values[i].put("folderid", folderIds.get(folderCloudId));
                        }
                    }

                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            } finally {
                if ( null != c ) {
                    c.close();
                    c = null;
                }
            }
        }

        // result is the number of applied delete operations plus the rows bulkInsert reports.
        int updated = resolver.bulkInsert( TestCaseUris.fileUri, values);
        result = count + updated;
        Log.v("DataProviderHelper", "updateFiles: successed count - " + result);

        //Update mimetype in table folder:
        operations.clear();
        // As in syncFiles, hasfile is recomputed only for folders that still have file rows.
        SparseIntArray fifbf = getFileTypeMaskByFolder(resolver, login);
        for (int i = 0; i < fifbf.size(); i++) {
            operations.add(ContentProviderOperation.newUpdate(TestCaseUris.folderUri).withValue(
                    "hasfile", fifbf.valueAt(i) ).withSelection("_id = " + fifbf.keyAt(i),
                    null ).build());
        }
        resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        //Notify observers:
        notifyUri(resolver, TestCaseUris.fileUri);
        for ( CloudItem uid : cloudFiles ) {
            uid = null;
        }
        // Empties the caller's list; syncFilesWithState passes a copy of its set.
        cloudFiles.clear();
        cloudFiles = null;

        return result;
    }

    /**
     * Writes each file's rawFileUri into rawfile_uri by _id in one batch and notifies the file
     * URI; null or empty input does nothing.
     */
    public static void updateRawfileUris (ContentResolver resolver, List<FileMetadata> files ) throws OperationApplicationException,
    RemoteException {
        Calendar.getInstance().getTimeInMillis();

        if ( null != files && files.size() != 0 ) {

            FileMetadata file = null;

            for (int i = 0; i < files.size(); i++) {
                file = files.get(i);
            }

            //Update by _id:
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for ( FileMetadata fd : files ) {
                operations.add(ContentProviderOperation.newUpdate( TestCaseUris.fileUri ).withValue(
                        "rawfile_uri", fd.rawFileUri ).withSelection(
                        "_id = " + fd.id, null ).build());
            }
            resolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

            notifyUri( resolver, TestCaseUris.fileUri );
            Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Sets each file's folderId from folderCache by its folder cloud id (mimeTypeDetail),
     * bulk-inserts, then clears the caller's list. Requires folderCache to be non-null.
     */
    private static int insertFilesWithFolderIds (ContentResolver resolver,
            List<FileMetadata> cloudFiles, PairInfo login) {
        int result = 0;

        Calendar.getInstance().getTimeInMillis();

        if ( null != cloudFiles && cloudFiles.size() != 0) {
            CloudFolder folder = null;
            ContentValues[] files = new ContentValues[cloudFiles.size()];
            FileMetadata file = null;
            for (int i = 0; i < cloudFiles.size(); i++) {
                file = cloudFiles.get(i);
                // Only files whose folder cloud id is a key of folderCache get a folderId and
                // values; the others leave their slot in files null.
                folder = folderCache.get(file.mimeTypeDetail);
                if ( null != folder ) {
                    file.folderId = folder.id;
                    files[i] = fileToValues(file);
                }
            }
            // The count comes from this single bulkInsert of the whole array.
            result += resolver.bulkInsert( TestCaseUris.fileUri, files );
            Log.v("DataProviderHelper", "insertFilesFromFirstFetch2: successed count - " + result);
            for ( FileMetadata cf : cloudFiles ) {
                cf = null;
            }
            cloudFiles.clear();
            cloudFiles = null;
            Arrays.fill(files, null);
            files = null;
            System.gc();

            //Notify observer to update files:
            notifyUri(resolver, TestCaseUris.fileUri);
        }

        return result;
    }

    /**
     * Loads cloud id, folder cloud id and name with one query per id, keeping the order of ids and
     * skipping ids with no row; a failed query skips only that id.
     */
    public static List<FileMetadata> getFilesByIdsBasic (ContentResolver resolver,
            List<Integer> ids) {
        Cursor c = null;
        List<FileMetadata> result = new ArrayList<FileMetadata>();
        FileMetadata file = null;
        if ( null != ids && ids.size() > 0 ) {
            for ( int id : ids ) {
                try {
                    c = resolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS,
                            "_id = " + id, null, null );
                    if ( null != c && c.moveToFirst() ) {
                        file = new FileMetadata();
                        file.id = id;
                        file.cloudId = c.getString( c.getColumnIndex( "cloud_id" ) );
                        // folder_cloud_id goes into mimeTypeDetail, the same field syncFiles uses
                        // for a file's folder cloud id.
                        file.mimeTypeDetail = c.getString( c.getColumnIndex( "folder_cloud_id" ) );
                        file.fileName = c.getString( c.getColumnIndex( "name" ) );
                        result.add(file);
                    }
                } catch (Exception e) {
                } finally {
                    if ( null != c ) {
                        c.close();
                    }
                }
            }
        }
        return result;
    }

}

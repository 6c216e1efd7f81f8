/*
 * Runs a fixed battery of self-tests against the DataProviderHelper routines, using the test-case
 * provider's folder and file URIs as a scratch database. Each database test empties the tables
 * with clearAllTables, then seeds folders and files built from random values through
 * ContentResolver inserts or applyBatch. It calls one helper, reads the rows back with a query and
 * compares them with what it seeded, appending one pass or fail line to a shared StringBuilder.
 * runAllTests calls the tests in order, posts a progress toast before each one through
 * ToastRunnable, shows the collected lines and the elapsed seconds in a dialog, and clears the
 * tables again. The provider tables are the only state the tests share.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.TestCaseUris;
import com.teltario.service.cloudstorage.dataprovider.model.CloudFolder;
import com.teltario.service.cloudstorage.dataprovider.model.FileMetadata;
import com.teltario.service.cloudstorage.dataprovider.model.PairInfo;
import com.teltario.service.cloudstorage.dataprovider.util.DataProviderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Self-test of the database helpers against the test-case provider; the results are shown in a dialog.
 */
public class DatabaseAutoTester{

    /**
     * Taken from the context in the constructor and used for every query, insert, batch and helper
     * call. The tests pass it the test-case URIs from TestCaseUris, so the rows they write sit
     * behind that provider.
     */
    private ContentResolver contentResolver;

    /**
     * Package-private rather than private so the anonymous Runnable inside ToastRunnable can read
     * it when building the toast. It is also the owner of the result dialog and the source of the
     * cache directory used by testFolderHasImg.
     */
    Context context;

    /**
     * Carries one progress message from runInThread to the main thread. It holds no other state,
     * and each instance is used for exactly one toast.
     */
    private class ToastRunnable implements Runnable{

        private String content;

        public ToastRunnable(String content) {
            super();
            this.content = content;
        }

        @Override
        public void run() {
            // The toast is shown on the main thread's looper, so this thread needs no looper of
            // its own and ends once it has handed the toast on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, content, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Starts a fresh thread for each message; the thread only posts the toast to the main looper
     * and ends. If runAllTests itself runs on the main thread, the posted toasts cannot appear
     * until it returns, because the main looper is busy running the tests.
     */
    private void runInThread(String content){
        new Thread(new ToastRunnable(content)).start();
    }

    /**
     * Fails fast on a null context, since both the resolver and the dialog depend on it. Any other
     * context is accepted, and its content resolver is fetched once and kept for the object's
     * lifetime.
     */
    public DatabaseAutoTester(Context context) throws Exception{
        if(context == null){
            throw new Exception("Context cannot be null.");
        }
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Fills every folder field with a value from Math.random(), which lies in [0, 1). An int field
     * scaled by 10000 therefore falls in 0..9999; for example 0.53817 gives 5381. The string
     * fields are the decimal text of a random double, which makes cloud ids distinct in practice.
     * Callers overwrite hasFile and sometimes id whenever the test depends on them.
     */
    private CloudFolder randomFolder(){
        CloudFolder folder = new CloudFolder();
        folder.id = (int)(Math.random() * 10000);
        folder.name = String.valueOf(Math.random());
        folder.hasFile = (int)(Math.random() * 10);
        folder.cloudId = String.valueOf(Math.random());
        folder.folderType = (int)(Math.random() * 10);
        folder.createTime = (long) (Math.random() * 100000);
        folder.lastModifyTime = (long) (Math.random() * 100000);
        folder.parentCloudId = String.valueOf(Math.random());
        folder.sortOrder = (int)(Math.random() * 10000);
        return folder;
    }
    /**
     * The label and code are the values toFolderValues writes as user_id and cloud_type, so they
     * are what ties seeded rows to this account. level is set to 0..9 here, but every test that
     * needs it sets it again before calling a helper.
     */
    private PairInfo randomAccount(){
        PairInfo account = new PairInfo();
        account.level = (int)(Math.random() * 10);
        account.text = String.valueOf(Math.random());
        account.code = (int)(Math.random() * 10);
        account.label = String.valueOf(Math.random());
        return account;
    }

    /**
     * Checks that getMediaTypeFromName maps every listed image extension to 1, every video extension to 2
     * and every audio extension to 4, and maps an unlisted one (".abc") to 0. Each loop stops at
     * its first mismatch; later loops still run but cannot set success back to true.
     */
    private void testGetMimeType(StringBuilder result){
        boolean success = true;
        for(String ext: DataProviderConstants.imageExtensions){
            if(1 == DataProviderHelper.getMediaTypeFromName("xxxx" + ext)){
                continue;
            }else{
                success = false;
                break;
            }
        }
        for(String ext: DataProviderConstants.videoExtensions){
            if(2 == DataProviderHelper.getMediaTypeFromName("xxxx" + ext)){
                continue;
            }else{
                success = false;
                break;
            }
        }
        for(String ext: DataProviderConstants.audioExtensions){
            if(4 == DataProviderHelper.getMediaTypeFromName("xxxx" + ext)){
                continue;
            }else{
                success = false;
                break;
            }
        }
        if(0 != DataProviderHelper.getMediaTypeFromName("xxxx.abc")){
            success = false;
        }
        // Each test reports in the same shape: the status word followed by ": " and the test name,
        // for example "Successed: getMimeType" and a newline. runAllTests joins these lines for
        // the dialog.
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": getMimeType\n");
    }

    /**
     * Gives every file field a random value so that any column written by toFileValues can be
     * compared after a round trip. The numeric ranges are arbitrary; latitude and longitude, for
     * example, run up to 100,000,000 and are not limited to real coordinates. Tests then set
     * folderId, mimeType, mimeTypeDetail or thumbnailPath to steer the helper under test.
     */
    private FileMetadata randomFile(){
        FileMetadata file = new FileMetadata();
        file.id = (int)(Math.random() * 10000);
        file.cloudId = String.valueOf(Math.random());
        file.fileName = String.valueOf(Math.random());
        file.folderId = (int)(Math.random() * 10000);
        file.mimeTypeDetail = String.valueOf(Math.random());
        file.mimeType = (int)(Math.random() * 10);
        file.thumbnailPath = String.valueOf(Math.random());
        file.thumbnailUri = String.valueOf(Math.random());
        file.rawFilePath = String.valueOf(Math.random());
        file.rawFileWidth = (int)(Math.random() * 1000);
        file.rawFileHeight = (int)(Math.random() * 1000);
        file.rawFileUri = String.valueOf(Math.random());
        file.linkUri = String.valueOf(Math.random());
        file.duration = (int)(Math.random() * 10000);
        file.artist = String.valueOf(Math.random());
        file.trackName = String.valueOf(Math.random());
        file.album = String.valueOf(Math.random());
        file.fileSize = Math.random() * 1000000;
        file.cameraMake = String.valueOf(Math.random());
        file.cameraModel = String.valueOf(Math.random());
        file.altitude = Math.random() * 100000000;
        file.latitude = Math.random() * 100000000;
        file.longitude = Math.random() * 100000000;
        file.lastModifyTime = (long)(Math.random() * 1000000000);
        file.createTime = (long)(Math.random() * 1000000000);
        file.verify = String.valueOf(Math.random());
        return file;
    }

    /**
     * Checks clearAllTables by querying the file table afterwards and expecting no rows. Only the
     * file table is read back, so this line does not cover the folder table.
     */
    private void testClearAllData(StringBuilder result){
        DataProviderHelper.clearAllTables(this.contentResolver);
        Cursor cursor = contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null,
                null, null);
        // A null cursor counts as an empty table and so as a pass. The cursor is closed separately
        // below, because it must be released whichever result was appended.
        if(null != cursor && cursor.getCount() > 0){
            result.append("Failed");
        }else{
            result.append("Successed");
        }
        if(null != cursor){
            cursor.close();
        }
        result.append(": clearAllData\n");
    }

    /**
     * Drives getFileTypeMaskInDirectory against a real directory under the app's cache directory.
     * Empty files are added one kind at a time and the mask is checked after each addition. All
     * files are then removed and the mask is expected to fall back to 0.
     */
    private void testFolderHasImg(StringBuilder result){

        boolean success = true;
        // The directory name is a random integer in 0..99999 under the cache directory. The return
        // value of mkdir is not checked, so a directory left from an earlier run with the same
        // number is simply reused.
        String name = context.getCacheDir().getPath() + "/" + (int) (Math.random() * 100000);
        File dir = new File(name);
        dir.mkdir();
        try{
            File imageFile = new File(dir.getPath() + "/" + "xxxx.png");
            imageFile.createNewFile();
            // A directory holding only "xxxx.png" is expected to give 1. The file is empty, so the
            // result can depend only on its name, not on its contents.
            if(1 != DataProviderHelper.getFileTypeMaskInDirectory(dir.getPath())){
                success = false;
            }
            File videoFile = new File(dir.getPath() + "/" + "xxxx.avi");
            videoFile.createNewFile();
            // Adding "xxxx.avi" is expected to raise the mask from 1 to 3, the image bit plus the
            // video bit 2.
            if(3 != DataProviderHelper.getFileTypeMaskInDirectory(dir.getPath())){
                success = false;
            }
            File audioFile = new File(dir.getPath() + "/" + "xxxx.mp3");
            audioFile.createNewFile();
            // With "xxxx.mp3" added, the expected mask is 7, which is 1 + 2 + 4. These are the
            // same three values that testGetMimeType expects from getMediaTypeFromName for images,
            // videos and audio.
            if(7 != DataProviderHelper.getFileTypeMaskInDirectory(dir.getPath())){
                success = false;
            }
            imageFile.delete();
            videoFile.delete();
            audioFile.delete();
            // Once the three files are deleted the directory is empty, and the mask must return to
            // 0 rather than keep a value from an earlier call.
            if(0 != DataProviderHelper.getFileTypeMaskInDirectory(dir.getPath())){
                success = false;
            }
            if(success){
                result.append("Successed");
            }else{
                result.append("Failed");
            }
            // The directory is deleted last because File.delete cannot remove a non-empty
            // directory.
            dir.delete();
        }catch(IOException e){
            Log.e("DBAutoTester", String.valueOf(e));
            result.append("Failed");
        }
        result.append(": folderHasImg\n");
    }

    /**
     * Exercises syncFoldersWithState with SyncState.End. Eight folders with hasFile values 1, 1,
     * 2, 2, 4, 4, 5 and 5 are split across two accounts. Three syncs follow with different levels
     * and lists, and the test then checks which cloud ids remain in the folder table.
     */
    private void testUpdateOnePageFolders(StringBuilder result){
        boolean success = true;
        try {
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account1, account2;
            account1 = randomAccount();
            account2 = randomAccount();
            // Folders 1, 2, 5, 6, 7 and 8 are inserted under account1, and folders 3 and 4 under
            // account2. The hasFile values pair with the levels used in the syncs below: 1 for
            // account1's first sync, 2 for account2's, 4 for account1's last, and 5 for two
            // folders no sync lists.
            CloudFolder folder1, folder2, folder3, folder4, folder5, folder6, folder7, folder8;
            folder1 = randomFolder();
            folder1.hasFile = 1;
            folder2 = randomFolder();
            folder2.hasFile = 1;
            folder3 = randomFolder();
            folder3.hasFile = 2;
            folder4 = randomFolder();
            folder4.hasFile = 2;
            folder5 = randomFolder();
            folder5.hasFile = 4;
            folder6 = randomFolder();
            folder6.hasFile = 4;
            folder7 = randomFolder();
            folder7.hasFile = 5;
            folder8 = randomFolder();
            folder8.hasFile = 5;
            // Each insert goes through toFolderValues, so only the columns written there reach the
            // table; the folder's id, level-independent fields and sort order are not stored. The
            // provider assigns the row ids.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder1, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder2, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder3, account2))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder4, account2))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder5, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder6, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder7, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder8, account1))
                    .build());
            // The batch is applied to the test-case provider's authority, which must match the
            // authority behind TestCaseUris.folderUri for the inserts to land in the same tables
            // the queries read.
            this.contentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            List<CloudFolder> folders = new ArrayList<CloudFolder>();
            String name = String.valueOf(Math.random());
            folder1.name = name;
            folders.add(folder1);
            folders.add(folder2);
            // level is assigned only now, after the inserts. toFolderValues never writes it, so it
            // affects only the helper calls that receive the account object.
            account1.level = 1;
            // account1 at level 1 lists folder1, renamed to a fresh random name, and folder2. The
            // test later expects folder1's stored name to be the new one, so this sync must update
            // existing rows.
            DataProviderHelper.syncFoldersWithState(this.contentResolver, folders, account1, SyncState.End);
            folders.clear();
            // folder9 was never inserted, so it appears only in the listing given for account2 at
            // level 2. Folder3, also owned by account2 with hasFile 2, is left out of that list.
            CloudFolder folder9 = randomFolder();
            folder9.hasFile = 2;
            folders.add(folder4);
            folders.add(folder9);
            account2.level = 2;
            DataProviderHelper.syncFoldersWithState(this.contentResolver, folders, account2, SyncState.End);
            folders.clear();
            account1.level = 4;
            // An empty list for account1 at level 4 models a page with no folders. The test
            // expects folders 5 and 6, account1's hasFile 4 rows, to be gone after it.
            DataProviderHelper.syncFoldersWithState(this.contentResolver, folders, account1, SyncState.End);
            Cursor cursor;
            Map<String, CloudFolder> foldersMap = new HashMap<String, CloudFolder>();
            // Rows are read back into a map keyed by cloud_id, so the checks can look folders up
            // by the cloud ids the test generated.
            cursor = this.contentResolver.query(TestCaseUris.folderUri, FolderColumns.COLUMNS,
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CloudFolder folder = new CloudFolder();
                    folder.cloudId = cursor.getString(cursor
                            .getColumnIndex("cloud_id"));
                    folder.name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    folder.hasFile = cursor.getInt(cursor
                            .getColumnIndex("hasfile"));
                    foldersMap.put(folder.cloudId, folder);
                }
                cursor.close();
            }
            // Expected survivors are folder1 with its new name, folder2, folder4, the new folder9,
            // and folders 7 and 8, whose hasFile is 5 and which no sync listed. Folder3 and
            // folders 5 and 6 must be absent. The && chain stops at the first false term, so the
            // get on folder1 runs only after containsKey has confirmed the key.
            if (!(foldersMap.containsKey(folder1.cloudId) && foldersMap
                    .get(folder1.cloudId).name.equals(name) &&
                    foldersMap.containsKey(folder2.cloudId) &&
                    !foldersMap.containsKey(folder3.cloudId) &&
                    foldersMap.containsKey(folder4.cloudId) &&
                    foldersMap.containsKey(folder9.cloudId) &&
                    !foldersMap.containsKey(folder5.cloudId) &&
                    !foldersMap.containsKey(folder6.cloudId) &&
                    foldersMap.containsKey(folder7.cloudId) &&
                    foldersMap.containsKey(folder8.cloudId))) {
                success = false;
            }
        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateOnePageFolders\n");
    }



    /**
     * Exercises syncFilesWithState with SyncState.End in three rounds on one folder of one account
     * at level 1. The rounds are 1000 new files, the same files with 500 renamed, and the last 500
     * kept plus 500 new ones. After each round every listed file must be stored under the folder's
     * row id with its current name.
     */
    private void testUpdateOnePageFiles(StringBuilder result){
        boolean success = true;
        // The table is cleared before the try block, so an exception thrown here is not turned
        // into a "Failed" line and propagates to runAllTests.
        DataProviderHelper.clearAllTables(this.contentResolver);
        PairInfo account = randomAccount();
        account.level = 1;
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            CloudFolder folder = randomFolder();
            folder.hasFile = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder, account))
                    .build());
            ContentProviderResult[] opResult = this.contentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            // The provider returns the new row's URI, and its last path segment is parsed as the
            // folder's row id. Files must carry this row id, not the random id from randomFolder,
            // for the folder_id comparisons below to hold.
            folder.id = Integer.parseInt(opResult[0].uri.getLastPathSegment());

            // With a folder of this account whose hasFile is 1 and the account at level 1,
            // areAllFoldersMatched is expected to answer false. A true answer only records a
            // failure and the test goes on.
            if (DataProviderHelper.areAllFoldersMatched(this.contentResolver, account)) {
                success = false;
            }

            List<FileMetadata> files = new ArrayList<FileMetadata>();
            List<FileMetadata> sourcedFiles = new ArrayList<FileMetadata>();
            // Each file gets mimeType 1, the stored folder row id, and the folder's cloud id in
            // mimeTypeDetail. At this point files and sourcedFiles hold the same 1000 objects.
            for (int i = 0; i < 1000; i++) {
                FileMetadata file = randomFile();
                file.mimeType = 1;
                file.folderId = folder.id;
                file.mimeTypeDetail = folder.cloudId;
                files.add(file);
                sourcedFiles.add(file);
            }
            // The helper receives the account, which still has level 1, along with the full list
            // for the folder.
            DataProviderHelper.syncFilesWithState(this.contentResolver, files, account, SyncState.End);
            Cursor cursor;
            Map<String, FileMetadata> filesMap = new HashMap<String, FileMetadata>();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            // success is folded with && across all 1000 files, so one missing row or wrong name or
            // folder id leaves it false. Once it is false, the later terms are skipped, including
            // the get calls.
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }

            // Renaming the first 500 objects in place also changes them inside sourcedFiles, so
            // the check after the next sync expects the new names for those files and the old
            // names for the other 500.
            for(int i = 0; i < 500; i ++){
                FileMetadata file = sourcedFiles.get(i);
                String name = String.valueOf(Math.random());
                file.fileName = name;
                file.lastModifyTime = (int)(Math.random() * 1000000000);
            }
            // files is refilled from sourcedFiles, so the helper is handed a separate list object
            // while sourcedFiles keeps its own order and contents for the checks.
            files.clear();
            for(FileMetadata file: sourcedFiles){
                files.add(file);
            }

            DataProviderHelper.syncFilesWithState(this.contentResolver, files, account, SyncState.End);
            filesMap.clear();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }

            // Removing index 0 five hundred times drops the renamed first half. The second half
            // remains at indices 0..499, and 500 new random files are appended after it.
            for(int i = 0; i < 500; i ++){
                sourcedFiles.remove(0);
            }
            // The new files follow the same rules as the first batch: mimeType 1, the folder's row
            // id and the folder's cloud id.
            for(int i = 0; i < 500; i ++){
                FileMetadata file = randomFile();
                file.mimeType = 1;
                file.folderId = folder.id;
                file.mimeTypeDetail = folder.cloudId;
                sourcedFiles.add(file);
            }

            files.clear();
            for(FileMetadata file: sourcedFiles){
                files.add(file);
            }
            DataProviderHelper.syncFilesWithState(this.contentResolver, files, account, SyncState.End);
            filesMap.clear();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            // This last check covers the 1000 files listed in the third sync; it requires each to
            // be stored with its current name under the same folder.
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }

        }catch (Exception e){
            success = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateOnePageFiles\n");
    }

    /**
     * Maps a folder and its owning account onto folder-table columns. The account contributes
     * cloud_type from code and user_id from label, and the folder contributes cloud id, name,
     * times, cover cloud id and hasFile. Folder id, type, parent, sort order and the account's
     * level and text are not written.
     */
    private static ContentValues toFolderValues(CloudFolder folder, PairInfo account) {
        ContentValues contentValues = new ContentValues();

        // If either argument is null, an empty ContentValues is returned instead of throwing.
        // Inserting that would create a row with no test values in it.
        if (null != folder && null != account) {
            contentValues.put("cloud_id", folder.cloudId);
            contentValues.put("cloud_type", account.code);
            contentValues.put("name", folder.name);
            contentValues.put("user_id", account.label);
            contentValues.put("lastmodifytime",
                    folder.lastModifyTime);
            contentValues.put("createtime", folder.createTime);
            contentValues.put("cover_cloud_id",
                    folder.coverCloudId);
            contentValues.put("hasfile", folder.hasFile);
        }

        return contentValues;
    }

    /**
     * Maps a file onto file-table columns, with the folder reference under "folderid" and the
     * thumbnail path under "thumbnail". mimeTypeDetail and id are not written, so any
     * mimeTypeDetail a helper returns must come from elsewhere. A null file yields empty values.
     */
    private static ContentValues toFileValues(FileMetadata file) {
        ContentValues contentValues = new ContentValues();

        if (null != file) {
            contentValues.put("cloud_id", file.cloudId);
            contentValues.put("name", file.fileName);
            contentValues.put("folderid",
                    file.folderId);
            contentValues.put("mimetype", file.mimeType);
            contentValues.put("thumbnail",
                    file.thumbnailPath);
            contentValues.put("thumbnail_uri",
                    file.thumbnailUri);
            contentValues.put("rawfile",
                    file.rawFilePath);
            contentValues.put("rawfile_width",
                    file.rawFileWidth);
            contentValues.put("rawfile_height",
                    file.rawFileHeight);
            contentValues.put("rawfile_uri", file.rawFileUri);
            contentValues.put("linkuri", file.linkUri);
            contentValues.put("duration", file.duration);
            contentValues.put("artist", file.artist);
            contentValues.put("track_name", file.trackName);
            contentValues.put("album", file.album);
            contentValues.put("size", file.fileSize);
            contentValues.put("camera_make", file.cameraMake);
            contentValues
                    .put("camera_model", file.cameraModel);
            contentValues.put("location_altitude",
                    file.altitude);
            contentValues.put("location_latitude",
                    file.latitude);
            contentValues.put("location_longitude",
                    file.longitude);
            contentValues.put("lastmodifytime",
                    file.lastModifyTime);
            contentValues.put("createtime",
                    file.createTime);
            contentValues.put("verify", file.verify);
            contentValues.put("ext", file.ext);
        }

        return contentValues;
    }

    /**
     * Runs the same scenario and the same expectations as testUpdateOnePageFolders, but through
     * syncFolders, which takes no sync state. Keeping the data identical means any difference in
     * outcome points at the helper, not at the test setup.
     */
    private void testUpdateFolders(StringBuilder result){
        boolean success = true;
        try{
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account1 = randomAccount(), account2 = randomAccount();
            CloudFolder folder1, folder2, folder3, folder4, folder5, folder6, folder7, folder8;
            folder1 = randomFolder();
            folder1.hasFile = 1;
            folder2 = randomFolder();
            folder2.hasFile = 1;
            folder3 = randomFolder();
            folder3.hasFile = 2;
            folder4 = randomFolder();
            folder4.hasFile = 2;
            folder5 = randomFolder();
            folder5.hasFile = 4;
            folder6 = randomFolder();
            folder6.hasFile = 4;
            folder7 = randomFolder();
            folder7.hasFile = 5;
            folder8 = randomFolder();
            folder8.hasFile = 5;
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder1, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder2, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder3, account2))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder4, account2))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder5, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder6, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder7, account1))
                    .build());
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder8, account1))
                    .build());
                this.contentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            List<CloudFolder> folders = new ArrayList<CloudFolder>();
            String name = String.valueOf(Math.random());
            folder1.name = name;
            folders.add(folder1);
            folders.add(folder2);
            account1.level = 1;
            // Same first sync as in the state variant: account1 at level 1 with folder1, whose
            // name has been changed, and folder2.
            DataProviderHelper.syncFolders(this.contentResolver, folders, account1);
            folders.clear();
            CloudFolder folder9 = randomFolder();
            folder9.hasFile = 2;
            folders.add(folder4);
            folders.add(folder9);
            account2.level = 2;
            DataProviderHelper.syncFolders(this.contentResolver, folders, account2);
            folders.clear();
            account1.level = 4;
            DataProviderHelper.syncFolders(this.contentResolver, folders, account1);
            Cursor cursor;
            Map<String, CloudFolder> foldersMap = new HashMap<String, CloudFolder>();
            cursor = this.contentResolver.query(TestCaseUris.folderUri, FolderColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CloudFolder folder = new CloudFolder();
                    folder.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    folder.name = cursor.getString(cursor.getColumnIndex("name"));
                    folder.hasFile = cursor.getInt(cursor.getColumnIndex("hasfile"));
                    foldersMap.put(folder.cloudId, folder);
                }
                cursor.close();
            }
            // Identical expected set: folders 1, 2, 4, 7, 8 and 9 present with folder1 renamed,
            // and folders 3, 5 and 6 absent.
            if (!(foldersMap.containsKey(folder1.cloudId) && foldersMap
                    .get(folder1.cloudId).name.equals(name) &&
                    foldersMap.containsKey(folder2.cloudId) &&
                    !foldersMap.containsKey(folder3.cloudId) &&
                    foldersMap.containsKey(folder4.cloudId) &&
                    foldersMap.containsKey(folder9.cloudId) &&
                    !foldersMap.containsKey(folder5.cloudId) &&
                    !foldersMap.containsKey(folder6.cloudId) &&
                    foldersMap.containsKey(folder7.cloudId) &&
                    foldersMap.containsKey(folder8.cloudId))) {
                success = false;
            }
        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateFolders\n");
    }

    /**
     * Mirrors testUpdateOnePageFiles round for round through syncFiles, which takes no sync state.
     * The same 1000-file, rename and replace sequence is used, so the two tests can be compared
     * directly.
     */
    private void testUpdateFiles(StringBuilder result){
        boolean success = true;
        DataProviderHelper.clearAllTables(this.contentResolver);
        PairInfo account = randomAccount();
        account.level = 1;
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            CloudFolder folder = randomFolder();
            folder.hasFile = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder, account))
                    .build());
            ContentProviderResult[] opResult = this.contentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            folder.id = Integer.parseInt(opResult[0].uri.getLastPathSegment());

            if (DataProviderHelper.areAllFoldersMatched(this.contentResolver, account)) {
                success = false;
            }

            List<FileMetadata> files = new ArrayList<FileMetadata>();
            List<FileMetadata> sourcedFiles = new ArrayList<FileMetadata>();
            for (int i = 0; i < 1000; i++) {
                FileMetadata file = randomFile();
                file.mimeType = 1;
                file.folderId = folder.id;
                file.mimeTypeDetail = folder.cloudId;
                files.add(file);
                sourcedFiles.add(file);
            }
            // First round: all 1000 generated files for the single folder, with the account at
            // level 1.
            DataProviderHelper.syncFiles(this.contentResolver, files, account);
            Cursor cursor;
            Map<String, FileMetadata> filesMap = new HashMap<String, FileMetadata>();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }

            for(int i = 0; i < 500; i ++){
                FileMetadata file = sourcedFiles.get(i);
                String name = String.valueOf(Math.random());
                file.fileName = name;
                file.lastModifyTime = (int)(Math.random() * 1000000000);
            }
            files.clear();
            for(FileMetadata file: sourcedFiles){
                files.add(file);
            }

            DataProviderHelper.syncFiles(this.contentResolver, files, account);
            filesMap.clear();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }

            // Third round as in the state variant: the 500 renamed files are dropped from the list
            // and 500 new ones are added, then the list is synced again.
            for(int i = 0; i < 500; i ++){
                sourcedFiles.remove(0);
            }
            for(int i = 0; i < 500; i ++){
                FileMetadata file = randomFile();
                file.mimeType = 1;
                file.folderId = folder.id;
                file.mimeTypeDetail = folder.cloudId;
                sourcedFiles.add(file);
            }

            files.clear();
            for(FileMetadata file: sourcedFiles){
                files.add(file);
            }
            DataProviderHelper.syncFiles(this.contentResolver, files, account);
            filesMap.clear();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }

        }catch (Exception e){
            success = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateFiles\n");
    }

    /**
     * Checks deleteUnlistedAccounts. Two accounts each own two folders, and five files are spread
     * over those folders. Only account2 is listed, and afterwards just account2's two files may
     * remain in the file table.
     */
    private void testUpdateAccounts(StringBuilder result){
        boolean success = true;
        try {
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account1, account2;
            account1 = randomAccount();
            account2 = randomAccount();
            CloudFolder folder1, folder2, folder3, folder4;
            folder1 = randomFolder();
            folder2 = randomFolder();
            folder3 = randomFolder();
            folder4 = randomFolder();
            FileMetadata file1, file2, file3, file4, file5;
            file1 = randomFile();
            file2 = randomFile();
            file3 = randomFile();
            file4 = randomFile();
            file5 = randomFile();
            // Single inserts are used here instead of a batch, so each folder's row id can be
            // parsed from the returned URI straight away and given to its files.
            folder1.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder1, account1)).getLastPathSegment());
            folder2.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder2, account1)).getLastPathSegment());
            folder3.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder3, account2)).getLastPathSegment());
            folder4.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder4, account2)).getLastPathSegment());

            // File placement: file1 in folder1, file2 and file3 in folder2 (both account1), file4
            // in folder3 and file5 in folder4 (both account2). Their mimeType and other fields
            // stay random, since only ownership matters for this test.
            file1.folderId = folder1.id;
            this.contentResolver.insert(TestCaseUris.fileUri, toFileValues(file1));
            file2.folderId = folder2.id;
            this.contentResolver.insert(TestCaseUris.fileUri, toFileValues(file2));
            file3.folderId = folder2.id;
            this.contentResolver.insert(TestCaseUris.fileUri, toFileValues(file3));
            file4.folderId = folder3.id;
            this.contentResolver.insert(TestCaseUris.fileUri, toFileValues(file4));
            file5.folderId = folder4.id;
            this.contentResolver.insert(TestCaseUris.fileUri, toFileValues(file5));

            List<PairInfo> accounts = new ArrayList<PairInfo>();
            accounts.add(account2);
            // The list holds only account2, so all of account1's data is expected to be removed.
            // Only the file table is read back, so folder rows are not checked.
            DataProviderHelper.deleteUnlistedAccounts(this.contentResolver, accounts);
            Cursor cursor;
            Map<String, FileMetadata> filesMap = new HashMap<String, FileMetadata>();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            // Exactly two rows must remain, and they must be file4 and file5 with their names
            // unchanged. Files 1, 2 and 3, all under account1's folders, must be gone.
            if (!(filesMap.size() == 2 && !filesMap.containsKey(file1.cloudId) &&
                    !filesMap.containsKey(file2.cloudId) && !filesMap.containsKey(file3.cloudId) &&
                    filesMap.containsKey(file4.cloudId) && file4.fileName.equals(filesMap.get(file4.cloudId).fileName) &&
                    filesMap.containsKey(file5.cloudId) && file5.fileName.equals(filesMap.get(file5.cloudId).fileName)) ) {
                success = false;
            }
        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateAccounts\n");
    }

    /**
     * Checks getMissingLocalFiles on empty input and then getFolderFiles across four folders and
     * two accounts. Each getFolderFiles call sets the account's level to the mime type whose files
     * it expects back. file2 and file10 have thumbnail files on disk, and the test expects neither
     * of them to be returned.
     */
    private void testFilterDownloadThumbnails(StringBuilder result){
        boolean success = true;
        try{
            DataProviderHelper.clearAllTables(this.contentResolver);
            // Both a null list and an empty list must give an empty result rather than throw.
            // success && true leaves success as it was.
            if(0 == DataProviderHelper.getMissingLocalFiles(this.contentResolver, null).size()){
                success = success && true;
            }else{
               success = false;
            }
            List<FileMetadata> emptyResult = DataProviderHelper.getMissingLocalFiles(this.contentResolver, new ArrayList<>());
            success = success && (0 == emptyResult.size());

            PairInfo account1 = randomAccount();
            PairInfo account2 = randomAccount();
            // file2 and file10 each get a thumbnail file under cacheDir/clouds. The name is built
            // by DataProviderUtils.getThumbnailFileName from the account's label, the file's cloud
            // id and the account's code.
            File cloudThumbnailsDir = new File(DataProviderConstants.cacheDir + "/clouds");
            if(!cloudThumbnailsDir.exists()){
                cloudThumbnailsDir.mkdirs();
            }
            // Folder hasFile values: folder1 is 7 (all three kinds), folder2 is 3 (image and
            // video) and folder3 is 4 (audio), and folder4 is 0 with two files of mimeType 0.
            // Folders 1 and 2 belong to account1, and folders 3 and 4 to account2.
            CloudFolder folder1 = randomFolder();
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder1, account1)).getLastPathSegment());

            CloudFolder folder2 = randomFolder();
            folder2.hasFile = 3;
            folder2.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder2, account1)).getLastPathSegment());

            CloudFolder folder3 = randomFolder();
            folder3.hasFile = 4;
            folder3.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder3, account2)).getLastPathSegment());

            CloudFolder folder4 = randomFolder();
            folder4.hasFile = 0;
            folder4.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder4, account2)).getLastPathSegment());

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // In folder1, file1 through file3 have mimeType 1, file4 has 2 and file5 has 4.
            // folder2 holds file6 with 1 and file7 and file8 with 2. folder3 holds file9 to
            // file12, all with 4.
            FileMetadata file1 = randomFile();
            file1.folderId = folder1.id;
            file1.mimeType = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file1)).build());

            FileMetadata file2 = randomFile();
            String path = "/" + DataProviderUtils.getThumbnailFileName(account1.label, file2.cloudId, account1.code);
            File thumbnailFile1 = new File(cloudThumbnailsDir + path);
            thumbnailFile1.createNewFile();
            file2.folderId = folder1.id;
            file2.mimeType = 1;
            file2.thumbnailPath = path;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file2)).build());

            // file3 copies file2's cloud id but keeps its own random thumbnail path, so two rows
            // share one cloud id while only file2 points at the thumbnail created on disk.
            FileMetadata file3 = randomFile();
            file3.folderId = folder1.id;
            file3.cloudId = file2.cloudId;
            file3.mimeType = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file3)).build());

            FileMetadata file4 = randomFile();
            file4.folderId = folder1.id;
            file4.mimeType = 2;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file4)).build());

            FileMetadata file5 = randomFile();
            file5.folderId = folder1.id;
            file5.mimeType = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file5)).build());

            FileMetadata file6 = randomFile();
            file6.folderId = folder2.id;
            file6.mimeType = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file6)).build());

            FileMetadata file7 = randomFile();
            file7.folderId = folder2.id;
            file7.mimeType = 2;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file7)).build());

            FileMetadata file8 = randomFile();
            file8.folderId = folder2.id;
            file8.mimeType = 2;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file8)).build());

            FileMetadata file9 = randomFile();
            file9.folderId = folder3.id;
            file9.mimeType = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file9)).build());

            FileMetadata file10 = randomFile();
            String path2 = "/" + DataProviderUtils.getThumbnailFileName(account2.label, file10.cloudId, account2.code);
            File thumbnailFile2 = new File(cloudThumbnailsDir + path2);
            thumbnailFile2.createNewFile();
            file10.folderId = folder3.id;
            file10.mimeType = 4;
            file10.thumbnailPath = path2;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file10)).build());

            FileMetadata file11 = randomFile();
            file11.folderId = folder3.id;
            file11.mimeType = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file11)).build());

            FileMetadata file12 = randomFile();
            file12.folderId = folder3.id;
            file12.mimeType = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file12)).build());

            FileMetadata file13 = randomFile();
            file13.folderId = folder4.id;
            file13.mimeType = 0;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file13)).build());

            FileMetadata file14 = randomFile();
            file14.folderId = folder4.id;
            file14.mimeType = 0;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file14)).build());
            // All fourteen file inserts go in one batch because none of their row ids is needed
            // later; the folder ids they reference were already parsed from the single inserts
            // above.
            this.contentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);

            List<FileMetadata> files;

            // account1 is the owner of folders 1 and 2, and its code and label match the names the
            // thumbnail files were created with.
            account1.level = 1;
            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder1.id, account1);
            // For folder1 at level 1 only file1 is expected. file2 has its thumbnail on disk,
            // file3 shares file2's cloud id, and file4 and file5 have other mime types. The empty
            // then-branch means pass, and the success term makes every later check fail once one
            // has failed.
            if(success && 1 == files.size() && file1.cloudId.equals(files.get(0).cloudId)){

            }else{
                success = false;
            }

            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder2.id, account1);
            if(success && 1 == files.size() && file6.cloudId.equals(files.get(0).cloudId)){

            }else{
                success = false;
            }

            Cursor cursor;
            List<String> downloadPaths = new ArrayList<String>();
            // Both rows carrying file2's cloud id (file2 and file3) must be present, and their
            // thumbnails must satisfy DataProviderUtils.isEqual as a pair.
            cursor = this.contentResolver.query(TestCaseUris.fileUri, new String[]{"thumbnail"},
                    "cloud_id = ?", new String[]{file2.cloudId}, null);
            while(cursor.moveToNext()){
                downloadPaths.add(cursor.getString(0));
            }
            cursor.close();
            if(success && 2 == downloadPaths.size() && DataProviderUtils.isEqual(downloadPaths.get(0), downloadPaths.get(1))){

            }else{
                success = false;
            }

            // At level 2, folder1's only mimeType 2 file is file4, so exactly that one is
            // expected.
            account1.level = 2;
            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder1.id, account1);
            if(success && 1 == files.size() && file4.cloudId.equals(files.get(0).cloudId)){

            }else{
                success = false;
            }

            // folder2 holds two mimeType 2 files, file7 and file8, and both must come back. The
            // ids are collected into a list because the order of the two is not checked.
            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder2.id, account1);
            if(success && 2 == files.size()){

            }else{
                success = false;
            }
            List<String> ids = new ArrayList<String>();
            for(FileMetadata file: files){
                ids.add(file.cloudId);
            }
            if(success && ids.contains(file7.cloudId)){

            }else{
                success = false;
            }
            if(success && ids.contains(file8.cloudId)){

            }else{
                success = false;
            }

            ids.clear();
            // At level 4, file5 is folder1's only audio file.
            account1.level = 4;
            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder1.id, account1);
            if(success && 1 == files.size() && file5.cloudId.equals(files.get(0).cloudId)){

            }else{
                success = false;
            }

            // account2 owns folder3. Of its four mimeType 4 files, file10 has a thumbnail on disk,
            // so only file9, file11 and file12 are expected.
            account2.level = 4;
            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder3.id, account2);
            if(success && 3 == files.size()){

            }else{
                success = false;
            }
            for(FileMetadata file: files){
                ids.add(file.cloudId);
            }
            if(success && ids.contains(file9.cloudId)){

            }else{
                success = false;
            }
            if(success && ids.contains(file11.cloudId)){

            }else{
                success = false;
            }
            if(success && ids.contains(file12.cloudId)){

            }else{
                success = false;
            }

            ids.clear();
            // folder4's files both have mimeType 0, so a level 1 request is expected to return
            // none.
            account2.level = 1;
            files = DataProviderHelper.getFolderFiles(this.contentResolver, folder4.id, account2);
            if(success && 0 == files.size()){
            }else{
                success = false;
            }

            // The two thumbnail files are removed only when no exception occurred; the clouds
            // directory itself is kept.
            thumbnailFile1.delete();
            thumbnailFile2.delete();

        }catch(Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }

        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": filterDownloadThumbnails\n");
    }

    /**
     * Checks getFilesBriefByIds on null and empty input, then getFolderFilesBrief per level. No
     * thumbnail files exist in this test, so every file of the requested mime type in the folder
     * is expected back.
     */
    private void testGetFilesToDownloadSourceUri(StringBuilder resultB){
        boolean success = true;
        try{
            DataProviderHelper.clearAllTables(this.contentResolver);
            // Null and an empty list must both produce an empty result.
            if(0 == DataProviderHelper.getFilesBriefByIds(this.contentResolver, null).size()){
                success = success && true;
            }else{
                success = false;
            }
            List<FileMetadata> emptyResult = DataProviderHelper.getFilesBriefByIds(this.contentResolver, new ArrayList<>());
            success = success && (0 == emptyResult.size());

            PairInfo account1 = randomAccount();
            CloudFolder folder1 = randomFolder();
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder1, account1)).getLastPathSegment());

            CloudFolder folder2 = randomFolder();
            folder2.hasFile = 1;
            folder2.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder2, account1)).getLastPathSegment());

            // folder1 (hasFile 7) holds file1 and file2 with mimeType 1, file3 with 2, file4 with
            // 4 and file5 with 0. folder2 (hasFile 1) holds only file6 with mimeType 4. Both
            // folders belong to account1.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            FileMetadata file1 = randomFile();
            file1.folderId = folder1.id;
            file1.mimeType = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file1)).build());

            FileMetadata file2 = randomFile();
            file2.folderId = folder1.id;
            file2.mimeType = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file2)).build());

            FileMetadata file3 = randomFile();
            file3.folderId = folder1.id;
            file3.mimeType = 2;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file3)).build());

            FileMetadata file4 = randomFile();
            file4.folderId = folder1.id;
            file4.mimeType = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file4)).build());

            FileMetadata file5 = randomFile();
            file5.folderId = folder1.id;
            file5.mimeType = 0;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file5)).build());

            FileMetadata file6 = randomFile();
            file6.folderId = folder2.id;
            file6.mimeType = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.fileUri).withValues(toFileValues(file6)).build());
            this.contentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);

            List<FileMetadata> files;
            List<String> ids = new ArrayList<String>();

            // Level 1 on folder1 must return exactly the two mimeType 1 files, file1 and file2, in
            // any order.
            account1.level = 1;
            files = DataProviderHelper.getFolderFilesBrief(this.contentResolver, folder1.id, account1);
            if(success && 2 == files.size()){
            }else{
                success = false;
            }
            for(FileMetadata file: files){
                ids.add(file.cloudId);
            }
            if(success && ids.contains(file1.cloudId)){
            }else{
                success = false;
            }
            if(success && ids.contains(file2.cloudId)){
            }else{
                success = false;
            }

            account1.level = 2;
            files = DataProviderHelper.getFolderFilesBrief(this.contentResolver, folder1.id, account1);
            if(success && 1 == files.size() && file3.cloudId.equals(files.get(0).cloudId)){

            }else{
                success = false;
            }

            account1.level = 4;
            files = DataProviderHelper.getFolderFilesBrief(this.contentResolver, folder1.id, account1);
            if(success && 1 == files.size() && file4.cloudId.equals(files.get(0).cloudId)){

            }else{
                success = false;
            }

            // folder2's only file has mimeType 4, so a level 0 request on it is expected to return
            // nothing.
            account1.level = 0;
            files = DataProviderHelper.getFolderFilesBrief(this.contentResolver, folder2.id, account1);
            if(success && 0 == files.size()){
            }else{
                success = false;
            }

        }catch(Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }

        if(success){
            resultB.append("Successed");
        }else{
            resultB.append("Failed");
        }
        resultB.append(": getFilesToDownloadSourceUri\n");
    }

    /**
     * Checks updateThumbnails. Six files are seeded, new thumbnail paths are given to two of them,
     * and afterwards those two rows must carry the new paths while the untouched rows keep their
     * originals.
     */
    private void testUpdateThumbnails(StringBuilder result){
        boolean success = true;
        try{
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account1 = randomAccount();
            CloudFolder folder1 = randomFolder();
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder1, account1)).getLastPathSegment());

            CloudFolder folder2 = randomFolder();
            folder2.hasFile = 1;
            folder2.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder2, account1)).getLastPathSegment());

            FileMetadata file1 = randomFile();
            file1.folderId = folder1.id;
            file1.mimeType = 1;
            // Each file's row id is parsed from its insert URI and stored on the object before the
            // object is passed to the helper, so the helper receives rows whose ids match the
            // table.
            file1.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file1)).getLastPathSegment());

            FileMetadata file2 = randomFile();
            file2.folderId = folder1.id;
            file2.mimeType = 1;
            file2.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file2)).getLastPathSegment());

            FileMetadata file3 = randomFile();
            file3.folderId = folder1.id;
            file3.mimeType = 2;
            file3.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file3)).getLastPathSegment());

            FileMetadata file4 = randomFile();
            file4.folderId = folder1.id;
            file4.mimeType = 4;
            file4.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file4)).getLastPathSegment());

            FileMetadata file5 = randomFile();
            file5.folderId = folder1.id;
            file5.mimeType = 0;
            file5.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file5)).getLastPathSegment());

            FileMetadata file6 = randomFile();
            file6.folderId = folder2.id;
            file6.mimeType = 4;
            file6.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file6)).getLastPathSegment());

            String thumbPath1, thumbPath2;
            thumbPath1 = "/" + String.valueOf(Math.random());
            thumbPath2 = "/" + String.valueOf(Math.random());

            // Only the in-memory objects change here. The table still holds the old random paths
            // until updateThumbnails runs.
            file2.thumbnailPath = thumbPath1;
            file4.thumbnailPath = thumbPath2;

            List<FileMetadata> files = new ArrayList<FileMetadata>();
            files.add(file2);
            files.add(file4);
            DataProviderHelper.updateThumbnails(this.contentResolver, files);
            Cursor cursor;
            Map<String, FileMetadata> filesMap = new HashMap<String, FileMetadata>();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.rawFileUri = cursor.getString(cursor.getColumnIndex("rawfile_uri"));
                    file.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }

            // Six entries in the map means six distinct cloud ids survived. Files 1 and 3 must
            // keep the thumbnail written at insert time, and files 2 and 4 must show the new
            // paths. Files 5 and 6 are not compared.
            success = success && 6 == filesMap.size();
            success = success && filesMap.containsKey(file1.cloudId) && file1.thumbnailPath
                    .equals(filesMap.get(file1.cloudId).thumbnailPath);
            success = success && filesMap.containsKey(file2.cloudId) && thumbPath1
                    .equals(filesMap.get(file2.cloudId).thumbnailPath);
            success = success && filesMap.containsKey(file3.cloudId) && file3.thumbnailPath
                    .equals(filesMap.get(file3.cloudId).thumbnailPath);
            success = success && filesMap.containsKey(file4.cloudId) && thumbPath2
                    .equals(filesMap.get(file4.cloudId).thumbnailPath);

        }catch(Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateThumbnails\n");
    }

    /**
     * Same layout as testUpdateThumbnails, but it changes rawFileUri on file2 and file4 and checks
     * updateRawfileUris.
     */
    private void testUpdateSourceUris(StringBuilder result){
        boolean success = true;
        try {
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account1 = randomAccount();
            CloudFolder folder1 = randomFolder();
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder1, account1)).getLastPathSegment());

            CloudFolder folder2 = randomFolder();
            folder2.hasFile = 1;
            folder2.id = Integer.parseInt(this.contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder2, account1)).getLastPathSegment());

            FileMetadata file1 = randomFile();
            file1.folderId = folder1.id;
            file1.mimeType = 1;
            file1.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file1)).getLastPathSegment());

            FileMetadata file2 = randomFile();
            file2.folderId = folder1.id;
            file2.mimeType = 1;
            file2.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file2)).getLastPathSegment());

            FileMetadata file3 = randomFile();
            file3.folderId = folder1.id;
            file3.mimeType = 2;
            file3.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file3)).getLastPathSegment());

            FileMetadata file4 = randomFile();
            file4.folderId = folder1.id;
            file4.mimeType = 4;
            file4.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file4)).getLastPathSegment());

            FileMetadata file5 = randomFile();
            file5.folderId = folder1.id;
            file5.mimeType = 0;
            file5.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file5)).getLastPathSegment());

            FileMetadata file6 = randomFile();
            file6.folderId = folder2.id;
            file6.mimeType = 4;
            file6.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file6)).getLastPathSegment());

            String uri1, uri2;
            uri1 = String.valueOf(Math.random());
            uri2 = String.valueOf(Math.random());

            file2.rawFileUri = uri1;
            file4.rawFileUri = uri2;

            List<FileMetadata> files = new ArrayList<FileMetadata>();
            files.add(file2);
            files.add(file4);
            // Only file2 and file4 are passed, so any change to the rawfile_uri of the other four
            // rows would show up as a failure for file1 or file3.
            DataProviderHelper.updateRawfileUris(this.contentResolver, files);
            Cursor cursor;
            Map<String, FileMetadata> filesMap = new HashMap<String, FileMetadata>();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.rawFileUri = cursor.getString(cursor.getColumnIndex("rawfile_uri"));
                    file.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }

            // All six rows must remain. file1 and file3 must keep their original rawfile_uri, and
            // file2 and file4 must hold uri1 and uri2. Files 5 and 6 are not compared.
            success = success && 6 == filesMap.size();
            success = success && filesMap.containsKey(file1.cloudId) && file1.rawFileUri
                    .equals(filesMap.get(file1.cloudId).rawFileUri);
            success = success && filesMap.containsKey(file2.cloudId) && uri1
                    .equals(filesMap.get(file2.cloudId).rawFileUri);
            success = success && filesMap.containsKey(file3.cloudId) && file3.rawFileUri
                    .equals(filesMap.get(file3.cloudId).rawFileUri);
            success = success && filesMap.containsKey(file4.cloudId) && uri2
                    .equals(filesMap.get(file4.cloudId).rawFileUri);
        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }

        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": updateSourceUris\n");
    }

    /**
     * Checks getFilesByIdsBasic for two files in one folder. Each returned file must carry its own
     * cloud id and, in mimeTypeDetail, the cloud id of the folder that holds it.
     */
    private void testGetFileCloudInfoList(StringBuilder result){
        // Unlike the other tests, success starts false and is set from the result size, and the
        // catch block does not touch it. An exception before that assignment therefore reports a
        // failure.
        boolean success = false;
        try{
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account = randomAccount();
            CloudFolder folder = randomFolder();
            folder.id = Integer.parseInt(contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder, account)).getLastPathSegment());

            FileMetadata file1 = randomFile();
            file1.folderId = folder.id;
            file1.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file1)).getLastPathSegment());

            FileMetadata file2 = randomFile();
            file2.folderId = folder.id;
            file2.id = Integer.parseInt(contentResolver.insert(TestCaseUris.fileUri, toFileValues(file2)).getLastPathSegment());

            List<Integer> fileIds = new ArrayList<Integer>();
            fileIds.add(file1.id);
            fileIds.add(file2.id);
            // The lookup goes by row ids parsed from the insert URIs, not by the random ids from
            // randomFile.
            List<FileMetadata> result_files = DataProviderHelper
                    .getFilesByIdsBasic(this.contentResolver, fileIds);
            success = 2 == result_files.size();
            for(FileMetadata file: result_files){
                if(file.id == file1.id){
                    success = success && DataProviderUtils.isEqual(file.cloudId, file1.cloudId);
                    // toFileValues never writes mimeTypeDetail, so a match here means the helper
                    // filled that field with the folder's cloud id instead of reading a stored
                    // file column.
                    success = success && DataProviderUtils.isEqual(file.mimeTypeDetail, folder.cloudId);
                }else if(file.id == file2.id){
                    success = success && DataProviderUtils.isEqual(file.cloudId, file2.cloudId);
                    success = success && DataProviderUtils.isEqual(file.mimeTypeDetail, folder.cloudId);
                }else{
                    success = false;
                }
            }

        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": getFileCloudInfoList\n");
    }

    /**
     * Checks areAllFoldersMatched across six states of one account's folders. All six expectations
     * fit one reading of the data: the answer is false exactly when some stored folder of the
     * account has the current level's bit set in hasFile. For example, level 2 with hasFile values
     * {0, 6} gives false because 6 includes 2.
     */
    private void testIsFirstTimeFetch(StringBuilder result){
        boolean success = true;
        DataProviderHelper.clearAllTables(this.contentResolver);
        PairInfo account = randomAccount();
        try{
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            account.level = 1;
            CloudFolder folder1 = randomFolder();
            folder1.hasFile = 1;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder1, account))
                    .build());
            this.contentResolver
                    .applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            // One folder with hasFile 1 at level 1 is expected to give false.
            success = success && (!DataProviderHelper.areAllFoldersMatched(this.contentResolver,
                    account));

            ops.clear();
            account.level = 2;
            CloudFolder folder2 = randomFolder();
            folder2.hasFile = 2;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder2, account))
                    .build());
            this.contentResolver
                    .applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            // Folders {1, 2} at level 2, and then {1, 2, 4} at level 4, are each expected to give
            // false.
            success = success && (!DataProviderHelper.areAllFoldersMatched(this.contentResolver,
                    account));

            ops.clear();
            account.level = 4;
            CloudFolder folder3 = randomFolder();
            folder3.hasFile = 4;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder3, account))
                    .build());
            this.contentResolver
                    .applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            success = success && (!DataProviderHelper.areAllFoldersMatched(this.contentResolver,
                    account));

            // The tables are emptied so the next checks start from a single folder.
            DataProviderHelper.clearAllTables(this.contentResolver);

            ops.clear();
            account.level = 4;
            CloudFolder folder4 = randomFolder();
            folder4.hasFile = 0;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder4, account))
                    .build());
            this.contentResolver
                    .applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            // The only folder has hasFile 0, so at level 4 the answer is expected to be true.
            success = success && DataProviderHelper.areAllFoldersMatched(this.contentResolver,
                    account);

            ops.clear();
            account.level = 2;
            CloudFolder folder5 = randomFolder();
            // hasFile 6 is 2 + 4, so once this folder is added the answer at level 2 is expected
            // to be false.
            folder5.hasFile = 6;
            ops.add(ContentProviderOperation.newInsert(TestCaseUris.folderUri)
                    .withValues(toFolderValues(folder5, account))
                    .build());
            this.contentResolver
                    .applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
            success = success && (!DataProviderHelper.areAllFoldersMatched(this.contentResolver,
                    account));

            // With no folder rows at all, level 1 is expected to give true.
            DataProviderHelper.clearAllTables(this.contentResolver);
            account.level = 1;
            success = success && DataProviderHelper.areAllFoldersMatched(this.contentResolver,
                    account);
        }catch(Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }

        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": isFirstTimeFetch\n");
    }

    /**
     * Checks insertFoldersFirstFetch over two calls for one account. Level 1 inserts folder1 and
     * folder2, and then level 2 lists folder4 together with folder2 again. The test expects three
     * rows, with folder2's hasFile combined from both levels.
     */
    private void testInsertFoldersFromFirstFetch(StringBuilder result){
        boolean success = true;
        try {
            DataProviderHelper.clearAllTables(this.contentResolver);
            PairInfo account1 = randomAccount();

            List<CloudFolder> folders = new ArrayList<CloudFolder>();
            CloudFolder folder1, folder2, folder3, folder4;
            folder1 = randomFolder();
            folder1.hasFile = 1;
            folder2 = randomFolder();
            folder2.hasFile = 1;

            folders.add(folder1);
            folders.add(folder2);
            account1.level = 1;

            // First call at level 1 with two new folders whose hasFile is 1.
            DataProviderHelper.insertFoldersFirstFetch(this.contentResolver,
                    folders, account1);
            folders.clear();
            folder3 = randomFolder();
            folder3.hasFile = 2;
            folder3.cloudId = folder2.cloudId;
            folder3.id = folder2.id;
            folder3.name = folder2.name;
            folder4 = randomFolder();
            folder4.hasFile = 2;
            folders.add(folder4);
            // folder2 is passed unchanged, with hasFile still 1, together with the new folder4,
            // and the account is now at level 2.
            folders.add(folder2);
            account1.level = 2;
            DataProviderHelper.insertFoldersFirstFetch(this.contentResolver,
                    folders, account1);

            Map<String, CloudFolder> foldersMap = new HashMap<String, CloudFolder>();
            Cursor cursor = this.contentResolver.query(TestCaseUris.folderUri, FolderColumns.COLUMNS,
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CloudFolder folder = new CloudFolder();
                    folder.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    folder.name = cursor.getString(cursor.getColumnIndex("name"));
                    folder.hasFile = cursor.getInt(cursor.getColumnIndex("hasfile"));
                    foldersMap.put(folder.cloudId, folder);
                }
                cursor.close();
            }

            // Three rows means folder2 was not inserted a second time. folder2 is expected to hold
            // 3, which is its earlier 1 plus the level's 2, while folder1 keeps 1 and folder4 has
            // 2.
            success = success && 3 == foldersMap.size();
            success = success && foldersMap.containsKey(folder1.cloudId) && 1 == foldersMap
                    .get(folder1.cloudId).hasFile;
            success = success && foldersMap.containsKey(folder2.cloudId) && 3 == foldersMap
                    .get(folder2.cloudId).hasFile;
            success = success && foldersMap.containsKey(folder4.cloudId) && 2 == foldersMap
                    .get(folder4.cloudId).hasFile;

        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": insertFoldersFromFirstFetch\n");
    }

    /**
     * Checks insertFilesBatched with 2000 files in one folder at level 1. Every generated file
     * must be stored under the folder's row id with its name.
     */
    private void testInsertFilesFromFirstFetch(StringBuilder result){
        boolean success = true;
        DataProviderHelper.clearAllTables(this.contentResolver);
        PairInfo account = randomAccount();
        account.level = 1;
        try {
            CloudFolder folder1 = randomFolder();
            folder1.hasFile = 1;
            folder1.id = Integer.parseInt(contentResolver.insert(TestCaseUris.folderUri,
                    toFolderValues(folder1, account)).getLastPathSegment());
            // As in the file-sync tests, a folder with hasFile 1 at level 1 is expected to make
            // areAllFoldersMatched return false.
            if (((DataProviderHelper.areAllFoldersMatched(this.contentResolver, account)))) {
                success = false;
            }
            List<FileMetadata> files = new ArrayList<FileMetadata>();
            List<FileMetadata> sourcedFiles = new ArrayList<FileMetadata>();
            for (int i = 0; i < 2000; i++) {
                FileMetadata file = randomFile();
                file.folderId = folder1.id;
                file.mimeTypeDetail = folder1.cloudId;
                files.add(file);
                // sourcedFiles holds separate objects copying only id, cloud id and name, so the
                // checks compare against the generated values even if the helper changes the
                // objects in files.
                FileMetadata sourced_file = new FileMetadata();
                sourced_file.id = file.id;
                sourced_file.cloudId = file.cloudId;
                sourced_file.fileName = file.fileName;
                sourcedFiles.add(sourced_file);
            }
            // The mimeType of each file is left random here, so the call is expected to store all
            // 2000 rows regardless of mime type.
            DataProviderHelper.insertFilesBatched(this.contentResolver, files, account);
            Cursor cursor;
            Map<String, FileMetadata> filesMap = new HashMap<String, FileMetadata>();
            cursor = this.contentResolver.query(TestCaseUris.fileUri, FolderFileColumns.COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata file = new FileMetadata();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloudId = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.fileName = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
                    filesMap.put(file.cloudId, file);
                }
                cursor.close();
            }
            for (FileMetadata file : sourcedFiles) {
                success = success && filesMap.containsKey(file.cloudId) && filesMap
                        .get(file.cloudId).folderId == folder1.id &&
                        file.fileName.equals(filesMap.get(file.cloudId).fileName);
            }
        }catch (Exception e){
            Log.e("DBAutoTester", String.valueOf(e));
            success = false;
        }
        if(success){
            result.append("Successed");
        }else{
            result.append("Failed");
        }
        result.append(": insertFilesFromFirstFetch\n");
    }

    /**
     * Builds a titled dialog with an OK button that only dismisses it. The message is the whole
     * result text, one line per test.
     */
    private void showResultDialog(String message){
        AlertDialog dialog = (new AlertDialog.Builder(this.context))
                .setTitle("Auto-Test Results")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // If the app holds SYSTEM_ALERT_WINDOW, the window becomes a system alert so it can be
        // shown from a context without an activity window. Without the permission the dialog keeps
        // its default window type.
        if(android.content.pm.PackageManager.PERMISSION_GRANTED == this.context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)){
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * Runs every test in a fixed order on the calling thread and gathers their result lines in one
     * builder. Each test that uses the provider clears the tables first, so the tests do not
     * depend on each other's leftover rows.
     */
    public void runAllTests(){
        long before = Calendar.getInstance().getTimeInMillis();
        // Progress toasts go through runInThread, so a test's toast is posted before the test
        // starts but may appear later, depending on when the main looper is free.
        this.runInThread("DBAutoTester begins to work....");
        final StringBuilder result = new StringBuilder();
        this.runInThread("test clearAllData");
        // testClearAllData comes first; testGetMimeType and testFolderHasImg follow and do not
        // touch the provider tables.
        testClearAllData(result);
        this.runInThread("test getMimeType");
        testGetMimeType(result);
        this.runInThread("test folderHasImg");
        testFolderHasImg(result);
        this.runInThread("test updateOnePageFolders");
        testUpdateOnePageFolders(result);
        this.runInThread("test updateOnePageFiles");
        testUpdateOnePageFiles(result);
        this.runInThread("test updateFolders");
        testUpdateFolders(result);
        this.runInThread("test updateFiles");
        testUpdateFiles(result);
        this.runInThread("test updateAccounts");
        testUpdateAccounts(result);
        this.runInThread("test filterDownloadThumbnails");
        testFilterDownloadThumbnails(result);
        this.runInThread("test getFilesToDownloadSourceUri");
        testGetFilesToDownloadSourceUri(result);
        this.runInThread("test updateThumbnails");
        testUpdateThumbnails(result);
        this.runInThread("test updateSourceUris");
        testUpdateSourceUris(result);
        this.runInThread("test getFileCloudInfoList");
        testGetFileCloudInfoList(result);
        this.runInThread("test isFirstTimeFetch");
        testIsFirstTimeFetch(result);
        this.runInThread("test insertFoldersFromFirstFetch");
        testInsertFoldersFromFirstFetch(result);
        this.runInThread("test insertFilesFromFirstFetch");
        testInsertFilesFromFirstFetch(result);
        // The difference is in milliseconds and is divided as a long, so partial seconds are
        // dropped; for example 2500 ms is shown as "2s".
        result.append("\n Elapsed-Time: " + (Calendar.getInstance().getTimeInMillis() -
                before) /1000 + "s");
        // The dialog is created and shown on the thread that called runAllTests.
        showResultDialog(result.toString());
        // A final clear removes the rows the last test seeded. The dialog has already been shown,
        // but this clear does not wait for it to be dismissed.
        DataProviderHelper.clearAllTables(this.contentResolver);
    }
}

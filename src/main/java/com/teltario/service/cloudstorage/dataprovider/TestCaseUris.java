/*
 * Holds fixed content URIs under one test-case authority: folder, file, image, video and music
 * files, files under a folder, an internal file, and a temporary folder and file.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.net.Uri;

public interface TestCaseUris {
    /**
     * Every constant shares this authority and differs only in its single path segment.
     */
    Uri folderUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/folder");
    Uri fileUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file");

    Uri imageFileUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file_image");
    Uri videoFileUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file_video");
    Uri musicFileUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/file_music");

    Uri filesUnderFolderUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/filesunderfolder");

    Uri internalFileUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/fileinternal");

    Uri tmpFolderUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/tmpfolder");
    Uri tmpFileUri = Uri.parse("content://com.teltario.service.cloudstorage.dataprovider.testcase/tmpfile");
}

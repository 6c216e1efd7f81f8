/*
 * Builds a MsgObj with nested storage, file, image, audio, destination, extras, task, progress and
 * unfinished-task parts. It writes the object to a Parcel with writeParcelable, rewinds, reads it
 * back, and checks sample fields on each part. The check that no data is left over after the read
 * shows that the writer and reader agree on the number and order of fields, which is what lets a
 * request cross the service's Messenger.
 */
package com.teltario.service.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request crosses the service's Messenger as a parcel: every part must come back in order. */
@RunWith(RobolectricTestRunner.class)
public class MsgObjTest {

    @Test
    public void requestWithNestedObjectsSurvivesTheParcel() {
        MsgObj.StorageObj storage = new MsgObj.StorageObj(3, "me@example.com", "token-1", "dev");
        storage.setStorageName("Dropbox me");
        MsgObj msg = new MsgObj(storage);
        // A file that carries image and audio parts, so that both optional nested objects are
        // written and read back.
        MsgObj.FileObj photo = new MsgObj.FileObj("a.jpg", "/Photos", false, 2048, 1234L, "-WR", true);
        photo.setImageObj(new MsgObj.ImageObj(640, 480));
        photo.setAudioObj(new MsgObj.AudioObj("t", "al", "ar", 5L));
        photo.setFileId("id-7");
        msg.addFile(new MsgObj.FileObj("Photos", "/", true, 0, 1L, "DWR", false));
        msg.addFile(photo);
        msg.setDstFileObj(new MsgObj.FileObj("Download", "/sdcard", true, 0, 2L, "DWR", false));
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        msg.setExtras(extras);
        msg.setTaskId("task-9");
        msg.setShowNotification(true);
        msg.setProgress(512, 2048);
        MsgObj.UnFinishTaskObj unfinished = new MsgObj.UnFinishTaskObj();
        unfinished.setFileName("b.txt");
        msg.setUnFinishTaskObjs(new MsgObj.UnFinishTaskObj[] {unfinished});

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(msg, 0);
        // Rewinds to the start, because reading begins at the current position, which sits at the
        // end after writing.
        parcel.setDataPosition(0);
        MsgObj back = parcel.readParcelable(MsgObj.class.getClassLoader());

        // Any field that is written but not read would leave bytes here, so zero means the read
        // consumed exactly what was written.
        assertEquals(0, parcel.dataAvail());
        assertEquals(3, back.getStorageObj().getStorageType());
        assertEquals("token-1", back.getStorageObj().getAuthToken());
        assertEquals("Dropbox me", back.getStorageObj().getStorageName());
        assertEquals(2, back.getFileObjs().length);
        assertEquals("id-7", back.getFileObjs()[1].getFileId());
        assertEquals(480, back.getFileObjs()[1].getImageObj().getHeight());
        // The first file added was the directory, so it stays first after the round trip.
        assertTrue(back.getFirstFile().getIsDirectory());
        assertEquals("/sdcard", back.getDstFileObj().getParentPath());
        assertEquals("v", back.getExtras().getString("k"));
        assertEquals("task-9", back.getTaskId());
        assertTrue(back.isShowNotification());
        // The total comes from the second argument of setProgress(512, 2048).
        assertEquals(2048, back.getTotalSize(), 0);
        parcel.recycle();
    }
}

/*
 * Puts a RequestModel with every kind of field set, including both id lists, into a Bundle. It
 * writes the Bundle to a Parcel, reads it back and checks that each field returns equal.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A data-provider request travels in the message's data under "requestdmodel". */
@RunWith(RobolectricTestRunner.class)
public class RequestModelTest {

    @Test
    public void requestSurvivesTheMessageData() {
        RequestModel request = new RequestModel();
        request.accountName = "me@example.com";
        request.clientSecret = "secret";
        request.fileIds.addAll(Arrays.asList("f1", "f2"));
        request.folderIds.add("d1");
        request.syncFileOffset = "40";
        request.autoSyncState = 1;
        Bundle data = new Bundle();
        data.putParcelable("requestdmodel", request);

        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before reading.
        parcel.setDataPosition(0);
        // The class loader lets the Bundle find RequestModel when it unparcels the entry on first
        // access.
        Bundle back = parcel.readBundle(RequestModel.class.getClassLoader());
        RequestModel read = back.getParcelable("requestdmodel");

        assertEquals("me@example.com", read.accountName);
        assertEquals("secret", read.clientSecret);
        assertEquals(Arrays.asList("f1", "f2"), read.fileIds);
        assertEquals(Arrays.asList("d1"), read.folderIds);
        assertEquals("40", read.syncFileOffset);
        assertEquals(1, read.autoSyncState);
        // Recycling returns the parcel to the platform pool once its contents have been read.
        parcel.recycle();
    }
}

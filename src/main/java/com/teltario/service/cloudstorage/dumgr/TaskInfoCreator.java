package com.teltario.service.cloudstorage.dumgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@code TaskInfo} instances from a {@code Parcel}.
 */
final class TaskInfoCreator implements Parcelable.Creator<TaskInfo> {
    public TaskInfo createFromParcel(Parcel in) {
        return new TaskInfo(in);
    }

    public TaskInfo[] newArray(int size) {
        return new TaskInfo[size];
    }
}

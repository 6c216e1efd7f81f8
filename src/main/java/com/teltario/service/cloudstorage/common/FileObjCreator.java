/*
 * Parcelable creator for MsgObj.FileObj: it rebuilds one object from a Parcel and allocates typed
 * FileObj arrays.
 */
package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class FileObjCreator
  implements android.os.Parcelable.Creator<MsgObj.FileObj>
{
  public MsgObj.FileObj createFromParcel(Parcel source)
  {
    return new MsgObj.FileObj(source);
  }

  public MsgObj.FileObj[] newArray(int size)
  {
    return new MsgObj.FileObj[size];
  }
}

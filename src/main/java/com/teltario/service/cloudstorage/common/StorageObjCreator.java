/*
 * Parcelable creator for MsgObj.StorageObj: createFromParcel hands the Parcel to the StorageObj
 * constructor, and newArray allocates empty slots.
 */
package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class StorageObjCreator
  implements android.os.Parcelable.Creator<MsgObj.StorageObj>
{
  public MsgObj.StorageObj createFromParcel(Parcel source)
  {
    return new MsgObj.StorageObj(source);
  }

  public MsgObj.StorageObj[] newArray(int size)
  {
    return new MsgObj.StorageObj[size];
  }
}

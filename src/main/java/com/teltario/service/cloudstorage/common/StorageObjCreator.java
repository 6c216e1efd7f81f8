package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class StorageObjCreator
  implements android.os.Parcelable.Creator<MsgObj.StorageObj>
{
  public MsgObj.StorageObj createFromParcel(Parcel paramParcel)
  {
    // The Parcel constructor must read fields in the same order they were written.
    return new MsgObj.StorageObj(paramParcel);
  }

  public MsgObj.StorageObj[] newArray(int paramInt)
  {
    return new MsgObj.StorageObj[paramInt];
  }
}

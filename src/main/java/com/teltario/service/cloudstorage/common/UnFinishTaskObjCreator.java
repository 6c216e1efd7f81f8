package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class UnFinishTaskObjCreator
  implements android.os.Parcelable.Creator<MsgObj.UnFinishTaskObj>
{
  public MsgObj.UnFinishTaskObj createFromParcel(Parcel source)
  {
    return new MsgObj.UnFinishTaskObj(source);
  }

  public MsgObj.UnFinishTaskObj[] newArray(int size)
  {
    // Returns size null slots; a negative size throws NegativeArraySizeException.
    return new MsgObj.UnFinishTaskObj[size];
  }
}

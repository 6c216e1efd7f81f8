package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class UnFinishTaskObjCreator
  implements android.os.Parcelable.Creator<MsgObj.UnFinishTaskObj>
{
  public MsgObj.UnFinishTaskObj createFromParcel(Parcel paramParcel)
  {
    return new MsgObj.UnFinishTaskObj(paramParcel);
  }

  public MsgObj.UnFinishTaskObj[] newArray(int paramInt)
  {
    // Returns paramInt null slots; a negative paramInt throws NegativeArraySizeException.
    return new MsgObj.UnFinishTaskObj[paramInt];
  }
}

/*
 * Parcelable creator for MsgObj.ImageObj that rebuilds one instance from a Parcel and allocates
 * arrays of null slots.
 */
package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class ImageObjCreator
  implements android.os.Parcelable.Creator<MsgObj.ImageObj>
{
  public MsgObj.ImageObj createFromParcel(Parcel parcel)
  {
      return new MsgObj.ImageObj(parcel);
  }

  public MsgObj.ImageObj[] newArray(int i)
  {
      return new MsgObj.ImageObj[i];
  }
}

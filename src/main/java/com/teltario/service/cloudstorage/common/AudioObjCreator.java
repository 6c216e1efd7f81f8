/*
 * Parcelable creator that rebuilds MsgObj.AudioObj values from a Parcel and allocates typed arrays
 * of them.
 */
package com.teltario.service.cloudstorage.common;

import android.os.Parcel;

final class AudioObjCreator implements android.os.Parcelable.Creator<MsgObj.AudioObj> {

  public MsgObj.AudioObj createFromParcel(Parcel parcel)
  {
      return new MsgObj.AudioObj(parcel);
  }

  public MsgObj.AudioObj[] newArray(int i)
  {
      return new MsgObj.AudioObj[i];
  }
}

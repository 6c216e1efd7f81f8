/*
 * Parcelable creator for RequestModel. createFromParcel builds one through its Parcel constructor,
 * newArray allocates a typed array, and the raw interface methods delegate to the typed helpers.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;

final class RequestModelCreator implements Parcelable.Creator {
  public RequestModel createRequest(Parcel in) {
    return new RequestModel(in);
  }

  public RequestModel[] newRequestArray(int size) {
    return new RequestModel[size];
  }


  @Override
  public Object createFromParcel(Parcel parcel) {
    return createRequest(parcel);
  }

  @Override
  public Object[] newArray(int size) {
    return newRequestArray(size);
  }
}

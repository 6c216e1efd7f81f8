/*
 * Parcelable creator for ResponseModel. createFromParcel builds one through its Parcel
 * constructor, newArray allocates a typed array, and the raw interface methods delegate to the
 * typed helpers.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ResponseModelCreator implements Parcelable.Creator {
  public ResponseModel createResponse(Parcel in) {
    return new ResponseModel(in);
  }

  public ResponseModel[] newResponseArray(int size) {
    return new ResponseModel[size];
  }


  @Override
  public Object createFromParcel(Parcel parcel) {
    return createResponse(parcel);
  }

  @Override
  public Object[] newArray(int size) {
    return newResponseArray(size);
  }
}

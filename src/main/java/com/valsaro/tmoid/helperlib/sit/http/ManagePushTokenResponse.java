/*
 * Response to a push-token request that adds no fields of its own. Parcel handling is left to the
 * parent, getSitErrorType reports MANAGE_PUSH_TOKEN_OPERATION, and matchesRequest pairs the
 * response with a ManagePushTokenRequest by message id.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.helperlib.sit.SitErrorType;

public class ManagePushTokenResponse extends Response {

  public static final Parcelable.Creator<ManagePushTokenResponse> CREATOR = new Parcelable
					  .Creator<ManagePushTokenResponse>() {
    public ManagePushTokenResponse createFromParcel(Parcel in) {
      return new ManagePushTokenResponse(in);
    }

    public ManagePushTokenResponse[] newArray(int size) {
      return new ManagePushTokenResponse[size];
    }
  };

  protected ManagePushTokenResponse(Parcel parcel) {
    super(parcel);
  }

  @Override
  protected SitErrorType getSitErrorType() {
    return SitErrorType.MANAGE_PUSH_TOKEN_OPERATION;
  }

  /**
   * Compares the two message ids with ==; no other part of the request is checked.
   */
  public boolean matchesRequest(ManagePushTokenRequest request) {
    return getMessageId() == request.getMessageId();
  }

}

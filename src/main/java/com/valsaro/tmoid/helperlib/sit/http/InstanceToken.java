/*
 * Holds a service instance token and its expiration time as strings, filled by Gson from the JSON
 * keys in the SerializedName annotations or rebuilt from an Android Parcel. The parcel constructor
 * and writeToParcel move the two strings in one shared order.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InstanceToken extends BaseRequest
{
  						@SerializedName("service-instance-token")
						private String serviceInstanceToken;
					  
  						@SerializedName("expiration-time")
						private String expirationTime;

  						/**
  						 * Android uses this static CREATOR to rebuild instances; each method only
  						 * delegates to the parcel constructor or allocates an empty array.
  						 */
  						public static final Parcelable.Creator<InstanceToken> CREATOR = new Parcelable.Creator<InstanceToken>() 
						{
              								public InstanceToken createFromParcel(Parcel in) 
              								{
                									return new InstanceToken(in);
              								}

              								public InstanceToken[] newArray(int size) 
              								{
                									return new InstanceToken[size];
              								}
            						};

  						public InstanceToken(Parcel parcel) 
  						{
    							// Reads must follow writeToParcel's order, token first and
    							// expiration second; swapping either side would put each value in
    							// the other field.
    							serviceInstanceToken = parcel.readString();
    							expirationTime = parcel.readString();
  						}

  						@Override
  						public void writeToParcel(Parcel dest, int flags) 
  						{
    							dest.writeString(serviceInstanceToken);
    							dest.writeString(expirationTime);
  						}

  						public String getServiceInstanceToken() 
  						{
    							return serviceInstanceToken;
  						}

  						public String getExpirationTime() 
  						{
    							return expirationTime;
  						}
}

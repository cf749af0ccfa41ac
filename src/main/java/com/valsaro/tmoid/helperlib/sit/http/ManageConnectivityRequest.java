/*
 * Builds a request with the fixed method name manageConnectivity, carrying an integer operation
 * and a device group that Gson writes under the operation and device-group keys. Instances come
 * from the public constructor or from a Parcel, where the parent's fields come first and these two
 * follow.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ManageConnectivityRequest extends Request
{

  				/**
  				 * Passed to the parent constructor as the method name for every instance built
  				 * from arguments.
  				 */
  				private static final String METHOD_NAME = "manageConnectivity";

  				@SerializedName("operation")
  				private int operation;

  				@SerializedName("device-group")
  				private String deviceGroup;

  				public static final Parcelable.Creator<ManageConnectivityRequest> CREATOR = new Parcelable
								  .Creator<ManageConnectivityRequest>() 
				  {
    							public ManageConnectivityRequest createFromParcel(Parcel in) 
    							{
      								return new ManageConnectivityRequest(in);
    							}

    							public ManageConnectivityRequest[] newArray(int size)
    							{
      								return new ManageConnectivityRequest[size];
    							}
  				  };

  				public ManageConnectivityRequest(String messageId, int operation, String deviceGroup) 
  				{
    							super(METHOD_NAME, messageId);
    							this.operation = operation;
    							this.deviceGroup = deviceGroup;
  				}

  				protected ManageConnectivityRequest(Parcel parcel)
  				{
   								 // The parent reads its own fields first, leaving the parcel
   								 // positioned at operation; this order mirrors writeToParcel.
   								 super(parcel);
    							operation = parcel.readInt();
    							deviceGroup = parcel.readString();
  				}

  				@Override
  				public void writeToParcel(Parcel dest, int flags) {
    							super.writeToParcel(dest, flags);
    							dest.writeInt(operation);
    							dest.writeString(deviceGroup);
  				}

}

/*
 * Carries the result of a connectivity operation: epdg address strings, an array of
 * ServiceNameInternal entries and a device configuration string, mapped by Gson from the
 * epdg-addresses, service-names and device-config keys. Parcel reading and writing put the
 * parent's data first, then these three fields in a fixed order. getSitErrorType returns the
 * MANAGE_CONNECTIVITY_OPERATION category, and matchesRequest checks the response against a
 * ManageConnectivityRequest by message id.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;

public class ManageConnectivityResponse extends Response {
						@SerializedName("epdg-addresses")
						private String[] epdgAddresses;

						@SerializedName("service-names")
						private ServiceNameInternal[] serviceNames;

						@SerializedName("device-config")
						private String deviceConfig;

						public static final Parcelable.Creator<ManageConnectivityResponse> CREATOR = new Parcelable.Creator<ManageConnectivityResponse>() {
              								public ManageConnectivityResponse createFromParcel(Parcel in) {
                									return new ManageConnectivityResponse(in);
              								}

              								public ManageConnectivityResponse[] newArray(int size) {
             									 	return new ManageConnectivityResponse[size];
              								}
            					};

  						protected ManageConnectivityResponse(Parcel parcel) {
    							super(parcel);
    							// createStringArray and createTypedArray give back null when a
    							// null array was written by writeStringArray or writeTypedArray;
    							// ServiceNameInternal.CREATOR rebuilds each element of the second
    							// array.
    							epdgAddresses = parcel.createStringArray();
    							serviceNames = parcel.createTypedArray(ServiceNameInternal.CREATOR);
    							deviceConfig = parcel.readString();
  						}

  						@Override
  						public void writeToParcel(Parcel dest, int flags) {
    							super.writeToParcel(dest, flags);
   							dest.writeStringArray(epdgAddresses);
    							// The caller's flags are passed on, so every ServiceNameInternal
    							// element is written with the same flags.
    							dest.writeTypedArray(serviceNames, flags);
    							dest.writeString(deviceConfig);
  						}

  						@Override
  						protected SitErrorType getSitErrorType() 
  						{
    							return SitErrorType.MANAGE_CONNECTIVITY_OPERATION;
  						}

  						public String[] getEpdgAddresses() 
  						{
    							return epdgAddresses;
  						}

  						public ServiceNameInternal[] getServiceNames() 
  						{
    							return serviceNames;
  						}

  						public String getDeviceConfig() 
  						{
    							return deviceConfig;
  						}

  						/**
  						 * True when getMessageId on both objects gives the same value under ==; no
  						 * other field is compared.
  						 */
  						public boolean matchesRequest(ManageConnectivityRequest request) 
  						{
    							return getMessageId() == request.getMessageId();
  						}
}

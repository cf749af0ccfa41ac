/*
 * Wraps one ManageConnectivityRequest in a MultiRequestWith3GppAuth container, with or without an
 * authentication user name and token. Each public constructor builds the inner request from its
 * arguments and registers it through addRequest, keeping a reference that
 * getManageConnectivityRequest returns.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

public class ManageConnectivityRequestWith3GppAuth extends MultiRequestWith3GppAuth
{


  				private ManageConnectivityRequest manageConnectivityRequest;

  				public static final Parcelable.Creator<ManageConnectivityRequestWith3GppAuth> CREATOR = new Parcelable
								  .Creator<ManageConnectivityRequestWith3GppAuth>() {
    							public ManageConnectivityRequestWith3GppAuth createFromParcel(Parcel in) {
      								return new ManageConnectivityRequestWith3GppAuth(in);
    							}

    							public ManageConnectivityRequestWith3GppAuth[] newArray(int size) {
      								return new ManageConnectivityRequestWith3GppAuth[size];
    							}
  				  };

  				public ManageConnectivityRequestWith3GppAuth(String messageId, int operation, String deviceGroup,
								  String authenticationUserName, String authenticationToken) 
  				{
   							 // The parent gets the message id and the 3GPP credentials, and the
   							 // inner request reuses the same message id, so both levels carry one
   							 // id.
   							 super(messageId, authenticationUserName, authenticationToken);
    							manageConnectivityRequest = new ManageConnectivityRequest(messageId, operation, deviceGroup);
    							addRequest(manageConnectivityRequest);
  				}

  				/**
  				 * Delegates all parcel reading to the parent constructor; CREATOR routes here.
  				 */
  				protected ManageConnectivityRequestWith3GppAuth(Parcel parcel) 
  				{
    							super(parcel);
  				}
				
  				/**
  				 * Variant without credentials: only the message id goes to the parent, and the
  				 * inner request is built and registered as in the authenticated constructor.
  				 */
  				public ManageConnectivityRequestWith3GppAuth(String messageId, int operation, String deviceGroup) 
  				{
    							super(messageId);
    							manageConnectivityRequest = new ManageConnectivityRequest(messageId, operation, deviceGroup);
    							addRequest(manageConnectivityRequest);
  				}
				
  				public ManageConnectivityRequest getManageConnectivityRequest()
  				{
    							return manageConnectivityRequest;
  				}
}

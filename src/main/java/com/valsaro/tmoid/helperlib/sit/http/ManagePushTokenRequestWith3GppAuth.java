/*
 * Wraps one ManagePushTokenRequest in a MultiRequestWith3GppAuth container, with or without an
 * authentication user name and token. Each public constructor builds the inner request from the
 * same message id and passes it to addRequest, keeping a reference that getManagePushTokenRequest
 * returns.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

public class ManagePushTokenRequestWith3GppAuth extends MultiRequestWith3GppAuth {

  				private ManagePushTokenRequest managePushTokenRequest;

 				public static final Parcelable.Creator<ManagePushTokenRequestWith3GppAuth> CREATOR = new Parcelable
								  .Creator<ManagePushTokenRequestWith3GppAuth>() {
    							public ManagePushTokenRequestWith3GppAuth createFromParcel(Parcel in) {
      								return new ManagePushTokenRequestWith3GppAuth(in);
    							}

    							public ManagePushTokenRequestWith3GppAuth[] newArray(int size) {
      								return new ManagePushTokenRequestWith3GppAuth[size];
    							}
 				 };

 	 			public ManagePushTokenRequestWith3GppAuth(String messageId, String msisdn, String serviceName,
								  int operation,String pushToken, String clientId) {
    					super(messageId);
    					managePushTokenRequest = new ManagePushTokenRequest(messageId, msisdn, serviceName,operation,
									  pushToken, clientId);
    					addRequest(managePushTokenRequest);
  				}
				
 				/**
 				 * The argument order differs from the inner request's: authUserName sits between
 				 * pushToken and clientId and authToken comes last, so callers must follow this
 				 * signature.
 				 */
 				public ManagePushTokenRequestWith3GppAuth(String messageId, String msisdn, String serviceName,int operation,
								  String pushToken, String authUserName, String clientId, String authToken) 
		    {
    					super(messageId, authUserName, authToken);
    					managePushTokenRequest = new ManagePushTokenRequest(messageId, msisdn, serviceName,
									  operation,pushToken, clientId);
    					addRequest(managePushTokenRequest);
 		 		}
   			/**
   			 * Delegates all parcel reading to the parent constructor.
   			 */
   			protected ManagePushTokenRequestWith3GppAuth(Parcel parcel) {
    			super(parcel);
  			}

  			public ManagePushTokenRequest getManagePushTokenRequest() {
    			return managePushTokenRequest;
  			}

}

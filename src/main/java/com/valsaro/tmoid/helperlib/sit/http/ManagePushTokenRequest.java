/*
 * Builds a request with the fixed method name managePushToken, carrying an msisdn, a service name,
 * an integer operation, a push token and an optional client id, each bound by Gson to its
 * SerializedName key. The shorter constructor leaves clientId null. writeToParcel and the parcel
 * constructor move the parent's fields and then these five in one shared order.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ManagePushTokenRequest extends Request {
  				private static final String LOG_TAG = "TMO-Agent";
  				/**
  				 * Defined next to the operation field; the constructors store any int they get
  				 * without checking it against these values.
  				 */
  				public static final int OPERATION_REGISTER = 0;
  				public static final int OPERATION_REMOVE = 1;

  				private static final String METHOD_NAME = "managePushToken";

  				@SerializedName("msisdn")
  				private String msisdn;

  				@SerializedName("service-name")
  				private String serviceName;

  				@SerializedName("operation")
  				private int operation;

  				@SerializedName("push-token")
  				private String pushToken;
					  
  				@SerializedName("client-id")
  				private String clientId;

	  			public static final Parcelable.Creator<ManagePushTokenRequest> CREATOR = new Parcelable.Creator<ManagePushTokenRequest>() {
							    public ManagePushTokenRequest createFromParcel(Parcel in) {
							      return new ManagePushTokenRequest(in);
							    }

							    public ManagePushTokenRequest[] newArray(int size) {
							      return new ManagePushTokenRequest[size];
							    }
  					};

  				/**
  				 * Leaves clientId null; writeString accepts null and readString returns null, so
  				 * such instances still pass through a Parcel.
  				 */
  				public ManagePushTokenRequest(String messageId, String msisdn, String serviceName, int operation,
  						  String pushToken) {
    					super(METHOD_NAME, messageId);
    					this.msisdn = msisdn;
    					this.serviceName = serviceName;
    					this.operation = operation;
    					this.pushToken = pushToken;
  				}
				
  				public ManagePushTokenRequest(String messageId, String msisdn, String serviceName, 
				  																								int operation, String pushToken,String clientId) 
						{
  							  super(METHOD_NAME, messageId);
    							this.msisdn = msisdn;
    							this.serviceName = serviceName;
    							this.operation = operation;
    							this.pushToken = pushToken;
    							this.clientId = clientId;
  				}
	
  				/**
  				 * Order must match writeToParcel exactly: parent fields, msisdn, serviceName,
  				 * operation, pushToken, clientId; reading the int in the wrong slot would misalign
  				 * every later field.
  				 */
  				protected ManagePushTokenRequest(Parcel parcel) {
    					super(parcel);
    					msisdn = parcel.readString();
    					serviceName = parcel.readString();
    					operation = parcel.readInt();
    					pushToken = parcel.readString();
							clientId = parcel.readString();
  				}

  				@Override
  				public void writeToParcel(Parcel dest, int flags) {
    					super.writeToParcel(dest, flags);
    					dest.writeString(msisdn);
    					dest.writeString(serviceName);
    					dest.writeInt(operation);
    					dest.writeString(pushToken);
    					dest.writeString(clientId);
  				}

}

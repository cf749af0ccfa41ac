/*
 * Carries a push-token management call across a Parcel: service name, msisdn, operation code, push
 * token, package name, connectivity operation, device group, client id and akaToken, all after the
 * base request's fields. readFromParcel and writeToParcel walk these nine values in the same
 * sequence, with the two int codes at positions three and six among the strings. Apart from
 * akaToken, which setAkaToken can replace before the request is parceled, every field is set once
 * by a constructor.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ManagePushTokenAPIRequest extends BaseSitAPIRequest {
    
    private String serviceName;
    private String msisdn;
    private int operation;
    private String pushToken;
    private String packageName;
    private int connectivityOperation;
    private String deviceGroup;
    private String clientId;
    private String akaToken;
    
    /**
     * Takes all nine values by position; operation and connectivityOperation are both ints, and
     * deviceGroup, clientId and akaToken are neighbouring strings, so swapped arguments still
     * compile.
     */
    ManagePushTokenAPIRequest(String serviceName, String msisdn, int operation, String pushToken,
    		String packageName, int connectivityOperation, String deviceGroup, String clientId, String akaToken) {
    	this.serviceName = serviceName;
    	this.msisdn = msisdn;
    	this.operation = operation;
    	this.pushToken = pushToken;
    	this.packageName = packageName;
    	this.connectivityOperation = connectivityOperation;
    	this.deviceGroup = deviceGroup;
    	this.clientId = clientId;
    	this.akaToken = akaToken;
    }

    ManagePushTokenAPIRequest(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Reads in the same sequence that writeToParcel writes: base fields, then serviceName
        // through akaToken; reordering either method misaligns every later field.
        super.readFromParcel(in);
        serviceName = in.readString();
        msisdn = in.readString();
        operation = in.readInt();
        pushToken = in.readString();
        packageName = in.readString();
        connectivityOperation = in.readInt();
        deviceGroup = in.readString();
        clientId = in.readString();
        akaToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(serviceName);
        dest.writeString(msisdn);
        dest.writeInt(operation);
        dest.writeString(pushToken);
        dest.writeString(packageName);
        dest.writeInt(connectivityOperation);
        dest.writeString(deviceGroup);
        dest.writeString(clientId);
        dest.writeString(akaToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<ManagePushTokenAPIRequest> CREATOR = new Parcelable.Creator<ManagePushTokenAPIRequest>() {
        public ManagePushTokenAPIRequest createFromParcel(Parcel in) {
            return new ManagePushTokenAPIRequest(in);
        }

        public ManagePushTokenAPIRequest[] newArray(int size) {
            return new ManagePushTokenAPIRequest[size];
        }
    };

	public String getServiceName() {
		return serviceName;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public int getOperation() {
		return operation;
	}

	public String getPushToken() {
		return pushToken;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getConnectivityOperation() {
		return connectivityOperation;
	}

	public String getDeviceGroup() {
		return deviceGroup;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public String getAkaToken() {
		return akaToken;
	}

    @Override
    public void setAkaToken(String akaToken) {
        this.akaToken = akaToken;
    }
}

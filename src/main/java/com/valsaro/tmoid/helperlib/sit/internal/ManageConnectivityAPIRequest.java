/*
 * Carries a connectivity-management call across a Parcel: an operation code, a device group string
 * and an akaToken, placed after the fields of BaseSitAPIRequest. writeToParcel and readFromParcel
 * both go through the base class first and then handle the three fields in the same order, so the
 * two methods have to be changed together. Only the akaToken can change after construction,
 * through setAkaToken.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ManageConnectivityAPIRequest extends BaseSitAPIRequest {

    private int operation;
    private String deviceGroup;
    private String akaToken;

    /**
     * Package-private, so instances are built only inside this package; the base portion comes
     * from the base class's no-argument constructor.
     */
    ManageConnectivityAPIRequest(int operation, String deviceGroup, String akaToken) {
        this.operation = operation;
        this.deviceGroup = deviceGroup;
        this.akaToken = akaToken;
    }
    
    ManageConnectivityAPIRequest(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        operation = in.readInt();
        deviceGroup = in.readString();
        akaToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, then int, string, string; readFromParcel reads back in exactly
        // this order, so adding a field here without the matching read shifts every later value.
        super.writeToParcel(dest, flags);
        dest.writeInt(operation);
        dest.writeString(deviceGroup);
        dest.writeString(akaToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<ManageConnectivityAPIRequest> CREATOR = new Parcelable.Creator<ManageConnectivityAPIRequest>() {
        public ManageConnectivityAPIRequest createFromParcel(Parcel in) {
            return new ManageConnectivityAPIRequest(in);
        }

        public ManageConnectivityAPIRequest[] newArray(int size) {
            return new ManageConnectivityAPIRequest[size];
        }
    };
    
    public int getOperation() {
        return operation;
    }

    public String getDeviceGroup() {
        return deviceGroup;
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

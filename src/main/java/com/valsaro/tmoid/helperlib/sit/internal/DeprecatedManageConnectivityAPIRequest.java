/*
 * Carries a Manage Connectivity request of the old API: an operation code, a device group and an
 * AKA token. It is parcelled after the (empty) base part in the order operation, device group,
 * token. Reading and writing must keep that exact order.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Manage Connectivity request of the deprecated API, made for no particular service. Its fields
 * follow the base request's fields in the parcel.
 */
@Deprecated
public class DeprecatedManageConnectivityAPIRequest extends BaseSitAPIRequest {

    /**
     * Holds the action code the caller passed.
     */
    private int operation;
    /**
     * LocalSitAgent fills this from the second argument of requestManageConnectivity.
     */
    private String deviceGroup;
    /**
     * May be null; the base class comment says null lets the library use its own token.
     */
    private String akaToken;

    DeprecatedManageConnectivityAPIRequest(int operation, String deviceGroup, String akaToken) {
        this.operation = operation;
        this.deviceGroup = deviceGroup;
        this.akaToken = akaToken;
    }

    DeprecatedManageConnectivityAPIRequest(Parcel in) {
        super(in);
        // The fields are read through readFromParcel so the parcel constructor and later refills
        // share one read order.
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // An int first, then two strings, matching writeToParcel. A change on one side only would
        // misalign every later field.
        operation = in.readInt();
        deviceGroup = in.readString();
        akaToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the same int-string-string layout that readFromParcel expects.
        dest.writeInt(operation);
        dest.writeString(deviceGroup);
        dest.writeString(akaToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeprecatedManageConnectivityAPIRequest> CREATOR = new Parcelable.Creator<DeprecatedManageConnectivityAPIRequest>() {
        public DeprecatedManageConnectivityAPIRequest createFromParcel(Parcel in) {
            return new DeprecatedManageConnectivityAPIRequest(in);
        }

        public DeprecatedManageConnectivityAPIRequest[] newArray(int size) {
            return new DeprecatedManageConnectivityAPIRequest[size];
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

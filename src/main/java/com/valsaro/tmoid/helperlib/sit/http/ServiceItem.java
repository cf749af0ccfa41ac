/*
 * Pairs a service name with a service fingerprint for JSON and Parcel transport. It has no
 * getters, so its fields are reached through the JSON keys and the Parcel methods.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServiceItem extends BaseRequest {
    public static final Parcelable.Creator<ServiceItem> CREATOR = new Parcelable.Creator<ServiceItem>() {
        public ServiceItem createFromParcel(Parcel in) {
            return new ServiceItem(in);
        }

        public ServiceItem[] newArray(int size) {
            return new ServiceItem[size];
        }
    };
    @SerializedName("service-name")
    private String serviceName;
    @SerializedName("service-fingerprint")
    private String serviceFingerprint;

    public ServiceItem(String serviceName, String serviceFingerprint) {
        this.serviceName = serviceName;
        this.serviceFingerprint = serviceFingerprint;
    }

    /**
     * Reads name then fingerprint, matching writeToParcel; a null string written by writeString
     * comes back as null.
     */
    public ServiceItem(Parcel in) {
        this.serviceName = in.readString();
        this.serviceFingerprint = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceName);
        dest.writeString(this.serviceFingerprint);
    }
}

/*
 * Carries four strings describing a service: its name, a client id, a package name and an app
 * store URL. They map to hyphenated JSON keys and travel between components as a Parcelable. The
 * only constructor takes a Parcel, so the CREATOR and this constructor must agree with
 * writeToParcel on field order.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServiceNameInternal extends BaseResponse {
    public static final Parcelable.Creator<ServiceNameInternal> CREATOR = new Parcelable.Creator<ServiceNameInternal>() {
        public ServiceNameInternal createFromParcel(Parcel in) {
            return new ServiceNameInternal(in);
        }

        public ServiceNameInternal[] newArray(int size) {
            return new ServiceNameInternal[size];
        }
    };
    @SerializedName("service-name")
    private String serviceName;
    @SerializedName("client-id")
    private String clientId;
    @SerializedName("package-name")
    private String packageName;
    @SerializedName("appstore-url")
    private String appstoreUrl;

    /**
     * The four reads follow the exact order of writeToParcel; a new field has to be appended at
     * the same position in both places.
     */
    public ServiceNameInternal(Parcel in) {
        this.serviceName = in.readString();
        this.clientId = in.readString();
        this.packageName = in.readString();
        this.appstoreUrl = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceName);
        dest.writeString(this.clientId);
        dest.writeString(this.packageName);
        dest.writeString(this.appstoreUrl);
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getAppstoreUrl() {
        return this.appstoreUrl;
    }
}

/*
 * Holds a service name and service instance id pair, serialized to JSON under hyphenated keys and
 * passed between components as a Parcelable. The CREATOR rebuilds it through the Parcel
 * constructor, which must read the two strings in the order writeToParcel writes them.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServiceInstance extends BaseRequest {
    public static final Parcelable.Creator<ServiceInstance> CREATOR = new Parcelable.Creator<ServiceInstance>() {
        public ServiceInstance createFromParcel(Parcel in) {
            return new ServiceInstance(in);
        }

        public ServiceInstance[] newArray(int size) {
            return new ServiceInstance[size];
        }
    };
    @SerializedName("service-name")
    private String serviceName;
    @SerializedName("service-instance-id")
    private String serviceInstanceId;

    public ServiceInstance(String serviceName, String serviceInstanceId) {
        this.serviceName = serviceName;
        this.serviceInstanceId = serviceInstanceId;
    }

    public ServiceInstance(Parcel in) {
        this.serviceName = in.readString();
        this.serviceInstanceId = in.readString();
    }

    /**
     * Name first, then instance id; changing this order breaks the Parcel constructor above.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceName);
        dest.writeString(this.serviceInstanceId);
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getServiceInstanceId() {
        return this.serviceInstanceId;
    }
}

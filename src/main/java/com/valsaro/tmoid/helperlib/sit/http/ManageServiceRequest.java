/*
 * Builds a "manageService" request that carries an integer operation code plus a service item, a
 * service instance, or both, and can be passed between processes as a Parcelable. Gson writes the
 * three fields under their hyphenated JSON names, after the message id, method and device id
 * inherited from Request. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order, after the base Request fields. Any field the chosen constructor does not set
 * stays null, and writeParcelable and readParcelable carry that null through.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ManageServiceRequest extends Request {
    private static final String METHOD_NAME = "manageService";
    /**
     * Operation codes are sent as the plain integer in the operation field; no constructor checks
     * that a passed value is one of these constants.
     */
    public static final int OPERATION_PROVISION = 0;
    public static final int OPERATION_RENEW = 1;
    public static final int OPERATION_REMOVE = 2;
    public static final int OPERATION_SUSPEND = 3;
    public static final int OPERATION_INSTANCE_TOKEN = 5;
    public static final int OPERATION_AUTHORIZATION = 6;

    @SerializedName("operation")
    private int operation;
    @SerializedName("service-item")
    private ServiceItem serviceItem;
    @SerializedName("service-instance")
    private ServiceInstance serviceInstance;

    /**
     * Leaves serviceInstance null, so only the item travels with the operation.
     */
    public ManageServiceRequest(ServiceItem serviceItem, int operation, String deviceId) {
        super(METHOD_NAME, deviceId);
        this.operation = operation;
        this.serviceItem = serviceItem;
    }

    /**
     * Leaves serviceItem null, so only the instance travels with the operation.
     */
    public ManageServiceRequest(ServiceInstance serviceInstance, int operation, String deviceId) {
        super(METHOD_NAME, deviceId);
        this.operation = operation;
        this.serviceInstance = serviceInstance;
    }

    public ManageServiceRequest(ServiceItem serviceItem, ServiceInstance serviceInstance, int operation, String deviceId) {
        super(METHOD_NAME, deviceId);
        this.operation = operation;
        this.serviceInstance = serviceInstance;
        this.serviceItem = serviceItem;
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields through super, then operation,
     * item and instance. Changing the order on one side only would misalign every later read.
     */
    protected ManageServiceRequest(Parcel in) {
        super(in);
        operation = in.readInt();
        serviceItem = in.readParcelable(ServiceItem.class.getClassLoader());
        serviceInstance = in.readParcelable(ServiceInstance.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(operation);
        dest.writeParcelable(serviceItem, flags);
        dest.writeParcelable(serviceInstance, flags);
    }

    public static final Parcelable.Creator<ManageServiceRequest> CREATOR = new Parcelable.Creator<ManageServiceRequest>() {
        @Override
        public ManageServiceRequest createFromParcel(Parcel in) {
            return new ManageServiceRequest(in);
        }

        @Override
        public ManageServiceRequest[] newArray(int size) {
            return new ManageServiceRequest[size];
        }
    };
}

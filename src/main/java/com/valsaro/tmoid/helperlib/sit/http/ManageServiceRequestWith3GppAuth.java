/*
 * Wraps a ManageServiceRequest in a batch whose first entry is a 3GPP authentication request, so
 * both are sent as one JSON array. Each public constructor lets the superclass build and append
 * the authentication request. It then builds the manage-service request from the same deviceId and
 * appends it second. The batch stores each request as JSON text at the moment it is added, so
 * later changes to the kept ManageServiceRequest object do not reach the batch. That kept
 * reference exists only for callers and is not parcelled.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

public class ManageServiceRequestWith3GppAuth extends MultiRequestWith3GppAuth {
    private ManageServiceRequest manageServiceRequest;

    public ManageServiceRequestWith3GppAuth(ServiceItem serviceItem, int operation, String deviceId,
                                            String authenticationId, String authKey) {
        super(deviceId, authenticationId, authKey);
        manageServiceRequest = new ManageServiceRequest(serviceItem, operation, deviceId);
        addRequest(manageServiceRequest);
    }

    public ManageServiceRequestWith3GppAuth(ServiceItem serviceItem, ServiceInstance serviceInstance, int operation,
                                            String deviceId, String authenticationId, String authKey) {
        super(deviceId, authenticationId, authKey);
        manageServiceRequest = new ManageServiceRequest(serviceItem, serviceInstance, operation, deviceId);
        addRequest(manageServiceRequest);
    }

    public ManageServiceRequestWith3GppAuth(ServiceInstance serviceInstance, int operation,
                                            String deviceId, String authenticationId, String authKey) {
        super(deviceId, authenticationId, authKey);
        manageServiceRequest = new ManageServiceRequest(serviceInstance, operation, deviceId);
        addRequest(manageServiceRequest);
    }

    /**
     * Uses the superclass constructor that takes only the device id, so no authentication id or
     * key is supplied.
     */
    public ManageServiceRequestWith3GppAuth(ServiceItem serviceItem, int operation, String deviceId) {
        super(deviceId);
        manageServiceRequest = new ManageServiceRequest(serviceItem, operation, deviceId);
        addRequest(manageServiceRequest);
    }

    public ManageServiceRequestWith3GppAuth(ServiceInstance serviceInstance, int operation, String deviceId) {
        super(deviceId);
        manageServiceRequest = new ManageServiceRequest(serviceInstance, operation, deviceId);
        addRequest(manageServiceRequest);
    }

    /**
     * Restores only the JSON list held by MultiRequest. manageServiceRequest is neither written
     * nor read, so getManageServiceRequest returns null on a copy rebuilt here.
     */
    protected ManageServiceRequestWith3GppAuth(Parcel in){
        super(in);
    }

    public static final Parcelable.Creator<ManageServiceRequestWith3GppAuth> CREATOR = new Parcelable.Creator<ManageServiceRequestWith3GppAuth>() {
        @Override
        public ManageServiceRequestWith3GppAuth createFromParcel(Parcel in) {
            return new ManageServiceRequestWith3GppAuth(in);
        }

        @Override
        public ManageServiceRequestWith3GppAuth[] newArray(int size) {
            return new ManageServiceRequestWith3GppAuth[size];
        }
    };

    /**
     * Returns the object built at construction, whose message id
     * ManageServiceResponse.matchesRequest can compare against a reply.
     */
    public ManageServiceRequest getManageServiceRequest() {
        return manageServiceRequest;
    }
}

/*
 * Holds the reply to a manage-service request: Gson fills a service instance and an instance token
 * from their hyphenated JSON keys, and the string getters reach inside them. Each of those getters
 * returns null when its holder object is absent instead of throwing. Parcelling writes the base
 * Response fields first, then the instance, then the token, and the Parcel constructor reads them
 * back in that order.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;

public class ManageServiceResponse extends Response {
    @SerializedName("service-instance")
    private ServiceInstance serviceInstance;
    @SerializedName("instance-token")
    private InstanceToken instanceToken;

    protected ManageServiceResponse(Parcel in) {
        super(in);
        serviceInstance = in.readParcelable(ServiceInstance.class.getClassLoader());
        instanceToken = in.readParcelable(InstanceToken.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(serviceInstance, flags);
        dest.writeParcelable(instanceToken, flags);
    }

    /**
     * Supplies the error category the base Response uses for this kind of reply.
     */
    @Override
    protected SitErrorType getSitErrorType() {
        return SitErrorType.MANAGE_SERVICE_OPERATION;
    }

    public static final Parcelable.Creator<ManageServiceResponse> CREATOR = new Parcelable.Creator<ManageServiceResponse>() {
        @Override
        public ManageServiceResponse createFromParcel(Parcel in) {
            return new ManageServiceResponse(in);
        }

        @Override
        public ManageServiceResponse[] newArray(int size) {
            return new ManageServiceResponse[size];
        }
    };

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public InstanceToken getInstanceToken() {
        return instanceToken;
    }

    public String getServiceInstanceId() {
        return (serviceInstance != null) ?serviceInstance.getServiceInstanceId() : null;
    }

    public String getInstanceTokenStr() {
        return (instanceToken != null) ?instanceToken.getServiceInstanceToken() : null;
    }

    public String getInstanceTokenExpirationTime() {
        return (instanceToken != null) ?instanceToken.getExpirationTime() : null;
    }

    /**
     * Compares the two int ids directly, so a reply matches only a request carrying the same
     * message id. A null request throws NullPointerException.
     */
    public boolean matchesRequest(ManageServiceRequest manageServiceRequest) {
        return getMessageId() == manageServiceRequest.getMessageId();
    }
}

/*
 * Holds the result of a connectivity call and moves it across a Parcel: a response code, an epdg
 * address list, a service-name list, a device config string and an optional agent exception.
 * writeToParcel and readFromParcel handle these five values in one fixed order and never call the
 * base class, so the parcel layout is defined entirely here. hasErrors reports failure only from
 * agent_exception being set.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.agent.utils.Utils;
import com.valsaro.tmoid.helperlib.sit.http.ServiceNameInternal;

class ManageConnectivityAPIResponse extends BaseSitAPIResponse {

    private static final String LOG_TAG = "TMO-Helperlib.ManageConnectivityAPIResponse";
    
    private int response_code;
    /**
     * Starts as an empty array so a fresh response can be parceled and read back without null
     * checks; the setter can still store null.
     */
    private String[] epdg_addresses = new String[0];
    private ServiceNameInternal[] service_names = new ServiceNameInternal[0];
    private String device_config;
    
    public ManageConnectivityAPIResponse(){}
    
    public ManageConnectivityAPIResponse(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ManageConnectivityAPIResponse> CREATOR = new Parcelable.Creator<ManageConnectivityAPIResponse>() {
        public ManageConnectivityAPIResponse createFromParcel(Parcel in) {
            return new ManageConnectivityAPIResponse(in);
        }

        public ManageConnectivityAPIResponse[] newArray(int size) {
            return new ManageConnectivityAPIResponse[size];
        }
    };

    public int getResponseCode() {
        return response_code;
    }

    public void setResponseCode(int response_code) {
        this.response_code = response_code;
    }

    public String[] getEpdgAddresses() {
        return epdg_addresses;
    }

    public void setEpdgAddresses(String[] epdg_addresses) {
        this.epdg_addresses = epdg_addresses;
    }

    public String getDeviceConfig() {
        return device_config;
    }

    public void setDeviceConfig(String device_config) {
        this.device_config = device_config;
    }

    public ServiceNameInternal[] getServiceNames() {
        return service_names;
    }

    public void setServiceNames(ServiceNameInternal[] service_names) {
        this.service_names = service_names;
    }

    public void readFromParcel(Parcel in) {
        response_code = in.readInt();
        // createStringArray returns null when the sender wrote a null array, so after unparceling
        // this field may be null even though it starts empty.
        epdg_addresses = in.createStringArray();
        // Each element is rebuilt through ServiceNameInternal.CREATOR, the counterpart of
        // writeTypedArray in writeToParcel.
        service_names = in.createTypedArray(ServiceNameInternal.CREATOR);
        device_config = in.readString();
        // The exception is the last value in the layout, read after device_config to mirror the
        // order in writeToParcel.
        agent_exception = Utils.readExceptionFromParcel(in);
    }

    public boolean hasErrors() {
        // response_code is not consulted here; only the presence of an exception counts as an
        // error.
        return agent_exception != null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(response_code);
        dest.writeStringArray(epdg_addresses);
        dest.writeTypedArray(service_names, flags);
        dest.writeString(device_config);
        Utils.writeExceptionToParcel(agent_exception, dest);
    }
}

/*
 * Gives the deprecated Manage Connectivity call its own answer type with its own Parcelable
 * creator. All fields and parcel handling come from ManageConnectivityAPIResponse.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to a {@link DeprecatedManageConnectivityAPIRequest}; same content and parcel layout as
 * {@link ManageConnectivityAPIResponse}.
 */
@Deprecated
class DeprecatedManageConnectivityAPIResponse extends ManageConnectivityAPIResponse {

    public DeprecatedManageConnectivityAPIResponse() {}

    public DeprecatedManageConnectivityAPIResponse(Parcel in) {
        // Parcel reading is delegated completely, so the layout cannot drift from the parent's.
        super(in);
    }

    /**
     * Without its own CREATOR, unparceling would produce the parent type instead of this subclass.
     */
    public static final Parcelable.Creator<DeprecatedManageConnectivityAPIResponse> CREATOR = new Parcelable.Creator<DeprecatedManageConnectivityAPIResponse>() {
        public DeprecatedManageConnectivityAPIResponse createFromParcel(Parcel in) {
            return new DeprecatedManageConnectivityAPIResponse(in);
        }

        public DeprecatedManageConnectivityAPIResponse[] newArray(int size) {
            return new DeprecatedManageConnectivityAPIResponse[size];
        }
    };
}

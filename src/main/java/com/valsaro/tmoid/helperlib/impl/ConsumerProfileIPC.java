/*
 * Parcelable wrapper around a single string of profile data, so the profile can cross process
 * boundaries. Its text is passed through unchanged and is not parsed here.
 */
package com.valsaro.tmoid.helperlib.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The consumer profile as the agent passes it between processes: the profile's JSON text.
 */
public class ConsumerProfileIPC implements Parcelable {

    private final String profileData;

    public ConsumerProfileIPC(String profileData) {
        this.profileData = profileData;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected ConsumerProfileIPC(Parcel in) {
        // Only one string is written, so this single read must stay in step with writeToParcel.
        profileData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null profile string is written as null and comes back as null.
        dest.writeString(profileData);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the object from a Parcel.
     */
    public static final Parcelable.Creator<ConsumerProfileIPC> CREATOR = new Parcelable.Creator<ConsumerProfileIPC>() {
        public ConsumerProfileIPC createFromParcel(Parcel in) {
            return new ConsumerProfileIPC(in);
        }

        public ConsumerProfileIPC[] newArray(int size) {
            return new ConsumerProfileIPC[size];
        }
    };
}

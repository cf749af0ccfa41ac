/*
 * Batches several requests into one JSON array. Each request is turned into its JSON string when
 * it is added, so the list holds text rather than objects, and null requests are skipped. toJson
 * parses each string back into a JSONObject and joins them into an array. The parcel form is just
 * the list of strings.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiRequest extends BaseRequest {
    protected ArrayList<String> requests = new ArrayList<>();

    public MultiRequest() {
    }

    public MultiRequest(Request... requests) {
        for (Request request : requests) {
            if (request != null) {
                this.requests.add(request.toJson());
            }
        }
    }

    public MultiRequest(ArrayList<Request> requestArrayList) {
        for (Request request : requestArrayList) {
            if (request != null) {
                this.requests.add(request.toJson());
            }
        }
    }

    public MultiRequest(Parcel in) {
        requests = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(requests);
    }

    public static final Parcelable.Creator<MultiRequest> CREATOR = new Parcelable.Creator<MultiRequest>() {
        @Override
        public MultiRequest createFromParcel(Parcel in) {
            return new MultiRequest(in);
        }

        @Override
        public MultiRequest[] newArray(int size) {
            return new MultiRequest[size];
        }
    };

    public boolean addRequest(Request request) {
        // Returns false for null and leaves the list unchanged. Otherwise it stores a snapshot of
        // the request's JSON as it is at this moment.
        return (request != null) ? requests.add(request.toJson()) : false;
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public String toJson() {
        JSONArray list = new JSONArray();
        for (String request : requests) {
            try {
                list.put(new JSONObject(request));
            } catch (JSONException e) {
                break;
            }
        }
        // The loop stops at the first entry that fails to parse, so the count falls short and the
        // whole batch becomes null. For example, three entries with the second malformed give a
        // length of 1 against a size of 3.
        return list.length()==requests.size() ?list.toString() :null;
    }
}

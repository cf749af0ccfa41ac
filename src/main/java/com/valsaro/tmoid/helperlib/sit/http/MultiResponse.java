/*
 * Holds a server reply as a list of JSON strings and decodes entries on demand with Gson into
 * whatever class the caller names. Entries can be read by index, or in sequence through a stored
 * iterator that resetIterator clears. The list is null until setResponses or the Parcel
 * constructor fills it. generateErrorException turns that null into an error object. toJson and
 * getNextResponse both need the list to be set first.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiResponse extends BaseResponse {
    private ArrayList<String> responses = null;
    private Iterator<String> iterator = null;

    public MultiResponse() {

    }
    public MultiResponse(Parcel in) {
        responses = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(responses);
    }

    public static final Parcelable.Creator<MultiResponse> CREATOR = new Parcelable.Creator<MultiResponse>() {
        @Override
        public MultiResponse createFromParcel(Parcel in) {
            return new MultiResponse(in);
        }

        @Override
        public MultiResponse[] newArray(int size) {
            return new MultiResponse[size];
        }
    };

    /**
     * Returns null for a missing list, an index out of range, or a null entry instead of throwing.
     * A new Gson instance is built on each call.
     */
    public <T> T getResponse(int index, Class<T> classType) {
        if (responses != null) {
            if (index >= 0 && index < responses.size()) {
                String JSONResponse = responses.get(index);
                if (JSONResponse != null) {
                    return new Gson().fromJson(JSONResponse, classType);
                }
            }
        }
        return null;
    }

    /**
     * Creates the iterator on the first call and keeps it, so successive calls walk the list. It
     * throws NullPointerException if responses is still null. A null entry returns null just like
     * the end of the list, but it still uses up a position.
     */
    protected <T> T getNextResponse(Class<T> classType) {
        if (iterator == null) {
            iterator = responses.iterator();
        }
        if (iterator.hasNext()) {
            String JSONResponse = iterator.next();
            if (JSONResponse != null) {
                return new Gson().fromJson(JSONResponse, classType);
            }
        }
        return null;
    }

    /**
     * Needed after setResponses replaces the list; otherwise getNextResponse keeps walking the old
     * list's iterator.
     */
    public void resetIterator() {
        iterator = null;
    }
    public void setResponses(ArrayList<String> responses){
        this.responses = responses;
    }

    public ArrayList<String> getResponses() { return  responses;}

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public String toJson() {
        JSONArray list = new JSONArray();
        for (String response : responses) {
            try {
                list.put(new JSONObject(response));
            } catch (JSONException e) {
                break;
            }
        }
        // The loop stops at the first entry that is not a JSON object, so a short count makes the
        // whole result null. A null list throws at the loop.
        return list.length()==responses.size() ?list.toString() :null;
    }

    public SitServerCommunicationErrorException generateErrorException() {
        // Returns null whenever a list is present, even an empty one. Only a missing list yields
        // the OTHER error with the "null response" message.
        return (responses != null) ?null :new SitServerCommunicationErrorException(SitErrorType.OTHER, "null response");
    }
}

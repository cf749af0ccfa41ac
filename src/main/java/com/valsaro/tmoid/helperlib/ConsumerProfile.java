package com.valsaro.tmoid.helperlib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile is the parsed JSON object itself, so fields are read with the JSONObject getters.
 */
public class ConsumerProfile extends JSONObject {

	/**
	 * Construct a ConsumerProfile by parsing the JSON data returned by the
	 * service.
	 * 
	 * @param profileData
	 * @throws JSONException
	 */

	public ConsumerProfile(String profileData) throws JSONException {
		// Malformed profile data throws JSONException here instead of yielding an empty profile.
		super(profileData);
	}
	
	
}

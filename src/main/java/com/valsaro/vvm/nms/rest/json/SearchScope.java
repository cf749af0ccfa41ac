package com.valsaro.vvm.nms.rest.json;

// JSON Object class used in the sync request body
public class SearchScope {
	/**
	 * Limits the search to this resource.
	 */
	public String resourceURL;

	public SearchScope() {
	}
}

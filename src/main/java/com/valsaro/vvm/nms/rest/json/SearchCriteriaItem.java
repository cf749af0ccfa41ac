package com.valsaro.vvm.nms.rest.json;

// JSON Object class used in the sync request body
public class SearchCriteriaItem {
	public String type;
	public String value;

	public SearchCriteriaItem() {

	}

	/**
	 * The second argument is the whole value, e.g. "minDate=...".
	 */
	public SearchCriteriaItem(String type, String minDate) {
		this.type = type;
		value = minDate;
	}
}

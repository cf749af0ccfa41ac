package com.valsaro.vvm.nms.rest.json;

// JSON Object class used in the sync request body
public class SelectionCriteria {
	public int maxEntries;
	public SearchScope searchScope;
	public SearchCriteria searchCriteria;
	public SortCriteria sortCriteria;
	/**
	 * Left null unless a page cursor from ObjectList is set.
	 */
	public String fromCursor;
}

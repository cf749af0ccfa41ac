package com.valsaro.vvm.nms.rest.json;

/**
 * Sync/Post Request Body Class. <br>
 * <br>
 * Sample JSON to be Generated:<br>
 * <br>
 * {"selectionCriteria": {"maxEntries" : 10, "searchCriteria": {"criterion":
 * [{"type" : "Date","value" : "minDate=2001-01-01T08:30:10Z"}]},
 * "sortCriteria": {"criterion": [{"type": "Date","order": "Ascending"}]}}}
 */
public class NMSSyncRequest {
	public SelectionCriteria selectionCriteria;

	public NMSSyncRequest() {
	}

	public NMSSyncRequest(int maxNumOfMessages) {
		selectionCriteria = new SelectionCriteria();

		// Max Entries
		selectionCriteria.maxEntries = maxNumOfMessages;

		// The fixed early minDate, sorted by ascending date, makes the sync start from the oldest
		// messages.
		selectionCriteria.searchCriteria = new SearchCriteria(new SearchCriteriaItem("Date", "minDate="
				+ "2001-01-01T08:30:10Z"));
		selectionCriteria.sortCriteria = new SortCriteria(new SortCriteriaItem("Date", "Ascending"));
	}

	/**
	 * Same as above but limited to the folder at resourceURL.
	 */
	public NMSSyncRequest(int maxNumOfMessages, String resourceURL) {
		// Must run first; it creates selectionCriteria that searchScope is set on.
		this(maxNumOfMessages);
		selectionCriteria.searchScope = new SearchScope();
		selectionCriteria.searchScope.resourceURL = resourceURL;
	}
}

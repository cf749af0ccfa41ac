package com.valsaro.vvm.nms.rest.json;

// JSON Object class used in the sync request body
class SearchCriteria {
	/**
	 * Criteria given to the constructor are held as the same array.
	 */
	public SearchCriteriaItem[] criterion;

	public SearchCriteria() {
	}

	public SearchCriteria(SearchCriteriaItem... criteria) {
		criterion = criteria;
	}
}

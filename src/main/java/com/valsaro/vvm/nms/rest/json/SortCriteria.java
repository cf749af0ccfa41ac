/*
 * Holds the sort criterion items of a sync request, set from varargs.
 */
package com.valsaro.vvm.nms.rest.json;

public class SortCriteria {
        SortCriteriaItem[] criterion;

        public SortCriteria() {}

        public SortCriteria(SortCriteriaItem... criteria) {
                        criterion = criteria;
        }

}

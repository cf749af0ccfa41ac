/*
 * One sort criterion, a field type and its order, such as Date and Ascending.
 */
package com.valsaro.vvm.nms.rest.json;

class SortCriteriaItem {
    public String type;
    public String order;
    
    public SortCriteriaItem(){
    	
    }
    public SortCriteriaItem(String type, String order){
	this.type = type;
	this.order =order;	
    }
}

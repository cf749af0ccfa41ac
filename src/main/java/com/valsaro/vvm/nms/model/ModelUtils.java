/*
 * Static helpers for Attribute lists. createAttributes turns each map entry into a new Attribute
 * whose values are converted to strings. getAttributeValues and updateAttribute find an existing
 * Attribute by case-insensitive name, then read its value array or replace it in place.
 */
package com.valsaro.vvm.nms.model;

import com.valsaro.vvm.nms.model.json.Attribute;
import com.valsaro.vvm.nms.model.json.Attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for building request objects passed to the network.
 */
public class ModelUtils {
	// don't allow instantiation
	private ModelUtils(){}
	
	/** convert map of name-value pairs to Attribute objects */
	public static List<Attribute> createAttributes(Map<String,Object[]> map) {
		List<Attribute> attrs = new ArrayList<Attribute>();
		// Attributes come out in the map's key iteration order. A null value array for a key makes
		// attr throw when it reads values.length.
		for(String key : map.keySet()) {
			attrs.add(attr(key, map.get(key)));
		}
		return attrs;
	}
	/**
	 * The first case-insensitive match wins, so "content-type" finds "Content-Type". A null list,
	 * an empty list or no match gives an empty array, never null.
	 */
	public static String[] getAttributeValues(Attributes attributes, String name) {
		if(attributes.attribute != null && attributes.attribute.size() > 0) {
			int count = attributes.attribute.size();
			for (int i=0; i < count; i++) {
				if(attributes.attribute.get(i).name.equalsIgnoreCase(name)) {
					return attributes.attribute.get(i).value;
				}
			}
		}
		return new String[0] ;
	}
	
	/**
	 * Only the first matching attribute is changed. If the name is absent, nothing is added.
	 */
	public static void updateAttribute(Attributes attrs, String name, String[] newValue) {
		List<Attribute> attributeList = attrs.attribute;
		if(attributeList == null || attributeList.isEmpty()) {
			return ;
		}
		for (Attribute attribute : attributeList) {
			if(attribute.name.equalsIgnoreCase(name)) {
				attribute.value = newValue;
				break;
			}
		}	
	}
	
	
	/** helper method to create an Attribute */
	private static Attribute attr(String name, Object...values) {
		Attribute a=new Attribute();
		a.name=name;
		a.value=new String[values.length];
		for(int i=0;i<values.length;i++) { 
			// Null entries stay null and every other entry becomes its toString, so Integer 5
			// becomes "5".
			a.value[i]=(values[i]==null)?null:values[i].toString(); 
		}
		return a;
	}
	
}

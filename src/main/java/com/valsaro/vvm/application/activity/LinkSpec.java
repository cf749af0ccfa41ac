/*
 * Plain mutable holder for a url string and int start and end positions.
 */
package com.valsaro.vvm.application.activity;

class LinkSpec{
	String url;
	int start;
	int end;
}

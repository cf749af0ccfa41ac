/*
 * One part of a message body: its link, content headers and size.
 */
package com.valsaro.vvm.nms.model.json;

public class PayloadPart {
	public String href;
	public String contentDisposition;
	public String contentType;
	public long size;
	public String contentEncoding;
	
	public PayloadPart(){
		
	}
}

/*
 * Deposit response nesting the greeting's resource URL under reference, which the constructor
 * fills.
 */
package com.valsaro.vvm.nms.rest.json;

public class GreetingDepositResponse {
	
	public static class GreetingReference {
		public String resourceURL;
	}
	
	public GreetingReference reference = new GreetingReference();

	public GreetingDepositResponse(String greetingResourceURL) {
		reference.resourceURL = greetingResourceURL;
	}
}

/*
 * Maps a JSON response body that carries only a status string.
 */
package com.valsaro.vvm.nms.rest.json;

public class EmptyResponse {
		public String status;
}

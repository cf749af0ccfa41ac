/*
 * Builds a ready-to-send HTTP POST to the addremovesoc resource, with an XML body naming one
 * SOC_CODE and one OPERATION. MyAccountService creates one per call, fetches it with
 * getHttpRequest, then adds headers and executes it.
 */
package com.gardeza.service.vvm.myaccount;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class AddRemoveSocRequest {

    private static final String TAG = AddRemoveSocRequest.class.getSimpleName();

    /**
     * HOST_SERVER is set once by MyAccountService's static initializer, so this URL is fixed when
     * the class loads. The resource name is appended straight after the host, so the host must end
     * with '/'.
     */
    public static final String RESOURCE_URL = MyAccountService.HOST_SERVER + "addremovesoc";

    private HttpPost mHttpPostRequest = null;

    public enum SOC_CODE {
        FREE("FREE"),
        PAID("PAID");

        private final String mStringValue;

        private SOC_CODE(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public enum OPERATION {
        ADD("ADD"),
        REMOVE("REMOVE");

        private final String mStringValue;

        private OPERATION(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public AddRemoveSocRequest(SOC_CODE socCode, OPERATION operation) {
        mHttpPostRequest = new HttpPost(RESOURCE_URL);
        try {
            // Each enum's toString returns its literal text, so PAID with ADD gives
            // <soccode>PAID</soccode> and <operation>ADD</operation>. The values can only come
            // from the enums, so they contain no characters that need XML escaping.
            String requestEntityString = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
              + "<AddRemoveSocRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
              + "    <soccode>%s</soccode>\n"
              + "    <operation>%s</operation>\n"
              + "</AddRemoveSocRequest>",
                socCode.toString(), operation.toString());

            StringEntity requestEntity = new StringEntity(requestEntityString);
            mHttpPostRequest.setEntity(requestEntity);
        } catch (Exception e) {
            // If building the entity throws, the stack trace is printed and the request keeps its
            // URL but has no body.
            e.printStackTrace();
        }
    }

    public HttpPost getHttpRequest() {
        return mHttpPostRequest;
    }
}

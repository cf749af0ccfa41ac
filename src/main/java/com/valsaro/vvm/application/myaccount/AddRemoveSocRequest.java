/*
 * Builds a POST request that adds or removes a SOC code by filling an XML body template with the
 * chosen code and operation.
 */
package com.valsaro.vvm.application.myaccount;

import com.valsaro.vvm.application.http.VVMHttpRequest;

/**
 * AddRemoveSocRequest entity.
 */
public class AddRemoveSocRequest extends VVMHttpRequest {
    public static final String METHOD_PATH = "addremovesoc";

    /**
     * Evaluated once when the class loads, so later changes to the host server that
     * MyAccountService returns do not reach this URL.
     */
    public static final String RESOURCE_URL = (MyAccountService.getHostServer() + METHOD_PATH);

    public static final String ADD_REMOVE_SOC_REQUEST_ENTITY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<AddRemoveSocRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
            "    <soccode>%s</soccode>\n" +
            "    <operation>%s</operation>\n" +
            "</AddRemoveSocRequest>";

    public enum SOC_CODE {
        FREE("FREE"),
        PAID("PAID");

        private final String mStringValue;

        SOC_CODE(String name) {
            mStringValue = name;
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

        OPERATION(String name) {
            mStringValue = name;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }


    public AddRemoveSocRequest(SOC_CODE soc_code, OPERATION operation) {

        requestMethod = "POST";

        // The enums' toString values fill the two %s slots in order; for example, PAID and ADD
        // give <soccode>PAID</soccode> and <operation>ADD</operation>. A null argument throws
        // NullPointerException here.
        requestEntityString = String.format(ADD_REMOVE_SOC_REQUEST_ENTITY, soc_code.toString(), operation.toString());

        url = RESOURCE_URL;
    }
}

/*
 * Holds up to six certificate strings parsed from the JSON keys "1" to "6". Each call to
 * getCertificates builds a new six-entry list in key order, with null for any missing key.
 */
package com.valsaro.vvm.application.config.devconfig;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TrustedRoot {

    @SerializedName("1") public String rootOne;
    @SerializedName("2") public String rootTwo;
    @SerializedName("3") public String rootThree;
    @SerializedName("4") public String rootFour;
    @SerializedName("5") public String rootFive;
    @SerializedName("6") public String rootSix;

    public List<String> getCertificates() {
        // Filled by an instance initializer of an anonymous ArrayList subclass, which keeps a
        // reference to this TrustedRoot.
        return new ArrayList<String>(6) {{
            add(rootOne);
            add(rootTwo);
            add(rootThree);
            add(rootFour);
            add(rootFive);
            add(rootSix);
        }};
    }

}

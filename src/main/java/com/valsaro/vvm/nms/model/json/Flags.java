/*
 * Holds the string labels of the flags set on a message.
 */
package com.valsaro.vvm.nms.model.json;

public class Flags {
    public String[] flag;

    public Flags() {
    }
}

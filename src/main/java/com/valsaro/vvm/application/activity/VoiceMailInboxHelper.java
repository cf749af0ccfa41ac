/*
 * Maps an inbox mode to a one-element query argument: "1" for restored, otherwise "0".
 */
package com.valsaro.vvm.application.activity;

public class VoiceMailInboxHelper {
    public static String[] getSelectionArguments(InboxMode mode){
        return new String[]{InboxMode.INBOX_TYPE_RESTORED.equals(mode) ? "1" : "0"};
    }
}

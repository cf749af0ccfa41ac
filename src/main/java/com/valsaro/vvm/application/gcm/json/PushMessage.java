package com.valsaro.vvm.application.gcm.json;

import java.io.Serializable;

/**
 * Gson model for a push notification payload, either bare or wrapped in "push-message"
 * (PushMessageWrapper). pnsType ("VM", "FAX") and pnsSubtype ("VVM", "VMTT", "VMG", "VVG", "VVMP",
 * "VVME", "FAX", "FAXD") select the handler; a push missing either is dropped. serviceName and
 * recipients are required; a push carries either an nmsEventList or a single message.
 */
public class PushMessage implements Serializable {
    public String serviceName;
    public String pnsType;
    public String pnsSubtype;
    public Recipient[] recipients;
    public NmsEventList nmsEventList;
    public Message message;
}

package com.valsaro.vvm.application.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

/**
 * A mail address with an optional personal name. For voicemail the address is usually the
 * caller's number, optionally followed by "@" and the carrier's domain.
 */
public class Address {

    private String mAddress;
    private String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = TextUtils.isEmpty(personal) ? null : personal;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * The local part of the address, that is the text before the first '@'. For "15551234@host"
     * this is "15551234"; an address without '@' is returned whole.
     */
    public String getLocalPart() {
        if (mAddress == null) {
            return null;
        }
        int at = mAddress.indexOf('@');
        return at >= 0 ? mAddress.substring(0, at) : mAddress;
    }

    /**
     * Parses a comma separated RFC 822 address list. Entries without an address are skipped, and
     * null or empty input gives an empty array.
     */
    public static Address[] parse(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return new Address[0];
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address)) {
                addresses.add(new Address(address.trim(), token.getName()));
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Address) {
            String other = ((Address) o).getAddress();
            return mAddress == null ? other == null : mAddress.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.hashCode();
    }

    /**
     * "Personal <address>" when a personal name is set, otherwise the bare address. Names with
     * characters that need quoting are quoted.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        String personal = mPersonal;
        if (personal.matches(".*[\\(\\)<>@,;:\\\\\".\\[\\]].*")) {
            personal = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return personal + " <" + mAddress + ">";
    }

    /**
     * Joins the addresses with ", ", or returns null for null or no addresses.
     */
    public static String toString(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }
}

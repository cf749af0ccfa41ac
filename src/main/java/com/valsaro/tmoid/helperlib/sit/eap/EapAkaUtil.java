/*
 * Static EAP-AKA helpers: bit lengths from byte counts, a 3GPP NAI realm from an IMSI, and
 * big-endian int packing.
 */
package com.valsaro.tmoid.helperlib.sit.eap;

public class EapAkaUtil {
    private static final String TAG = "TMO-Agent";

    private EapAkaUtil() {
    }

    public static int bytesToBitsLength(int bytes) {
        return bytes * Byte.SIZE;
    }

    public static String getNaiRealm(String imsi) {
        String realm = null;
        // Needs more than six digits, so a six-digit or null IMSI gives null; "3102601234" yields
        // mnc260.mcc310.
        if (imsi != null && imsi.length() > 6) {
            // MCC is the first three IMSI digits, MNC is taken as the next three
            String mcc = imsi.substring(0,3);
            String mnc = imsi.substring(3,6);
            realm = String.format("nai.epc.mnc%s.mcc%s.3gppnetwork.org", mnc,
                    mcc);
        }
        return realm;
    }

    public static byte[] intToByteArray(int paramInt, int length) {
        if (length > 0) {
            byte[] buffer = new byte[length];
            // Fills from the last index, so 0x0102 with length 2 gives {0x01, 0x02}; shorter
            // lengths drop high bytes.
            for (int i = length - 1; i >= 0; --i) {
                buffer[i] = (byte) (paramInt & 0xff);
                paramInt >>= 8;
            }
            return buffer;
        }
        // Zero or negative length gives null.
        return null;
    }
}

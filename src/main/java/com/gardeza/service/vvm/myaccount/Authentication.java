/*
 * Builds the five headers that go on every account-service request: a fixed username, a password,
 * the current UTC time of day, a service type of 1, and the device IMEI from TelephonyManager. The
 * password is the uppercase SHA-1 hex of that UTC time followed by a fixed suffix. The time is
 * read only once, so the password and the UTC header always use the same second. Each header is
 * stored at its HEADER_NAMES ordinal.
 */
package com.gardeza.service.vvm.myaccount;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/* Authentication class facilitates and constructs all the necessary headers needed
 * to be included for all the http requests to the account service.
 */
public class Authentication {

    private static final String TAG = Authentication.class.getSimpleName();

    /**
     * The constants set both the array length and each header's slot. A new constant grows the
     * array, and its slot stays null unless a matching assignment is added.
     */
    private enum HEADER_NAMES {
        USERNAME("username"),
        PASSWORD("password"),
        UTC("UTC"),
        SERVICE_TYPE("serviceType"),
        TMO_IMEI("TMO-IMEI");

        private final String mName;

        private HEADER_NAMES(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /*
     * Username: fixed service user name
     * Password: uppercase SHA-1 hex of the UTC time (HH:mm:ss) followed by the shared secret
     * ServiceType=1
     */
    public static Header[] getHttpAuthenticationHeaders(Context context) {

        Header[] headers = new Header[HEADER_NAMES.values().length];

        /* Username Header */
        Header usernameHeader =
            new BasicHeader(HEADER_NAMES.USERNAME.toString(), "USERNAME_PLACEHOLDER");
        headers[HEADER_NAMES.USERNAME.ordinal()] = usernameHeader;

        /* Password Header */
        String utcTime =
            getCurrentUtcTimeFormatted("HH:mm:ss", "UTC");
        // For a UTC clock of 09:05:07, the hashed text is "09:05:07" followed by the suffix, and
        // the UTC header carries "09:05:07".
        String passcode = utcTime + "SECRET_PLACEHOLDER";

        String password = getSha1HexString(passcode);

        Header passwordHeader =
            new BasicHeader(HEADER_NAMES.PASSWORD.toString(), password);
        headers[HEADER_NAMES.PASSWORD.ordinal()] = passwordHeader;

        /* UTC Time Header */
        Header utcTimeHeader =
            new BasicHeader(HEADER_NAMES.UTC.toString(), utcTime);
        headers[HEADER_NAMES.UTC.ordinal()] = utcTimeHeader;

        /* ServiceType Header */
        Header serviceTypeHeader =
            new BasicHeader(HEADER_NAMES.SERVICE_TYPE.toString(), "1");
        headers[HEADER_NAMES.SERVICE_TYPE.ordinal()] = serviceTypeHeader;

        /* IMEI Header */
        String imei = null;
        // With a null context the IMEI header is still added, with a null value.
        if (context != null) {
            TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        Header tmoImeiHeader =
            new BasicHeader(HEADER_NAMES.TMO_IMEI.toString(), imei);
        headers[HEADER_NAMES.TMO_IMEI.ordinal()] = tmoImeiHeader;

        return headers;
    }

    private static String getCurrentUtcTimeFormatted(String timeFormat, String timeZone) {
        // Locale.US keeps the digits ASCII whatever the device locale is, so the hashed text
        // matches the UTC header text exactly.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.format(new Date());
    }

    private static String getSha1HexString(String passcode) {
        String sha1HexString = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashBytes = digest.digest(passcode.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // %02X prints each signed byte as two uppercase hex digits, so -1 becomes FF. The
                // 20-byte SHA-1 digest gives 40 characters.
                sb.append(String.format("%02X", b));
            }
            sha1HexString = sb.toString();
        } catch(Exception e) {
            // On any failure null is returned, and that null becomes the password header value.
            e.printStackTrace();
        }
        return sha1HexString;
    }
}

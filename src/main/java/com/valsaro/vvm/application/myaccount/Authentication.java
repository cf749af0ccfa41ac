/*
 * Builds the HTTP authentication headers sent with account requests. getHttpAuthenticationHeaders
 * fills one slot per HEADER_NAMES constant. The values are a password hash derived from the
 * current UTC time and a fixed passcode, a device id gated on the READ_PHONE_STATE permission, a
 * session token from SITController and the stored MSISDN. Each helper produces one of these
 * values, and the helpers share no state.
 */
package com.valsaro.vvm.application.myaccount;

import android.Manifest;
import android.content.Context;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.http.Header;
import com.valsaro.vvm.application.permissions.PermissionCallable;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;
import com.valsaro.vvm.sit.SITController;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Authentication {
    private static final String USERNAME_HEADER_VALUE = "<USERNAME>";
    private static final String PASSCODE_PARTIAL_VALUE = "<PASSCODE>";
    private static final String SERVICE_TYPE_HEADER_VALUE = "1";
    private static final String API_VERSION = "2";

    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String TIME_ZONE = "UTC";

    /**
     * Declaration order matters: each header is stored at its constant's ordinal, so the returned
     * array follows this order.
     */
    private enum HEADER_NAMES {
        USERNAME("username"),
        PASSWORD("password"),
        UTC("UTC"),
        SERVICE_TYPE("serviceType"),
        TMO_IMEI("TMO-IMEI"),
        SIT_TOKEN("SIT"),
        MSISDN("MSISDN"),
        API_VERSION("apiVersion");

        private final String mName;

        HEADER_NAMES(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static Header[] getHttpAuthenticationHeaders(Context context) {
        // Sized to the enum, eight entries; a new constant without a matching assignment below
        // leaves a null slot in the returned array.
        Header[] headers = new Header[HEADER_NAMES.values().length];

        Header usernameHeader = new Header(HEADER_NAMES.USERNAME.toString(), USERNAME_HEADER_VALUE);
        headers[HEADER_NAMES.USERNAME.ordinal()] = usernameHeader;

        String currentUtcTime = getCurrentUtcTimeFormatted(TIME_FORMAT, TIME_ZONE);
        // The same time string also goes into the UTC header, so the hashed time and the sent time
        // always agree. At 14:05:09 UTC the hashed input is "14:05:09" followed by the passcode
        // value.
        String sha256 = getSha256HexString(currentUtcTime + PASSCODE_PARTIAL_VALUE);

        Header passwordHeader = new Header(HEADER_NAMES.PASSWORD.toString(), sha256);
        headers[HEADER_NAMES.PASSWORD.ordinal()] = passwordHeader;

        Header utcHeader = new Header(HEADER_NAMES.UTC.toString(), currentUtcTime);
        headers[HEADER_NAMES.UTC.ordinal()] = utcHeader;

        Header serviceTypeHeader = new Header(HEADER_NAMES.SERVICE_TYPE.toString(), SERVICE_TYPE_HEADER_VALUE);
        headers[HEADER_NAMES.SERVICE_TYPE.ordinal()] = serviceTypeHeader;

        // May be null when the permission is not yet granted, in which case the header is built
        // with a null value.
        String imei = getImeiForHeader(context);
        Header imeiHeader = new Header(HEADER_NAMES.TMO_IMEI.toString(), imei);
        headers[HEADER_NAMES.TMO_IMEI.ordinal()] = imeiHeader;

        String sit = new SITController(context.getApplicationContext(), null).getSessionInstanceToken();
        Header sitHeader = new Header(HEADER_NAMES.SIT_TOKEN.toString(), sit);
        headers[HEADER_NAMES.SIT_TOKEN.ordinal()] = sitHeader;

        String msisdn = Preferences.getPreferences(context).getMsisdn();
        // Drops the first character of the stored number. A null MSISDN throws
        // NullPointerException, and an empty one throws StringIndexOutOfBoundsException.
        msisdn = msisdn.substring(1);
        Header msisdnHeader = new Header(HEADER_NAMES.MSISDN.toString(), msisdn);
        headers[HEADER_NAMES.MSISDN.ordinal()] = msisdnHeader;

        Header apiVersionHeader = new Header(HEADER_NAMES.API_VERSION.toString(), API_VERSION);
        headers[HEADER_NAMES.API_VERSION.ordinal()] = apiVersionHeader;

        return headers;
    }

    /**
     * Returns the device id when READ_PHONE_STATE is already granted. Otherwise it asks for the
     * permission and returns null, unless the grant callback has already added an id by the time
     * the list is checked. A null context also gives null.
     */
    private static String getImeiForHeader(Context context) {
        // A list rather than a local String, so the anonymous callback below can add to it.
        final List<String> imei = new ArrayList<>();

        if (context != null) {
            PermissionHandler permissionHandler = PermissionHandler.getInstance();
            if (!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                // Under the runtime permission model, a task is broadcast whose callback fetches
                // the id once the permission is granted; otherwise only the missing permission is
                // broadcast and no id is produced.
                if (PermissionHandler.isNewPermissionModelActive()) {
                    PermissionSettableFutureTask task = new PermissionSettableFutureTask<>(
                            new PermissionCallable(Manifest.permission.READ_PHONE_STATE),
                            Manifest.permission.READ_PHONE_STATE);

                    task.execute(new PermissionSettableFutureTask.Task(Manifest.permission.READ_PHONE_STATE) {
                        @Override
                        public void onPermissionGranted() {
                            super.onPermissionGranted();
                            VVMLog.d("VVM_PERMISSION", "Requested READ_PHONE_STATE permission was granted.");
                            imei.add(Utility.getOrGenerateDeviceId(context));
                        }
                    });
                    permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE, task);
                    VVMLog.d("VVM_PERMISSION", "Asked for READ_PHONE_STATE permission.");
                } else {
                    VVMLog.d("VVM_PERMISSION", "Critical permission READ_PHONE_STATE not granted");
                    permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
                }
            } else {
                imei.add(Utility.getOrGenerateDeviceId(context));
            }
        }

        if (imei.size() > 0) {
            return imei.get(0);
        } else {
            return null;
        }
    }


    private static String getCurrentUtcTimeFormatted(String format, String timeZone) {
        // Locale.US keeps the digits ASCII whatever the device locale, and the explicit time zone
        // makes the result UTC rather than local time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));

        return simpleDateFormat.format(new Date());
    }

    private static String getSha256HexString(String string) {
        String hashString = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashedString = messageDigest.digest(string.getBytes("UTF-8"));

            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte b : hashedString) {
                // %02X gives two uppercase hex digits per byte, negative bytes included, so the
                // 32-byte digest becomes 64 characters.
                hexStringBuilder.append(String.format("%02X", b));
            }

            hashString = hexStringBuilder.toString();
        } catch (Exception e) {
            // On failure the error is logged and the empty string is returned, which then becomes
            // the password header value.
            VVMLog.e("VVM", e.toString(), e);
        }
        return hashString;
    }
}

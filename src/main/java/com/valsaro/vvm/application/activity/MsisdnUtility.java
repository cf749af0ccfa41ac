/*
 * Turns phone numbers into display strings using libphonenumber, with a fallback label when a
 * contact has no usable number. Both view entry points first check the contact's number against
 * Android's phone pattern. Parsing is tried as a US number, then with a leading plus, then with
 * the network's country code, and only parses the library judges valid are kept. A successful
 * parse is formatted as international for the single-message view or E.164 for the inbox, and an
 * unaccepted number is returned unchanged.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

public class MsisdnUtility {

    private final static String TAG = "MsisdnUtility";
    private static PhoneNumberUtil phoneUtil;
    private static final String EMPTY_STRING = "";
    public static final String PLUS = "+";
    public static final String ONE = "1";

    /**
     * Creates the parser from the application context on first use and reuses it afterwards; the
     * synchronized recheck stops concurrent first calls from creating two instances.
     */
    private static PhoneNumberUtil getPhoneNumberUtil(Context context) {
        if (phoneUtil == null) {
            synchronized (MsisdnUtility.class) {
                if (phoneUtil == null) {
                    phoneUtil = PhoneNumberUtil.createInstance(context.getApplicationContext());
                }
            }
        }

        return phoneUtil;
    }

    public static String getSingleMessageViewMsisdnFormatted(ContactUtility.ContactInfo phoneNumber, Context context) {
        if (validPhoneNumber(phoneNumber)) {
            VVMLog.d(TAG, "Start formatting msisdn in Single page view: " + phoneNumber.mPhoneNumber);
            return getFormattedMSISDN(phoneNumber.mPhoneNumber, context);
        } else {
            // Without a context no resource can be read, so an empty string is returned.
            return context!=null?context.getString(R.string.no_phone_number):EMPTY_STRING;
        }
    }

    public static String getInboxViewMsisdnFormatted(ContactUtility.ContactInfo phoneNumber, Context context) {
        if (validPhoneNumber(phoneNumber)) {
            VVMLog.d(TAG, "Start formatting msisdn in Inbox view: " + phoneNumber.mPhoneNumber);
            return getFormattedMSISDN(phoneNumber.mPhoneNumber, Locale.US, context,
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } else {
            return context!=null?context.getString(R.string.unknown_caller):EMPTY_STRING;
        }
    }

    public static String getFormattedMSISDN(String msisdn, Context context) {
        return getFormattedMSISDN(msisdn, Locale.US, context, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    private static String getFormattedMSISDN(String msisdn, Locale locale, Context context,
                                             PhoneNumberUtil.PhoneNumberFormat format) {
        // Entered when the number is non-empty and not marked unknown, or when there is no context
        // at all; only a present context with an empty or unknown number gets the no-phone-number
        // text.
        if ((!TextUtils.isEmpty(msisdn) && !ContactUtility.isUnknown(msisdn))
                || context == null) {
            // A null number gives an empty string. With a null context the number is returned
            // unchanged, unless an earlier call already created the shared parser, in which case
            // parsing goes ahead.
            if (msisdn == null || (context == null && phoneUtil == null)) {
                // Without a context the parser cannot be created, so the number is returned as received.
                return msisdn == null ? EMPTY_STRING : msisdn;
            }
            Phonenumber.PhoneNumber p = null;
            VVMLog.d(TAG, "Full number to parse: " + msisdn);

            // first try to parse the number with the given locale's country as region
            p = parsePhoneNumber(context, msisdn, locale.getCountry());

            // attempt to parse number as international
            if (p == null && !beginningWithPlus(msisdn)) {
                // Example: 447911123456 is not a valid US number, so it is retried as
                // +447911123456 and read with its own country code.
                p = parsePhoneNumber(context, PLUS+msisdn, null);
            }

            // if number still can't be parsed use the network country ISO as last resort
            if (p == null) {
                // TelephonyManager reports the ISO code in lower case, so it is upper-cased before
                // being used as a region.
                String ISO = getCurrentOperatorIso(context);
                if (ISO != null) {
                    p = parsePhoneNumber(context, msisdn, ISO.toUpperCase());
                }
            }

            if (p != null) {
                String formatted = getPhoneNumberUtil(context).format(p, format);
                VVMLog.d(TAG, "Formatting result: " + formatted);
                return formatted;
            }

            // if the number is not recognized skip formatting and return the number as received
            VVMLog.d(TAG, "Formatting skipped. Number type not recognized for number: " + msisdn);
            return msisdn;

        } else {
            return context.getString(R.string.no_phone_number);
        }
    }

    /**
     * Returns null when there is no context or no TelephonyManager.
     */
    private static String getCurrentOperatorIso(Context context) {
        if (context != null) {
            TelephonyManager telephonyManager =((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                return telephonyManager.getNetworkCountryIso();
            }
        }
        return null;
    }

    /**
     * Returns the parsed number only when the library judges it valid; parse errors are logged
     * and, like invalid numbers, give null.
     */
    private static Phonenumber.PhoneNumber parsePhoneNumber(Context context, String phoneNumber, String regionCode) {
        try {
            PhoneNumberUtil phoneUtil = MsisdnUtility.getPhoneNumberUtil(context);
            Phonenumber.PhoneNumber p = phoneUtil.parse(phoneNumber, regionCode);
            if (phoneUtil.isValidNumber(p)) {
                return p;
            }
        } catch (NumberParseException e) {
            VVMLog.e(TAG, "Unable to parse number: " + phoneNumber, e);
        }

        return null;
    }

    /**
     * The whole string must match Android's Patterns.PHONE; null or empty input gives false.
     */
    public static boolean isStringValidPhoneNumber(String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            return Patterns.PHONE.matcher(phoneNumber).matches();
        } else {
            return false;
        }
    }

    private static boolean beginningWithPlus(String s) {
        return s.startsWith(PLUS);
    }

    /**
     * A null contact or a null or empty number fails before the pattern check.
     */
    private static boolean validPhoneNumber(ContactUtility.ContactInfo phoneNumber) {
        if (phoneNumber != null && phoneNumber.mPhoneNumber != null && !phoneNumber.mPhoneNumber.isEmpty()) {
            return MsisdnUtility.isStringValidPhoneNumber(phoneNumber.mPhoneNumber);
        } else {
            return false;
        }
    }
}

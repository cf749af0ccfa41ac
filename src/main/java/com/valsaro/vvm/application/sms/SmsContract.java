/*
 * Shared vocabulary for parsing and checking received SMS key/value messages. It holds the
 * separator and fixed-value constants, the accepted prefixes, the keys known for SYNC and STATUS
 * messages with a verify method per key, the numeric rc codes, and the reasons recorded when a
 * message is rejected. SmsProperties and its subclasses look keys up by enum name and call verify
 * on each received value. Keys that do not override verify accept any value.
 */
package com.valsaro.vvm.application.sms;

import android.util.Pair;
import android.util.Patterns;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;

public interface SmsContract {
    String COLON = ":";

    String SEMICOLON = ";";

    String EQUAL_SIGN = "=";
    /**
     * SmsProperties installs this as an override, so reads of ipt return it whatever value the
     * message carried.
     */
    String OVERRIDING_IPT_VALUE = "993";
    String MESSAGE_BEGINNING_VALUE = "//";
    String KEY_PREFIX  = "prefix";
    String KEY_MESSAGE_BEGINNING = "beginning";
    /**
     * StatusSmsProperties loads these two as defaults, so a status message that lacks g_len or
     * pw_len still reads 180 and 4-9.
     */
    String DEFAULT_G_LEN_VALUE = "180";
    String DEFAULT_PW_LEN_VALUE = "4-9";

    enum PrefixValue {
        SYNC,
        STATUS,
        ACTIVATE,
        DEACTIVATE,
        DISABLE_KEY_VVM,
    }

    enum EvValue {
        NM,
        MBU,
        GU,
        MLU,
    }

    enum SyncSmsKey {
        ev {
            @Override
            public boolean verify(String value) {
                // Accepted only when Utility.getEnumValue finds an EvValue for the given text.
                return Utility.getEnumValue(EvValue.class, value) != null;
            }
        },
        id,
        c,
        t,
        s,
        dt,
        l,;

        public boolean verify(String value) {
            // be generous and don't validate values for most of the keys.
            return true;
        }
    }

    enum StatusSmsKey {
        st {
            @Override
            public boolean verify(String value) {
                return Utility.getEnumValue(Account.ProvisionStatus.class, value) != null;
            }
        },
        rc {
            @Override
            public boolean verify(String value) {
                // The value must parse as an int and equal one of the RcValue numbers: "2" passes,
                // while "7" and "x" fail.
                int rcValue = 0;
                try {
                    rcValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return false;
                }
                for (RcValue possibleValue: RcValue.values()) {
                    if (possibleValue.getValue() == rcValue)
                        return true;
                }
                return false;
            }
        },
        srv {
            @Override
            public boolean verify(String value) {
                // verify as hostname or IP
                return (Patterns.DOMAIN_NAME.matcher(value).matches() || Patterns.IP_ADDRESS.matcher(value).matches());

            }
        },
        ipt {
            @Override
            public boolean verify(String value) {
                // verify as port value
                if (value.length() > 10) return false;
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }
        },
        spt,
        u {
            @Override
            public boolean verify(String value) {
                // Accepts text containing '@' or anything that parses as a long: "a@b" and "12345"
                // pass, while "abc" fails and its parse exception is logged at debug level.
                boolean res = value.contains("@");
                if (!res) {
                    try {
                        Long.parseLong(value);
                        res = true;
                    } catch (Exception e) {
                        VVMLog.d("VVM", e.toString(), e);
                    }
                }
                return res;
            }
        },
        pw,
        lang,
        g_len {
            @Override
            public boolean verify(String value) {
                // verify as non negative integer value
                if (value.length() > 3) return false;
                try {
                    return Integer.parseInt(value) >= 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        },
        vs_len,
        pw_len {
            @Override
            public boolean verify(String value) {
                // verify as non negative integer value range
                return value.length() <= 5 && value.matches("\\d+-\\d+");
            }
        },
        smtp_u,
        smtp_pw
        ;

        public boolean verify(String value) {
            // be generous and don't validate values for most of the keys.
            return true;
        }
    }

    /**
     * The numeric codes 0 to 6 that rc verification accepts; getValue returns the number.
     */
    enum RcValue {
        Success(0),
        SystemError(1),
        SubscriberError(2),
        Migrated_3(3),
        Migrated_4(4),
        Migrated_5(5),
        Migrated_6(6),
        ;

        private int mValue;
        RcValue(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Special reason value for returning not parsed SMS properties
     */
    enum SmsInvalidReason {
        INVALID_SMS_STRUCTURE,
        INVALID_PARAMETER_VALUE {
            @Override
            public String toString() {
                return super.toString() +
                        " parameter= " + getKeyValueExtra().first +
                        " value= " + getKeyValueExtra().second;
            }
        },
        MISSING_MANDATORY_PARAMETER {
            @Override
            public String toString() {
                return super.toString() + " " + getValueExtra();
            }
        },
        ;

        /**
         * Enum constants are single shared instances, so setting an extra replaces it for every
         * holder of this reason, and toString shows the extra set last, or "null" if none was set.
         */
        private Pair<String, String> mKeyValueExtra;
        private String mValueExtra;

        public final SmsInvalidReason setKeyValueExtra(Pair<String, String> pair) {
            mKeyValueExtra = pair;
            return this;
        }

        public final Pair<String, String> getKeyValueExtra() {
            return mKeyValueExtra;
        }

        public final SmsInvalidReason setValueExtra(String value) {
            mValueExtra = value;
            return this;
        }

        public final String getValueExtra() {
            return mValueExtra;
        }

    }
}

/*
 * Defines the grammar of incoming VVM SMS: the accepted prefixes, the keys of STATUS and SYNC
 * messages with a check for each key, and the value sets for the rc and ev keys. Each key enum has
 * a verify method that accepts anything by default. Keys whose format is constrained override it.
 * The property classes look a key up by its name and call verify on it, so the enum constant names
 * must match the keys exactly as they appear in the message.
 */
package com.gardeza.service.vvm.sms;

import android.util.Patterns;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Utility;

public interface SmsContract {

    /**
     * List of types of SMS Prefix string.
     */
    enum PrefixValue {
        SYNC, STATUS, ACTIVATE, DEACTIVATE,
    }

    /**
     * List of key=value mappings in a STATUS SMS of T-Mobile VVM.
     */
    enum StatusSmsKey {
        st() {
            @Override
            public boolean verify(String aValue) {
                // Accepts only a value that names an Account.ProvisionStatus constant, as resolved
                // by Utility.getEnumValue.
                return Utility.getEnumValue(Account.ProvisionStatus.class, aValue) != null;
            }
        },
        rc {
            @Override
            public boolean verify(String aValue) {
                boolean verified = false;
                try {
                    // Non-numeric text is caught below and leaves verified false. A number must
                    // equal one of the RcValue codes: for example, "2" matches SubscriberError and
                    // "3" fails.
                    int rc = Integer.parseInt(aValue);
                    for (RcValue value : RcValue.values()) {
                        if (value.getValue() == rc) {
                            verified = true;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                }
                return verified;
            }
        },
        /**
         * Raw IP address or domain name.
         */
        srv {
            @Override
            public boolean verify(String aValue) {
                // Accepts a value that matches either the Android domain-name pattern or the
                // IP-address pattern.
                return Patterns.DOMAIN_NAME.matcher(aValue).matches() ||
                        Patterns.IP_ADDRESS.matcher(aValue).matches();
            }
        },
        ipt {
            @Override
            public boolean verify(String aValue) {
                boolean verified = false;
                // The value must be at most ten characters and parse as an int. For example, "993"
                // and "-1" pass, and "99a" fails.
                if (aValue.length() <= 10) {
                    try {
                        // might be negative too. OK, whatever.
                        int ipt = Integer.parseInt(aValue);
                        verified = true;
                    } catch (NumberFormatException e) {
                    }
                }
                return verified;
            }
        },
        spt,
        u {
            @Override
            public boolean verify(String aValue) {
                // The only requirement is an at sign somewhere in the value.
                return aValue.contains("@");
            }
        },
        pw,
        lang,
        g_len {
            @Override
            public boolean verify(String aValue) {
                boolean verified = false;
                // The value must be at most three characters and parse to a non-negative int. For
                // example, "180" passes, "-1" fails the sign check and "1000" fails the length
                // check.
                if (aValue.length() <= 3) {
                    try {
                        int gLen = Integer.parseInt(aValue);
                        if (gLen >= 0) {
                            verified = true;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                return verified;
            }
        },
        vs_len,
        pw_len {
            @Override
            public boolean verify(String aValue) {
                // Needs two runs of digits joined by a hyphen, within five characters. For
                // example, "4-9" and "4-10" pass, and "10-100" fails at six characters.
                return aValue.length() <= 5 && aValue.matches("\\d+-\\d+");
            }
        },
        smtp_u,
        smtp_pw,
        ;

        /**
         * Keys without an override, such as spt, pw and lang, accept any value.
         */
        public boolean verify(String aValue) {
            // no validation by default
            return true;
        }
    }

    /**
     * List of key=value mappings in EVENT type of Sync SMS of T-Mobile VVM.
     */
    enum SyncSmsKey {
        ev {
            @Override
            public boolean verify(String aValue) {
                // The value must exactly name an EvValue constant.
                return Utility.getEnumValue(EvValue.class, aValue) != null;
            }
        },
        id,
        c,
        t,
        s,
        dt,
        l;

        public boolean verify(String aValue) {
            // no validation by default
            return true;
        }
    }

    /**
     * Possible value mapping for "rc" key.
     */
    enum RcValue {
        /**
         * Numeric codes that the rc check compares against the parsed value.
         */
        Success(0),
        SystemError(1),
        SubscriberError(2),
        ;
        private int mValue;

        private RcValue(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Possible value mapping for "ev" key.
     */
    enum EvValue {
        NM, MBU, GU, MLU,
    }
}

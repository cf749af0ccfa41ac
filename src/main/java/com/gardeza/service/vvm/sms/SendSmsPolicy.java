package com.gardeza.service.vvm.sms;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.sms.SendSmsException.ExceptionCode;

/**
 * Gates outgoing SMS by network type and allows one send per reset while on a non-home network.
 */
public class SendSmsPolicy {
    private static final String TAG = SendSmsPolicy.class.getSimpleName();

    public enum NetworkType {
        HOME,
        NON_HOME,
        OFF_NETWORK,
        UNKNOWN,
    }

    private final Context mContext;
    private int mSentSmsCountNonHome;

    public SendSmsPolicy(Context aContext) {
        mContext = aContext;
    }

    /**
     * Based on Telephony manager's Network operator, and Sim operator, lets decide which type
     * of Network we are on, HOME network of T-Mobile, or NON-HOME T-Mobile network (as roamer), or
     * Off-Network.
     * On a non-home network only one send is allowed until the count is reset.
     *
     * @throws SendSmsException
     */
    public void onBeforeSendSms() throws SendSmsException {
        switch (getNetworkType()) {
            case UNKNOWN:
                throw new SendSmsException(ExceptionCode.NETWORK_NOT_READY);
            case OFF_NETWORK:
                throw new SendSmsException(ExceptionCode.DEVICE_OFF_TMO_NETWORK);
            case NON_HOME:
                // The first send on a non-home network passes and bumps the count to 1; every
                // later send throws until resetSentSmsCount is called.
                if (mSentSmsCountNonHome >= 1) {
                    throw new SendSmsException(ExceptionCode.SEND_LIMIT_REACHED);
                }
                mSentSmsCountNonHome++;
                break;
            case HOME:
                // HOME is never counted, so sends there are unlimited.
                Log.d(TAG, "We are on HOME T-Mobile network - no limit on retry SMS send");
                break;
        }
        Log.d(TAG, "onBeforeSendSms: ALLOW");
    }

    /**
     * Resets the value of SMS count being sent so far on traveler's network.
     */
    public void resetSentSmsCount() {
        Log.d(TAG, "resetSentSmsCount");
        mSentSmsCountNonHome = 0;
    }

    protected NetworkType getNetworkType() {
        NetworkType networkType = NetworkType.UNKNOWN;
        String networkOperator = null;
        String simOperator = null;

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        // CDMA phones and any SIM state other than READY give UNKNOWN, which makes onBeforeSendSms
        // throw NETWORK_NOT_READY.
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA
            && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            networkOperator = telephonyManager.getNetworkOperator();
            simOperator = telephonyManager.getSimOperator();

            // The SIM operator decides home or off network; only a home SIM is then split by the
            // serving network into HOME or NON_HOME.
            if (VVMConstants.HOME_NETWORK_PLMN_NUMBERS.contains(simOperator)) {
                if (VVMConstants.HOME_NETWORK_PLMN_NUMBERS.contains(networkOperator)) {
                    networkType = NetworkType.HOME;
                } else {
                    networkType = NetworkType.NON_HOME;
                }
            } else {
                networkType = NetworkType.OFF_NETWORK;
            }
        } else {
            networkType = NetworkType.UNKNOWN;
        }

        Log.d(TAG, "getNetworkType returns= " + networkType);
        Log.d(TAG, "networkOperator= " + networkOperator + ", simOperator= " + simOperator);
        return networkType;
    }
}

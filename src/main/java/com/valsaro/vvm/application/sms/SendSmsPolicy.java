/*
 * Decides, before each outgoing SMS, whether the current network allows it, and reports refusals
 * to a ResultListener as SendSmsException codes. getNetworkType classifies the network from
 * TelephonyManager and the configured home PLMN list, and onBeforeSendSms acts on that class. The
 * only state is a per-instance count of sends made while on a non-home network, and only
 * resetSentSmsCount clears it. The same instance must therefore be reused across retries for the
 * limit to take effect.
 */
package com.valsaro.vvm.application.sms;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.permissions.ResultListener;

import java.util.List;

public class SendSmsPolicy {

    public enum NetworkType {
        HOME,
        NON_HOME,
        OFF_NETWORK,
        UNKNOWN
    }

    private static final String TAG = SendSmsPolicy.class.getSimpleName();

    private static final int SMS_MAX_RETRIES_FOR_NON_HOME = 1;

    private final Context mContext;

    /**
     * Incremented on every NON_HOME call to onBeforeSendSms, including calls that were reported as
     * over the limit.
     */
    private int mSentSmsCountNonHome;

    public SendSmsPolicy(Context context) {
        mContext = context;
    }

    public void onBeforeSendSms(ResultListener<Void> listener) throws SendSmsException {
        NetworkType networkType = getNetworkType();
        switch (networkType) {
            case HOME:
                VVMLog.d(TAG, "We are on HOME T-Mobile network - no limit on retry SMS send");
                break;
            case NON_HOME:
                // The count is compared before it is incremented, so with a limit of 1 the first
                // non-home call (count 0) passes and leaves 1, while the second call sees 1 >= 1
                // and reports SEND_LIMIT_REACHED.
                if (mSentSmsCountNonHome >= SMS_MAX_RETRIES_FOR_NON_HOME) {
                    listener.onException(new SendSmsException(SendSmsException.ExceptionCode.SEND_LIMIT_REACHED));
                }
                ++mSentSmsCountNonHome;
                break;
            case OFF_NETWORK:
                // we are off T-Mobile network.
                listener.onException(new SendSmsException(SendSmsException.ExceptionCode.DEVICE_OFF_TMO_NETWORK));
                break;
            case UNKNOWN:
                listener.onException(new SendSmsException(SendSmsException.ExceptionCode.NETWORK_NOT_READY));
                break;
            default:
                break;
        }
        VVMLog.d(TAG, "onBeforeSendSms: ALLOW");
    }

    public void resetSentSmsCount() {
        VVMLog.d(TAG, "resetSentSmsCount");
        mSentSmsCountNonHome = 0;
    }

    protected NetworkType getNetworkType() {
        String networkOperator = null;
        String simOperator = null;
        NetworkType result = NetworkType.UNKNOWN;

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // CDMA phones and any SIM not in READY state skip the operator lookup, so they keep the
        // UNKNOWN result and both operator values log as null.
        if ((telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) &&
                (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
            networkOperator = telephonyManager.getNetworkOperator();
            simOperator = telephonyManager.getSimOperator();
            List<String> homeNetworkPlmnNumbers = ConfigProviderManager.getDeviceConfig().getHomeNetworkPlmnNumbers(VVMConstants.getHomeNetworkPlmnNumbers());
            // The SIM operator decides home ownership and the network operator decides where the
            // device is. Both in the list gives HOME; the SIM in the list but the network not
            // gives NON_HOME; a SIM outside the list gives OFF_NETWORK whatever the network.
            if (homeNetworkPlmnNumbers.contains(simOperator)) {
                result = (homeNetworkPlmnNumbers.contains(networkOperator)) ? NetworkType.HOME : NetworkType.NON_HOME;
            } else {
                // we are off T-Mobile network.
                result = NetworkType.OFF_NETWORK;
            }
        }

        VVMLog.d(TAG, "getNetworkType returns= " + result);
        VVMLog.d(TAG, "networkOperator= " + networkOperator + ", simOperator= "+simOperator);
        return result;
    }

}

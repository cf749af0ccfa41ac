/*
 * Builds and holds one shared NMS client for the whole process, kept in a static field.
 * initializeNMSService creates it only when none exists, destroyNMSService clears it so the next
 * initialize builds a new one, and setNMSService lets tests put in their own. Creating the client
 * needs a phone number, read from saved preferences or, failing that, after a user status check,
 * and a SIT token from SITLoader. If either is missing the call throws MessagingException and no
 * instance is stored.
 */
package com.valsaro.vvm.application.nms;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.SesConfig;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.nms.rest.BoxId;
import com.valsaro.vvm.nms.rest.NMSService;

public class NMSServiceFactory {
    private static final String TAG = "NMSServiceFactory";

    /**
     * Endpoint constant handed to the device config in createNmsService, which returns the URI the
     * client actually uses.
     */
    private static final String NMS_API = "https://wsg.carrier.example/phone20/mStoreRelay/oemclient/nms/v1/ums/";

    /**
     * Null until initializeNMSService succeeds or a test sets it, and null again after
     * destroyNMSService, so callers of getNMSServiceInstance must allow for null.
     */
    private static NMSService nmsServiceInstance;

    public static boolean isNMSServiceInitialized() {
        return nmsServiceInstance != null;
    }

    public static void initializeNMSService(Context context) throws MessagingException {
        // Repeated calls reuse the existing client; a failed creation throws before the
        // assignment, leaving the field null so a later call retries.
        if (nmsServiceInstance == null) {
            nmsServiceInstance = createNmsService(context);
        }
    }

    public static void destroyNMSService() {
        nmsServiceInstance = null;
    }

    public static NMSService getNMSServiceInstance() {
        return nmsServiceInstance;
    }

    @VisibleForTesting
    public static void setNMSService(NMSService nmsService) {
        NMSServiceFactory.nmsServiceInstance = nmsService;
    }

    private static NMSService createNmsService(Context context) throws MessagingException {
        VVMLog.d(TAG, "createNmsService");

        String msisdn = getMsisdn(context);

        // The URI is read before the number check, so a missing number still fails below even
        // though the URI was fetched.
        String nmsUri = ConfigProviderManager.getDeviceConfig().nmsUri(NMS_API);

        // The mock number replaces the real one only after the preference and server lookups have
        // already run, so in debug builds a status check may still be requested.
        if (VVM.isDebugBuild() && MockData.getInstance().getUserConfig().hasMsisdn()) {
            msisdn = MockData.getInstance().getUserConfig().getMsisdn();
        }

        // Covers both a missing number and the fixed invalid-number marker that
        // checkIfMsisdnIsNull matches.
        if (checkIfMsisdnIsNull(msisdn)) {
            throw new  MessagingException("MSISDN was null when trying to create NMSService");
        }

        BrandInfo brandInfo = new BrandInfo("gardeza", BrandFeatures.getInstance().isGIDCheckEnabled());
        // The box id uses the normalized number, while the SIT lookup below gets the number as it
        // was read.
        NMSService nmsService = new NMSService(context, brandInfo, nmsUri,
                BoxId.fromMSISDN(Utility.normalizeMsisdn(msisdn)));

        // The mock SES config may supply the SIT token in debug builds
        String sit = getSITFromLoader(context, MockData.getInstance().getSesConfig(), msisdn);
        // TextUtils.isEmpty treats null and "" alike, so an empty token from the loaders is
        // rejected here even though SITLoader only skips nulls.
        if (TextUtils.isEmpty(sit)) {
            String loggedEvent = BrandFeatures.getInstance().getFlurryPrefix() +
                    "SIT token is empty";
            VVMLog.d("VVM_Analytics", "ExternalLogger: " + loggedEvent);
            ExternalLogger.logEvent(loggedEvent);
            throw new MessagingException("SIT Token was null when trying to create NMSService");
        }
        nmsService.setSITToken(sit);

        return nmsService;
    }

    private static String getMsisdn(Context context) {
        String msisdn = getMsisdnFromPreferences(context);

        if (checkIfMsisdnIsNull(msisdn)) {
            msisdn = getMsisdnFromServer(context);
        }

        return msisdn;
    }

    private static boolean checkIfMsisdnIsNull(String msisdn) {
        // A number equal to this exact marker string counts as absent, just like null.
        return (msisdn == null  || "ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(msisdn));
    }

    private static String getMsisdnFromServer(Context context) {
        // After the status check the preferences are read again, so the result depends on what
        // that check has saved by the time getMsisdnFromPreferences runs.
        AccountManager.getInstance(context).requestUserStatusCheck();
        AccountManager.getInstance(context).resetLastUserStatusCheckTime();
        return getMsisdnFromPreferences(context);
    }

    private static String getMsisdnFromPreferences(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        return preferences.getSavedMsisdnFromServer();
    }

    private static String getSITFromLoader(Context context, SesConfig sesConfig, String msisdn) {
        SITLoader sitLoader = new SITLoader(context, sesConfig);
        return sitLoader.load(msisdn);
    }
}

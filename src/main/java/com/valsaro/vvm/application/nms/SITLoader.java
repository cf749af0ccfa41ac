/*
 * Finds the SIT token for a phone number by trying a list of sources in order and returning the
 * first non-null result. Debug builds look first in the SES test config and then in the token
 * saved by SITController. Other builds look only at the saved token. It returns null when every
 * source gives null.
 */
package com.valsaro.vvm.application.nms;

import android.content.Context;

import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.config.SesConfig;
import com.valsaro.vvm.sit.SITController;

public class SITLoader {
    private static final String TAG = "SITLoader";

    private Context mContext;

    private BrandInfo brandInfo;

    private SesConfig mSesConfig;

    /**
     * One source of the token; returning null passes the lookup on to the next source.
     */
    private interface Loader {
        String load(String msisdn);
    }

    public SITLoader(Context context, SesConfig sesConfig) {
        mContext = context;
        mSesConfig = sesConfig;
        // Set in the constructor after the field initializers have run; this works because the
        // loaders read brandInfo only when load is called.
        brandInfo =  new BrandInfo("gardeza", BrandFeatures.getInstance().isGIDCheckEnabled());
    }

    private Loader jsonLoader = new Loader() {
        @Override
        public String load(String msisdn) {
            return loadFromJsonConfig(msisdn);
        }
    };

    private Loader preferenceLoader = new Loader() {
        @Override
        public String load(String msisdn) {
            return loadFromPreferences();
        }
    };

    /**
     * Must stay declared after jsonLoader and preferenceLoader: instance initializers run in text
     * order, and moving this line up would fill the array with nulls.
     */
    private Loader[] loaders = VVM.isDebugBuild()
            ? new Loader[] { jsonLoader, preferenceLoader }
            : new Loader[] { preferenceLoader };

    public String load(String msisdn) {
        VVMLog.d(TAG, "Loading SIT token for MSISDN: " + msisdn);
        for (Loader loader : loaders) {
            String sit = loader.load(msisdn);

            // Only null moves on to the next source; an empty string from the preference source is
            // returned as is.
            if (sit != null) {
                return sit;
            }
        }

        return null;
    }

    private String loadFromJsonConfig(String msisdn) {
        VVMLog.d(TAG, "Start loading SIT token from ManageTestConfig.json");
        String sit;

        // An empty token is treated like a missing one, so the preference source still gets a
        // chance.
        if (mSesConfig == null || mSesConfig.getSitByMsisdn(msisdn) == null || mSesConfig.getSitByMsisdn(msisdn).isEmpty()) {
            VVMLog.d(TAG, "Could not load from ManageTestConfig.json: null or empty");
            return null;
        }

        sit = mSesConfig.getSitByMsisdn(msisdn);
        VVMLog.d(TAG, "SIT token successfully read from manageTestConfig.json file");
        return sit;
    }

    private String loadFromPreferences() {
        VVMLog.d(TAG, "Start loading SIT token from preferences");

        String sit;
        SITController controller = new SITController(mContext, brandInfo);

        // A missing access token ends this source with null; otherwise the stored session instance
        // token is returned unchecked.
        if (!controller.hasAccessToken()) {
            VVMLog.d(TAG, "Could not load from preferences: null or empty");
            return null;
        }

        sit = controller.getSessionInstanceToken();
        VVMLog.d(TAG, "SIT token successfully read from preferences");
        return sit;
    }
}

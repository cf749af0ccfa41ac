package com.valsaro.vvm.application.brands;

import com.valsaro.vvm.application.BuildConfig;

/**
 * Feature switches of the brand the app is built for (the build flavor, BuildConfig.FLAVOR).
 * The code names three brands: the flavor's own brand ("gardeza"), "Metro" (no trial dialog after
 * the first run) and "MVNO" (setup screens keep their title bar, no CallerYD welcome voicemail);
 * this build is the flavor's brand.
 */
public class BrandFeatures {

    private static BrandFeatures sInstance;

    private final String mBrandName;
    private final boolean mNMSEnabled;
    private final boolean mSubscriptionsEnabled;
    private final boolean mGIDCheckEnabled;
    private final boolean mPackageCheckEnabled;
    private final boolean mShowSimError;
    private final boolean mUseMovementMethod;
    private final String mFlurryKey;
    private final String mFlurryPrefix;
    private final String mDeviceGroup;

    private BrandFeatures(String brandName, boolean nmsEnabled, boolean subscriptionsEnabled,
                          boolean gidCheckEnabled, boolean packageCheckEnabled, boolean showSimError,
                          boolean useMovementMethod, String flurryKey, String flurryPrefix,
                          String deviceGroup) {
        mBrandName = brandName;
        mNMSEnabled = nmsEnabled;
        mSubscriptionsEnabled = subscriptionsEnabled;
        mGIDCheckEnabled = gidCheckEnabled;
        mPackageCheckEnabled = packageCheckEnabled;
        mShowSimError = showSimError;
        mUseMovementMethod = useMovementMethod;
        mFlurryKey = flurryKey;
        mFlurryPrefix = flurryPrefix;
        mDeviceGroup = deviceGroup;
    }

    /**
     * Built on first use. VVMConstants.FLURRY_KEY and VVM's subscription flags read it during class
     * initialisation, so it depends on nothing but BuildConfig.
     */
    public static synchronized BrandFeatures getInstance() {
        if (sInstance == null) {
            sInstance = new BrandFeatures(
                    BuildConfig.FLAVOR,
                    // MVVM over the NMS REST store; the VMAS/IMAP flow is the fallback.
                    true,
                    // VM2T, VM2E and the free trial (welcome types, trial notifications, PVM SOCs).
                    true,
                    // The SIM's GID is checked against the device config's GID whitelist.
                    true,
                    // The carrier config's VVM package must name this app.
                    true,
                    // Disabling VVM checks GID and package first and shows the SIM error.
                    true,
                    // Upsell text is selectable and its link clickable.
                    true,
                    // No analytics key is built in: ExternalLogger keeps Flurry off.
                    "",
                    // Events of the flavor's own brand are not prefixed.
                    "",
                    // Empty: ManageConnectivity uses brand_VVM_v1_language.
                    null);
        }
        return sInstance;
    }

    public String getBrandName() {
        return mBrandName;
    }

    public boolean isNMSEnabled() {
        return mNMSEnabled;
    }

    public boolean areSubscriptionsEnabled() {
        return mSubscriptionsEnabled;
    }

    public boolean isGIDCheckEnabled() {
        return mGIDCheckEnabled;
    }

    public boolean isPackageCheckEnabled() {
        return mPackageCheckEnabled;
    }

    public boolean showSimError() {
        return mShowSimError;
    }

    public boolean useMovementMethod() {
        return mUseMovementMethod;
    }

    public String getFlurryKey() {
        return mFlurryKey;
    }

    public String getFlurryPrefix() {
        return mFlurryPrefix;
    }

    public String getDeviceGroup() {
        return mDeviceGroup;
    }
}

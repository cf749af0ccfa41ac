package com.valsaro.vvm.application.brands;

/**
 * The brand a SIT/NMS request is made for, and whether the SIM's GID is checked for it
 * (see utils/GidUtility).
 */
public class BrandInfo {
    private final String mBrand;
    private final boolean mGIDCheckEnabled;

    public BrandInfo(String brand, boolean isGIDCheckEnabled) {
        mBrand = brand;
        mGIDCheckEnabled = isGIDCheckEnabled;
    }

    public boolean isGIDCheckEnabled() {
        return mGIDCheckEnabled;
    }

    @Override
    public String toString() {
        return "BrandInfo{" + mBrand + ", GID check " + mGIDCheckEnabled + "}";
    }
}

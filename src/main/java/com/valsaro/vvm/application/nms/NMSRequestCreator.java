/*
 * Builds service-profile request bodies that each set one attribute. A fresh wrapper with empty
 * Attributes is given an attribute list that ModelUtils builds from a single-entry map; the map's
 * value is the boolean turned into a one-element string array.
 */
package com.valsaro.vvm.application.nms;

import android.support.annotation.NonNull;

import com.valsaro.vvm.nms.model.ModelUtils;
import com.valsaro.vvm.nms.model.json.Attributes;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfile;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfileWrapper;

import java.util.Map;

class NMSRequestCreator {

    @NonNull
    static VVMServiceProfileWrapper createVVMOnSettingProfileRequest(boolean vvmOnSetting) {
        VVMServiceProfileWrapper wrapper = createWrapper();
        // For example, true gives the key "VVMOn" mapped to {"true"}.
        Map<String, Object[]> pairs = MapBuilder.of("VVMOn",
                new Object[]{String.valueOf(vvmOnSetting)}).immutable();
        wrapper.vvmserviceProfile.attributes.attribute = ModelUtils.createAttributes(pairs);
        return wrapper;
    }

    @NonNull
    static VVMServiceProfileWrapper createSMSDirectLinkProfileRequest(boolean directLink) {
        VVMServiceProfileWrapper wrapper = createWrapper();
        Map<String, Object[]> pairs = MapBuilder.of("SMSDirectLink",
                new Object[]{String.valueOf(directLink)}).immutable();
        wrapper.vvmserviceProfile.attributes.attribute = ModelUtils.createAttributes(pairs);
        return wrapper;
    }

    /**
     * Creates the nested profile and Attributes objects so that callers can assign attribute
     * directly without a null check.
     */
    @NonNull
    private static VVMServiceProfileWrapper createWrapper() {
        VVMServiceProfileWrapper wrapper = new VVMServiceProfileWrapper();
        wrapper.vvmserviceProfile = new VVMServiceProfile();
        wrapper.vvmserviceProfile.attributes = new Attributes();
        return wrapper;
    }
}

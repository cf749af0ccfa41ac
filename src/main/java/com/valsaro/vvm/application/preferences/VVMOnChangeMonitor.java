/*
 * Counts how often the vvmon flag in the VVM service profile flips and reports each flip.
 * handleVvmOnChange compares the flag in the incoming profile with the last value stored in a
 * private SharedPreferences file. Only when they differ does it store the new value, increment the
 * persisted counter and log the new count locally and as an ExternalLogger event. The stored value
 * defaults to false, so a first profile with vvmon true counts as a change, while one with false
 * or no vvmon does not.
 */
package com.valsaro.vvm.application.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.nms.model.json.Attribute;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfile;

import java.util.HashMap;
import java.util.Map;

public class VVMOnChangeMonitor {

    private static String VVM_ON_MONITOR = "VVMOnMonitor";
    private static String VVM_ON_CHANGE_COUNTER = "VVMOnChangeCounter";
    private static String VVM_ON_PREVIOUS_VALUE = "VVMOnPreviousValue";

    /**
     * Created lazily by getInstance; the Context of the first call is used for every later caller.
     */
    private static VVMOnChangeMonitor instance;
    private SharedPreferences sharedPreferences;

    public static VVMOnChangeMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new VVMOnChangeMonitor(context);
        }
        return instance;
    }

    private VVMOnChangeMonitor(Context context) {
        sharedPreferences = context.getSharedPreferences(VVM_ON_MONITOR, Context.MODE_PRIVATE);
    }

    public void handleVvmOnChange(VVMServiceProfile vvmServiceProfile) {
        boolean previousVvmOn = loadPreviousVVMOn();
        boolean currentVvmOn = loadCurrentVVMOn(vvmServiceProfile);
        // Unchanged flag: nothing is written and nothing is logged.
        if(previousVvmOn == currentVvmOn){
            return;
        }
        // The new value is saved before counting, so the next profile is compared against it; a
        // flip from true to false and back counts twice.
        saveCurrentVVmOn(currentVvmOn);
        increaseCounter();
        logVVMOnChange();
    }

    private void logVVMOnChange() {
        int onChangeCounter = loadCounter();
        VVMLog.d("VVM","VVMOn changed "+onChangeCounter+" time.");
        logFlurryEvent(onChangeCounter);
    }

    private void logFlurryEvent(int onChangeCounter) {
        Map<String,String> params = new HashMap<>();
        params.put("VVM change count", String.valueOf(onChangeCounter));
        ExternalLogger.logEvent("VVM changed",params);
    }

    /**
     * Reads and rewrites the stored count; for example, a stored 2 becomes 3, and a missing count
     * starts from 0 and becomes 1.
     */
    private void increaseCounter() {
        int counter = loadCounter();
        counter++;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(VVM_ON_CHANGE_COUNTER,counter);
        // commit writes synchronously, so logVVMOnChange reads the incremented value.
        edit.commit();
    }

    private int loadCounter() {
        return sharedPreferences.getInt(VVM_ON_CHANGE_COUNTER,0);
    }

    private void saveCurrentVVmOn(boolean currentVvmOn) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(VVM_ON_PREVIOUS_VALUE, currentVvmOn);
        edit.commit();
    }

    /**
     * A null profile, attributes container or attribute list is treated as vvmon false.
     */
    private boolean loadCurrentVVMOn(VVMServiceProfile vvmServiceProfile) {
        if(hasNoAttributes(vvmServiceProfile)){
            return false;
        }
        return searchForVVMOn(vvmServiceProfile);
    }

    private boolean searchForVVMOn(VVMServiceProfile vvmServiceProfile) {
        for (Attribute attribute : vvmServiceProfile.attributes.attribute) {
            if (hasVVMonAttribute(attribute)) {
                // Only the first matching attribute is used, and only an exact, case-sensitive
                // "true" counts as on.
                return attribute.value[0].equals("true");
            }
        }
        return false;
    }

    private boolean hasVVMonAttribute(Attribute attribute) {
        // An attribute named vvmon with a null or empty value array, or a null first value, is
        // skipped, so the search goes on to later attributes.
        return attribute.name.equals("vvmon") && attribute.value != null
                && attribute.value.length > 0 && attribute.value[0] != null;
    }

    private boolean hasNoAttributes(VVMServiceProfile vvmServiceProfile) {
        return vvmServiceProfile == null || vvmServiceProfile.attributes == null
                || vvmServiceProfile.attributes.attribute == null;
    }

    private boolean loadPreviousVVMOn() {
        return sharedPreferences.getBoolean(VVM_ON_PREVIOUS_VALUE,false);
    }
}

/*
 * Listens for Bluetooth headset connection broadcasts, saves whether a headset is connected in the
 * app's preferences, and passes the raw state on to listeners registered in code. The broadcast
 * action and the extra key both come from AudioManagerCompatibilityHelper, so this matches the
 * names used by the running Android version.
 */
package com.valsaro.vvm.application.audio;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.Preferences;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/* serves as receiver for Bluetooth headset connection state change Intents
 */
public class BluetoothHeadsetConnectionStateReceiver extends BroadcastReceiver {
    private static final String TAG =
        BluetoothHeadsetConnectionStateReceiver.class.getSimpleName();

    /**
     * Static, so every receiver instance and every registration share one list. Copy-on-write
     * means a listener added or removed during dispatch doesn't disturb the running loop. Adding
     * the same listener twice makes it fire twice, and one remove takes out only one copy.
     */
    private static CopyOnWriteArrayList<BluetoothHeadsetConnectionStateChangeListener>
        mListeners = new CopyOnWriteArrayList<BluetoothHeadsetConnectionStateChangeListener>();

    /* receives notification of Bluetooth connection
     * state change
     */
    public interface BluetoothHeadsetConnectionStateChangeListener {
        public void onConnectionStateChanged(int state);
    }

    public static void registerConnectionStateChangeListener(
            BluetoothHeadsetConnectionStateChangeListener listener) {
        mListeners.add(listener);
    }

    public static void unregisterConnectionStateChangeListener(
            BluetoothHeadsetConnectionStateChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManagerCompatibilityHelper audioCompatibilityHelper =
            AudioManagerCompatibilityHelper.getInstance(context);

        String btHeadsetConnectionChangedAction = 
            audioCompatibilityHelper.getBluetoothHeadsetConnectionStateChangedAction();

        String intentAction = intent.getAction();
        // Before Froyo the expected action is null, so equals fails and the broadcast is ignored.
        if ((null != intentAction) &&
                (intentAction.equals(btHeadsetConnectionChangedAction))) {
            // A broadcast with no state extra gives -1.
            int state = intent.getIntExtra(
                    audioCompatibilityHelper.getBluetoothHeadsetExtraState(), -1);
            // Any state other than connected, including intermediate states and -1, is stored as
            // disconnected.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                VVMLog.d(TAG, "BluetoothHeadsetConnectionStateReceiver: " +
                        "BT headset connected");
                // update shared preference.
                Preferences settings = Preferences.getPreferences(context);
                settings.setBTHeadsetConnected(true);
            }
            else {
                VVMLog.d(TAG, "BluetoothHeadsetConnectionStateReceiver: " +
                        "BT headset disconnected");
                // update shared preference.
                Preferences settings = Preferences.getPreferences(context);
                settings.setBTHeadsetConnected(false);
            }

            // propagate state change notification to our listeners.
            Iterator<BluetoothHeadsetConnectionStateChangeListener> 
                iter = mListeners.iterator();
            // Listeners are called one after another inside onReceive and get the raw state, which
            // can be -1.
            while (iter.hasNext()) {
                iter.next().onConnectionStateChanged(state);
            }
        }

    }
}

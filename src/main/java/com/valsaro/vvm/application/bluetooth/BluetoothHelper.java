package com.valsaro.vvm.application.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.valsaro.vvm.application.VVMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds out once, at start-up, whether a Bluetooth headset is connected, through the headset
 * profile proxy. Listeners hear the answer as soon as it is known (at once when it already is).
 * Later connection changes come through BluetoothHeadsetConnectionStateReceiver.
 */
public class BluetoothHelper {

    private static final String TAG = "VVM_BluetoothHelper";

    public interface BluetoothHeadsetListener {
        void onReady(boolean isConnected);
    }

    private static final BluetoothHelper instance = new BluetoothHelper();

    private final List<BluetoothHeadsetListener> listeners = new ArrayList<>();
    private boolean isReady;
    private boolean isConnected;
    private boolean initStarted;

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            boolean connected = false;
            try {
                connected = !((BluetoothHeadset) proxy).getConnectedDevices().isEmpty();
            } catch (SecurityException e) {
                VVMLog.w(TAG, "No permission to read connected Bluetooth devices");
            }
            onHeadsetStateKnown(connected);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            VVMLog.d(TAG, "Bluetooth headset profile disconnected");
        }
    };

    private BluetoothHelper() {
    }

    public static BluetoothHelper getInstance() {
        return instance;
    }

    /**
     * Asks for the headset profile proxy. Without a Bluetooth adapter or profile the headset
     * counts as not connected.
     */
    public void init(Context context) {
        synchronized (this) {
            if (initStarted) {
                return;
            }
            initStarted = true;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        boolean proxyRequested = false;
        if (adapter != null) {
            try {
                proxyRequested = adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
            } catch (SecurityException e) {
                VVMLog.w(TAG, "No permission to use the Bluetooth headset profile");
            }
        }
        if (!proxyRequested) {
            onHeadsetStateKnown(false);
        }
    }

    public void listen(BluetoothHeadsetListener listener) {
        boolean connected;
        synchronized (this) {
            if (!isReady) {
                listeners.add(listener);
                return;
            }
            connected = isConnected;
        }
        listener.onReady(connected);
    }

    private void onHeadsetStateKnown(boolean connected) {
        List<BluetoothHeadsetListener> waiting;
        synchronized (this) {
            isConnected = connected;
            isReady = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        VVMLog.d(TAG, "Bluetooth headset connected: " + connected);
        for (BluetoothHeadsetListener listener : waiting) {
            listener.onReady(connected);
        }
    }
}

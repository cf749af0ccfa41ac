/*
 * Turns raw proximity readings into debounced near and far callbacks. The owner registers the
 * listener and enables it separately, since readings update internal state while the listener is
 * registered but produce callbacks only while it is enabled. A reading counts as near only if it
 * is under 5, the current audio mode is 1, and a far reading has been seen since the last
 * unregister. Readings that arrive within one second of the previous one are delivered late
 * through a handler message, and each new reading cancels any pending message, so only the latest
 * state is delivered.
 */
package com.gardeza.service.vvm.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.audio.AudioController;

public class ProximitySensor implements SensorEventListener {
    Context ctx;
    Callback callback;
    Sensor mProximitySensor;
    SensorManager mSensorManager;
    private ProximitySensorHandler mSensorHandler;
    /**
     * Elapsed-realtime timestamp of the previous reading. It starts at 0, so the first reading's
     * delta is the time since boot and is normally delivered at once.
     */
    private long mLastProximityEventTime;
    private boolean registered = false;
    private boolean enabled = false;
    /**
     * Set once a far reading is seen and cleared only by unregisterListener. Until then no reading
     * can count as near, so a sensor that starts out covered does not fire.
     */
    private boolean sensorStateChanged = false;

    /**
     * The handler is created with no explicit Looper, so it uses the constructing thread's looper,
     * and delayed callbacks run on that thread. Message 1 carries the delayed state in arg1, where
     * 1 means active.
     */
    class ProximitySensorHandler extends Handler {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    boolean active = message.arg1 == 1;
                    Log.d("Proximity", "Delayed proximity message, active = " + active);
                    if (active) {
                        ProximitySensor.this.callback.sensorActivated();
                        return;
                    } else {
                        ProximitySensor.this.callback.sensorDeactivated();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    public interface Callback {
        void sensorActivated();

        void sensorDeactivated();
    }

    public ProximitySensor(Context ctx, Callback callback) {
        this.ctx = ctx;
        this.callback = callback;
        this.mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Type 8 is Sensor.TYPE_PROXIMITY.
        this.mProximitySensor = this.mSensorManager.getDefaultSensor(8);
        this.mSensorHandler = new ProximitySensorHandler();
    }

    /**
     * Only sets the flag, so readings produce callbacks only once the listener is also registered.
     */
    public void enable() {
        if (!this.enabled) {
            this.enabled = true;
        }
    }

    /**
     * Drops any pending delayed state so that it cannot fire after the deactivation reported here.
     */
    public void disable() {
        if (isEnabled()) {
            this.enabled = false;
            this.mSensorHandler.removeMessages(1);
            this.callback.sensorDeactivated();
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void registerListener() {
        if (this.mSensorManager != null && !isRegistered()) {
            // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
            this.mSensorManager.registerListener(this, this.mProximitySensor, 3);
            this.registered = true;
        }
    }

    public void unregisterListener() {
        if (this.mSensorManager != null && isRegistered()) {
            this.mSensorManager.unregisterListener(this);
            this.registered = false;
        }
        // Unregistering also disables the sensor and clears the far-reading latch, so the next
        // session needs a fresh far reading before near counts.
        disable();
        this.sensorStateChanged = false;
    }

    private boolean isRegistered() {
        return this.registered;
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long proximity_time_delta = elapsedRealtime - this.mLastProximityEventTime;
        this.mLastProximityEventTime = elapsedRealtime;
        // Cancels the older delayed state first, so it cannot override the reading being handled
        // now.
        this.mSensorHandler.removeMessages(1);
        if (!this.sensorStateChanged) {
            this.sensorStateChanged = checkIfSensorStateChangedToMax(distance);
        }
        // The latch is updated before this check. A zero timestamp always reports deactivation,
        // even when disabled.
        if (event.timestamp == 0) {
            this.callback.sensorDeactivated();
            return;
        }
        AudioController audioController = AudioController.getInstance(this.ctx);
        int curAudioMode = audioController.getCurrentAudioMode();
        boolean proximity_classifies_as_active = false;
        if (distance >= 0.0f && distance < 5.0f && distance < this.mProximitySensor.getMaximumRange() && this.sensorStateChanged && curAudioMode == 1) {
            proximity_classifies_as_active = true;
        }
        if (isEnabled()) {
            if (proximity_classifies_as_active) {
                // Example: a near reading 300 ms after the previous one is posted with a 700 ms
                // delay, so state is reported at most once a second.
                if (proximity_time_delta < 1000L) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.arg1 = 1;
                    this.mSensorHandler.sendMessageDelayed(message, 1000L - proximity_time_delta);
                    return;
                }
                this.callback.sensorActivated();
            } else if (proximity_time_delta < 1000L) {
                Message message2 = Message.obtain();
                message2.what = 1;
                message2.arg1 = 0;
                this.mSensorHandler.sendMessageDelayed(message2, 1000L - proximity_time_delta);
            } else {
                this.callback.sensorDeactivated();
            }
        }
    }

    private boolean checkIfSensorStateChangedToMax(float distance) {
        return distance == this.mProximitySensor.getMaximumRange() || distance >= 5.0f;
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

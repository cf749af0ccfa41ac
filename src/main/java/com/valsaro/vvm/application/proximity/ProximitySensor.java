/*
 * Turns proximity-sensor readings into near/far callbacks and applies a one-second debounce: a
 * reading that arrives less than 1000 ms after the previous one is delivered later through a
 * handler message. The owner calls registerListener to start receiving sensor events. It calls
 * enable to mark the sensor active and, on Lollipop and later, to take a proximity screen-off wake
 * lock. Near/far decisions reach the callback only while enabled. A reading counts as near only
 * after a far reading has been seen and while the audio controller reports mode 1.
 * unregisterListener stops events, calls disable and clears that far-reading latch.
 */
package com.valsaro.vvm.application.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.audio.AudioController;

public class ProximitySensor implements SensorEventListener {

    private static final String LOG_TAG = "Proximity";
    private static final int PROXIMITY_MSG = 1;
    /**
     * Debounce window in milliseconds, measured between consecutive sensor events.
     */
    private static final int PROXIMITY_SENSOR_DELAY = 1000; // 1000ms.
    /**
     * A reading below this, and below the sensor's maximum range, can count as near; a reading at
     * or above it latches the far state.
     */
    private static final float PROXIMITY_THRESHOLD = 5.0f;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * ProximitySensor. arg1 of 1 reports activated and 0 reports deactivated.
     */
    public class ProximitySensorHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROXIMITY_MSG) {
                boolean sensorActivated = (msg.arg1 == 1);
                VVMLog.d(LOG_TAG, "Delayed proximity message, active = " + sensorActivated);
                if (sensorActivated) {
                    callback.sensorActivated();
                } else {
                    callback.sensorDeactivated();
                }
            }
        }

    }

    Context ctx;
    SensorManager mSensorManager;

    Sensor mProximitySensor;

    private boolean lastSensorActive = false;

    public interface Callback {

        void sensorActivated();

        void sensorDeactivated();

    }

    Callback callback;
    private boolean registered = false;

    private boolean enabled = false;

    private ProximitySensorHandler mSensorHandler;

    /**
     * Holds the elapsed-realtime time of the previous event. It starts at 0, so the first event's
     * delay is the time since boot.
     */
    private long mLastProximityEventTime;

    // Use this boolean flag to cover the use case of minimum distance is also the maximum
    private boolean sensorStateChanged = false;
    /**
     * Created lazily on the first enableSensor call, then reused.
     */
    PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;

    public ProximitySensor(Context ctx, Callback callback) {
        this.ctx = ctx;
        this.callback = callback;
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorHandler = new ProximitySensorHandler();
        mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * The maximum range checked in onSensorChanged and checkIfSensorStateChangedToMax comes from
     * whichever sensor is set here.
     */
    public void setSensor(Sensor proximitySensor) {
        mProximitySensor = proximitySensor;
    }

    public void setHandler(ProximitySensorHandler handler) {
        mSensorHandler = handler;
    }

    public void setLastProximityEventTime(long time) {
        mLastProximityEventTime = time;
    }

    /**
     * The isHeld check keeps repeated calls from acquiring the lock twice. Before Lollipop this
     * method does nothing.
     */
    public void enableSensor() {
        VVMLog.d(LOG_TAG,"enableSensor()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mWakeLock == null) {
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vvm:sensor");
            }
            if (!mWakeLock.isHeld()) {
                VVMLog.d(LOG_TAG, "acquiring incall (CPU only) wake lock");
                mWakeLock.acquire();
            } else {
                VVMLog.d(LOG_TAG, "incall (CPU only) wake lock already active");
            }

        }
    }

    public void disableSensor() {
        VVMLog.d(LOG_TAG, "disableSensor()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                VVMLog.d(LOG_TAG, "releasing incall (CPU only) wake lock");
            } else {
                VVMLog.d(LOG_TAG, "no incall (CPU only) wake lock were held");
            }
        }
    }

    /**
     * Calls enableSensor even when already enabled; the isHeld guard inside keeps this harmless.
     */
    public void enable() {
        if (!enabled) {
            enabled = true;
        }
        enableSensor();
    }

    /**
     * Dropping pending messages and reporting deactivation happen only on the enabled-to-disabled
     * transition. Releasing the lock is attempted every time.
     */
    public void disable() {
        if (isEnabled()) {
            enabled = false;
            mSensorHandler.removeMessages(PROXIMITY_MSG);
            callback.sensorDeactivated();
        }
        disableSensor();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Registers at UI rate. The flag prevents a second registration, and nothing happens if no
     * SensorManager was obtained.
     */
    public void registerListener() {
        if (mSensorManager != null) {
            if (!isRegistered()) {
                mSensorManager.registerListener(this, mProximitySensor,
                        SensorManager.SENSOR_DELAY_UI);
                registered = true;
            }
        }

    }

    public void unregisterListener() {
        if (mSensorManager != null) {
            if (isRegistered()) {
                mSensorManager.unregisterListener(this);
                registered = false;
            }
        }
        disable();
        // Resetting the latch means that, after re-registering, a far reading is needed again
        // before near can be reported.
        sensorStateChanged = false;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        VVMLog.d(LOG_TAG, "onSensorChanged");
        float distanceToObject = event.values[0];
        long curTime = SystemClock.elapsedRealtime();
        // Example: previous event at 10,000 ms and this one at 10,400 ms gives a delay of 400, so
        // the decision is posted 600 ms later.
        long delay = curTime - mLastProximityEventTime;
        mLastProximityEventTime = curTime;

        // Clears any decision still waiting, so only the newest reading inside the window gets
        // delivered.
        mSensorHandler.removeMessages(PROXIMITY_MSG);

        // Once true, the latch stays set until unregisterListener clears it.
        if (!sensorStateChanged) {
            sensorStateChanged = checkIfSensorStateChangedToMax(distanceToObject);
        }
        // A zero timestamp reports deactivation at once, even when not enabled, and leaves
        // lastSensorActive unchanged.
        if (event.timestamp == 0) {
            callback.sensorDeactivated();
        } else {
            boolean sensorActive = false;
            // Only count as near while the audio controller reports audio mode 1
            int Audiomode = AudioController.getInstance(ctx).getCurrentAudioMode();

            // Example: with a maximum range of 5.0, a reading of 0.0 is near. A reading of 5.0
            // fails both distance tests and is far.
            if (distanceToObject >= 0 && distanceToObject < PROXIMITY_THRESHOLD &&
                    distanceToObject < mProximitySensor.getMaximumRange() &&
                    sensorStateChanged &&  Audiomode == 1) {
                sensorActive = true;
            }
            if (isEnabled()) {
                if (sensorActive) {
                    // Postpone if activating proximity sensor
                    if (delay < PROXIMITY_SENSOR_DELAY) {
                        Message msg = Message.obtain();
                        msg.what = PROXIMITY_MSG;
                        msg.arg1 = 1;
                        mSensorHandler.sendMessageDelayed(msg,
                                (PROXIMITY_SENSOR_DELAY - delay));
                    } else {
                        callback.sensorActivated();
                        lastSensorActive = true;
                    }
                } else {
                    // Postpone if deactivating proximity sensor
                    if (delay < PROXIMITY_SENSOR_DELAY) {
                        Message msg = Message.obtain();
                        msg.what = PROXIMITY_MSG;
                        msg.arg1 = 0;
                        mSensorHandler.sendMessageDelayed(msg,
                                (PROXIMITY_SENSOR_DELAY - delay));
                    } else {
                        callback.sensorDeactivated();
                        lastSensorActive = false;
                    }
                }
            }
        }
    }

    /**
     * Example: a sensor with a maximum range of 1.0 that reports 1.0 latches far, even though 1.0
     * is below the threshold.
     */
    private boolean checkIfSensorStateChangedToMax(float distanceToObject) {
        return Float.compare(distanceToObject, mProximitySensor.getMaximumRange()) == 0 ||
                distanceToObject >= PROXIMITY_THRESHOLD;
    }

    /**
     * Reflects only decisions delivered immediately, not those delivered by the handler.
     */
    public boolean isLastSensorActive() {
        return lastSensorActive;
    }

}

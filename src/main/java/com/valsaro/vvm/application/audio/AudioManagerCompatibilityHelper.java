/*
 * Gives the rest of the app one object for audio routing, Bluetooth SCO and audio focus, so
 * callers don't branch on the Android version themselves. getInstance picks one concrete subclass
 * from Build.VERSION.SDK_INT, caches it for the process, and calls init on it with each caller's
 * context. The subclasses form a chain: the Froyo class talks to the real AudioManager, the ICS
 * class changes only the Bluetooth broadcast names, and the JB class changes only the Bluetooth
 * audio mode. The pre-Froyo class holds no AudioManager and answers with fixed values or nulls.
 */
package com.valsaro.vvm.application.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public abstract class AudioManagerCompatibilityHelper {
    /**
     * Set once on the first getInstance call and never reset, so the variant is fixed for the life
     * of the process.
     */
    private static AudioManagerCompatibilityHelper sInstance = null;

    /**
     * Not synchronized, but each branch returns a Holder singleton, so racing first calls still
     * end up with the same object. For example, SDK_INT 15 is at least ICE_CREAM_SANDWICH (14) but
     * below JELLY_BEAN (16), so the ICS variant is chosen.
     */
    public static AudioManagerCompatibilityHelper getInstance(Context context) {
        if (null == sInstance) {
            int currentsdk = Build.VERSION.SDK_INT;
            if (currentsdk < Build.VERSION_CODES.FROYO) {
                // Referencing the nested Holder class loads it and creates its singleton then, so
                // only the variant that is picked ever gets constructed.
                sInstance = AudioManagerCompatPreFroyo.Holder.sInstance;
            } else if (currentsdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                sInstance = AudioManagerCompatFroyoAndBeyond.Holder.sInstance;
            } else if (currentsdk < Build.VERSION_CODES.JELLY_BEAN) {
                sInstance = AudioManagerCompatICSAndBeyond.Holder.sInstance;
            } else {
                sInstance = AudioManagerCompatJBAndBeyond.Holder.sInstance;
            }
        }
        
        // Runs on every call, not just the first, so the Froyo-based variants re-fetch
        // AudioManager from the latest context each time.
        sInstance.init(context);
        return sInstance;
    }
    
    /**
     * Does nothing by default; the pre-Froyo variant keeps this because it has no system service
     * to bind.
     */
    protected void init(Context context) { }

    public abstract boolean isBluetoothScoAvailableOffCall();
    public abstract void startBluetoothSco();
    public abstract void stopBluetoothSco();

    public abstract boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener,
            int streamType);
    public abstract boolean abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener);

    public abstract int getBluetoothScoAudioStream();
    public abstract int getSpeakerphoneMode();
    public abstract int getBluetoothMode();
    public abstract int getWiredHeadsetMode();
    public abstract int getEarpieceMode();

    /**
     * Callers should check this before using the three string getters below, because the pre-Froyo
     * variant returns false here and null from each of them.
     */
    public abstract boolean isSCOAudioStateChangedActionSupported();

    public abstract String getSCOAudioStateChangedAction();
    public abstract String getBluetoothHeadsetConnectionStateChangedAction();
    public abstract String getBluetoothHeadsetExtraState();

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class AudioManagerCompatFroyoAndBeyond extends
            AudioManagerCompatibilityHelper {
        /**
         * Stays null until init runs, which getInstance does before returning, so use instances
         * obtained through getInstance.
         */
        private AudioManager mAudioManager = null; 
        private static class Holder {
            private static final AudioManagerCompatFroyoAndBeyond sInstance =
                new AudioManagerCompatFroyoAndBeyond();
        }

        protected void init(Context context) {
            mAudioManager = (AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE);
        }

        @Override
        public boolean isBluetoothScoAvailableOffCall() {
            return mAudioManager.isBluetoothScoAvailableOffCall();            
        }

        public void startBluetoothSco() {
            mAudioManager.startBluetoothSco();
        }

        public void stopBluetoothSco() {
            mAudioManager.stopBluetoothSco();            
        }

        @Override
        public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener,
                int streamType) {
            // Always asks for AUDIOFOCUS_GAIN, whatever the caller needs, and only a granted
            // result counts as success; a delayed or failed grant returns false.
            int result = mAudioManager.requestAudioFocus(listener, streamType,
                    AudioManager.AUDIOFOCUS_GAIN);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        @Override
        public boolean abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
            int result = mAudioManager.abandonAudioFocus(listener);
            // Abandoning also counts only AUDIOFOCUS_REQUEST_GRANTED as success.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * On this variant the speakerphone, wired-headset and earpiece routes all use
         * in-communication mode, while Bluetooth uses normal mode.
         */
        @Override
        public int getSpeakerphoneMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        @Override
        public int getBluetoothMode() {
            return AudioManager.MODE_NORMAL;
        }

        @Override
        public int getWiredHeadsetMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        @Override
        public int getEarpieceMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        @Override
        public int getBluetoothScoAudioStream() {
            // Bluetooth SCO stream type
            return 6;
        }

        @Override
        public boolean isSCOAudioStateChangedActionSupported() {
            return true;
        }

        @Override
        public String getSCOAudioStateChangedAction() {
            return "android.media.SCO_AUDIO_STATE_CHANGED";
        }

        @Override
        public String getBluetoothHeadsetConnectionStateChangedAction() {
            return "android.bluetooth.headset.action.STATE_CHANGED";
        }

        @Override
        public String getBluetoothHeadsetExtraState() {
            return "android.bluetooth.headset.extra.STATE";
        }
    }

    /**
     * Inherits init, SCO control, focus handling and audio modes unchanged, and changes only the
     * three broadcast action and extra names that receivers match on.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class AudioManagerCompatICSAndBeyond
            extends AudioManagerCompatFroyoAndBeyond {
        private static class Holder {
            private static final AudioManagerCompatICSAndBeyond sInstance  =
                new AudioManagerCompatICSAndBeyond();
        }

        @Override
        public String getSCOAudioStateChangedAction() {
            return "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
        }

        @Override
        public String getBluetoothHeadsetConnectionStateChangedAction() {
            return "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"; 
        }

        @Override
        public String getBluetoothHeadsetExtraState() {
            return "android.bluetooth.profile.extra.STATE";
        }
    }

    /**
     * Inherits everything from the ICS variant; the only value it changes is the Bluetooth mode,
     * which here depends on the device model.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class AudioManagerCompatJBAndBeyond
            extends AudioManagerCompatICSAndBeyond {
        private static class Holder {
            private static final AudioManagerCompatJBAndBeyond sInstance  =
                new AudioManagerCompatJBAndBeyond();
        }

        public int getSpeakerphoneMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        public int getBluetoothMode() {
            // Compares Build.MODEL exactly, case included: two listed models get normal mode, two
            // get in-call mode, and every other device gets in-communication mode.
            if (Build.MODEL.equals("ALCATEL ONE TOUCH 5020T")) {
                return AudioManager.MODE_NORMAL;
            }
            else if (Build.MODEL.equals("SM-N900T")) {
            	return AudioManager.MODE_NORMAL;
            }
            else if (Build.MODEL.equals("Nexus 4")) {
                return AudioManager.MODE_IN_CALL;
            }
            else if (Build.MODEL.equals("HTC One")) {
                return AudioManager.MODE_IN_CALL;
            }
            else {
                return AudioManager.MODE_IN_COMMUNICATION;                
            }
        }

        @Override
        public int getWiredHeadsetMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        @Override
        public int getEarpieceMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }
    }

    /**
     * Keeps the base no-op init, so it has no AudioManager; SCO calls do nothing and queries
     * return fixed values.
     */
    private static class AudioManagerCompatPreFroyo
            extends AudioManagerCompatibilityHelper {
        private static class Holder {
            private static final AudioManagerCompatPreFroyo sInstance  =
                new AudioManagerCompatPreFroyo();
        }

        @Override
        public boolean isBluetoothScoAvailableOffCall() {
            return false;
        }

        @Override
        public void startBluetoothSco() { }

        @Override
        public void stopBluetoothSco() { }

        @Override
        public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener,
                int streamType) {
            // Reports success without asking the system, so callers go on as if they had focus.
            return true;
        }

        @Override
        public boolean abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
            return true;
        }

        @Override
        public int getSpeakerphoneMode() {
            return AudioManager.MODE_IN_CALL;
        }

        @Override
        public int getBluetoothMode() {
            return AudioManager.MODE_NORMAL;
        }

        @Override
        public int getWiredHeadsetMode() {
            return AudioManager.MODE_NORMAL;
        }

        @Override
        public int getEarpieceMode() {
            return AudioManager.MODE_NORMAL;
        }

        @Override
        public int getBluetoothScoAudioStream() {
            // Bluetooth SCO stream type
            return 6;
        }

        @Override
        public boolean isSCOAudioStateChangedActionSupported() {
            return false;
        }

        @Override
        public String getSCOAudioStateChangedAction() {
            // A null action here means any receiver comparing against it never matches.
            return null;
        }

        @Override
        public String getBluetoothHeadsetConnectionStateChangedAction() {
            return null;
        }

        @Override
        public String getBluetoothHeadsetExtraState() {
            return null;
        }
    }
}

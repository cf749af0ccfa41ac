package com.gardeza.service.vvm.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.VVM;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * Connectivity class implementation which uses the ConnectivityManager
 * network features and host routes, i.e. startUsingNetworkFeature() and
 * requestRouteToHost().
 */
public class ConnectivityWithNewAPI extends Connectivity {
  /**
   * Set as soon as a network feature is requested, even if the request then fails, so
   * doneUsingSyncingConnection knows it has something to stop.
   */
  private boolean changedSystemState = false;
  /**
   * Counts the requests in the current extension chain. requestConnectionForSyncing resets it to
   * 0, and every periodic extension adds one.
   */
  private int connectAttempt = 0;
  /**
   * Built with the default Handler constructor, so it binds to the looper of the thread that first
   * calls getInstance. That thread must have a Looper.
   */
  private ConnectivityHandler mHandler = new ConnectivityHandler();
  private PowerManager.WakeLock mWakeLock; // Keeps the CPU awake while the
                                           // network feature is in use

  protected ConnectivityWithNewAPI() {
  }

  /**
   * Get instance of Connectivity
   * @return Connectivity instance
   */
  public static ConnectivityWithNewAPI getInstance() {
    // Holder idiom: the instance is created on the first call, and class initialisation makes that
    // creation thread-safe.
    return Holder.sInstance;
  }

  /**
   * Determine if the mobile network is up
   * @return is the mobile network up?
   */
  @Override
  public boolean isMobileNetworkConnected() {
    // A null NetworkInfo, for a type the device does not report, counts as not connected. Any one
    // of the three connected mobile types is enough.
    final NetworkInfo mobileInfo = connectivityManager
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    final NetworkInfo mmsInfo = connectivityManager
        .getNetworkInfo(TYPE_MOBILE_MMS);
    final NetworkInfo hipriInfo = connectivityManager
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

    return (mmsInfo != null && mmsInfo.isConnected())
        || (mobileInfo != null && mobileInfo.isConnected()) || (hipriInfo != null && hipriInfo.isConnected());
  }

  /**
   * Determine if we are ready to sync the mailbox
   * @return ready to sync?
   */
  @Override
  public boolean isReadyToSync() {
    // Debug-only dump of every network state.
    if (VVM.DEBUG) {
      Log.d("VVM", "isReadyToSync, networkinfo:");
      final NetworkInfo[] activeNetworks = connectivityManager
          .getAllNetworkInfo();
      for (final NetworkInfo netinfo : activeNetworks) {
        Log.d("VVM", netinfo.toString());
      }
    }
    // Check for active mobile data network
    final NetworkInfo mobileInfo = connectivityManager
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    final NetworkInfo mmsInfo = connectivityManager
        .getNetworkInfo(TYPE_MOBILE_MMS);
    final NetworkInfo hipriInfo = connectivityManager
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

    boolean available = false;

    if ((mmsInfo != null && mmsInfo.isConnected())
        || (mobileInfo != null && mobileInfo.isConnected())
        || (hipriInfo != null && hipriInfo.isConnected()) || this.isWifiOn()) {
      available = true;
    }

    // is the phone roaming? if so, are we allowed to use VVM while on Roaming?
    boolean roaming = false;
    // Roaming on any mobile type counts, even when Wi-Fi makes the sync available.
    if ((mobileInfo != null && mobileInfo.isRoaming())
        || (mmsInfo != null && mmsInfo.isRoaming())
        || (hipriInfo != null && hipriInfo.isRoaming())) {
      roaming = true;
    }

    // Roaming only blocks the sync when the user preference disallows it.
    if (available && roaming) {
      final Preferences preferences = Preferences.getPreferences(mContext);
      final boolean VVMRoamingEnabled = preferences.getRoaming();

      if (!VVMRoamingEnabled) {
        // roaming but vvm doesnt allow roaming
        available = false;
      }
    }
    return available;
  }

  /**
   * Request the mobile data connection for syncing
   */
  @Override
  public boolean requestConnectionForSyncing() throws IllegalArgumentException {
    boolean result = false;
    // A connection is only requested while Wi-Fi is on. Otherwise nothing is started and false is
    // returned. Each new chain starts again from attempt 0.
    if (isWifiOn()) {
      connectAttempt = 0;
      result = doRequestConnectionForSyncing();
    }
    return result;
  }

  /**
   * Request the mobile data connection for syncing
   * @return True, if connection for syncing is successfully requested
   */
  private boolean doRequestConnectionForSyncing()
      throws IllegalArgumentException {
    // Stays -2 when no feature could be chosen, which counts as a failure below.
    int res = -2; // unknown error
    boolean success = false;

    // Post-increment: calls 1 to 5 go on and the sixth fails. With the 30 s extension period, the
    // chain requests at 0, 30, 60, 90 and 120 s and ends at 150 s.
    if (connectAttempt++ >= 5) {
      Log.e("VVM", "Max connection attempts tried");
    } else if (getMobileDataEnabledStatus() == 0) {
      Log.d("VVM", "Connection requirements not met");
    } else {
      // The lock is created before requesting, so acquireWakeLock below always finds one.
      createWakeLock();

      changedSystemState = true;
      final NetworkInfo mobileInfo = connectivityManager
          .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      final NetworkInfo mmsInfo = connectivityManager
          .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
      final NetworkInfo hipriInfo = connectivityManager
          .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

      // whether the desired connections are available for requesting service
      final boolean mobileConnectionAvailable = mobileInfo != null && mobileInfo.isAvailable();
      final boolean mmsConnectionAvailable = mmsInfo != null && mmsInfo.isAvailable();
      final boolean hipriConnectionAvailable = hipriInfo != null && hipriInfo.isAvailable();

      String useFeature = null;
      Log.d("VVM", "Available mobile connections:");
      Log.d("VVM", "mobile: " + mobileConnectionAvailable + " MMS: "
          + mmsConnectionAvailable + " hipri: " + hipriConnectionAvailable);
      // The MMS feature is preferred whenever plain mobile or MMS is available. HIPRI is used only
      // as a fallback.
      if (mobileConnectionAvailable || mmsConnectionAvailable) {
        useFeature = "enableMMS";
      } else if (hipriConnectionAvailable) {
        useFeature = "enableHIPRI";
      }

      if (useFeature != null) {
        res = connectivityManager.startUsingNetworkFeature(
            ConnectivityManager.TYPE_MOBILE, useFeature);
      }

      Log.d("VVM", "Result: " + res);
      // Any non-negative result from startUsingNetworkFeature is treated as success.
      if (res < 0) {
        Log.d("VVM",
            "Could not request network feature. Request result: " + res);
      } else {
        success = true;
        // The lock is not reference counted, so acquiring it again on each extension still leaves
        // a single hold.
        acquireWakeLock();

        // Keep delayed message queue going with request to extend
        mHandler.sendContinueConnectivityMessage();
      }
    }
    return success;
  }

  /**
   * Gets the state of Mobile Data Connection
   * @return -1 if unknown, 0 if disabled, 1 if enabled
   */
  private int getMobileDataEnabledStatus() {
    // Stays -1 when the hidden getMobileDataEnabled method cannot be found or invoked.
    int status = -1;
    ConnectivityManager cm = (ConnectivityManager) mContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    try {
      // Uses the runtime class. getDeclaredMethod searches only that class, not its superclasses.
      final Class<?> cmClass = Class.forName(cm.getClass().getName());
      final Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
      method.setAccessible(true); // Make the method callable
      status = (Boolean) method.invoke(cm) ? 1 : 0;
    } catch (Exception e) {
      // Some problem accessible private API?
      Log.d("VVM",
          "isMobileDataEnabled: Can't invoke method getMobileDataEnabled (private API)");
    }
    Log.d("VVM", "isMobileDataEnabled status: " + status);
    return status;
  }

  /**
   * Ensures a direct route to the host specified
   * @param address Internet address of the host
   * @return Is the route ok?
   */
  @Override
  public boolean ensureRouteViaCellular(InetAddress address) {
    boolean result = false;

    // Returns false when not ready to sync. When Wi-Fi is off, it returns true without touching
    // any routes.
    if (!isReadyToSync()) {
      if (VVM.DEBUG) {
        Log.d(
            "VVM",
            "Forcing a route can only happen, when the network is ready. Please ensure this"
                + "prior to calling this method.");
      }
    } else if (!this.isWifiOn()) {
      result = true; // no need to force route if WIFI is not on
    } else {
      if (VVM.DEBUG) {
        Log.d("VVM", "Ensuring route to " + address.toString());
      }

      // Route preference: plain mobile if no MMS type is known, then HIPRI if connected, then MMS
      // if connected, then plain mobile.
      if (TYPE_MOBILE_MMS == -1) {
        // No MMS network type known, fall back to the plain mobile network
        if (VVM.DEBUG) {
          Log.d("VVM", "requesting TYPE_MOBILE");
        }
        result = requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE,
            address);
      } else if (connectivityManager.getNetworkInfo(
          ConnectivityManager.TYPE_MOBILE_HIPRI).isConnected()) {
        if (VVM.DEBUG) {
          Log.d("VVM", "requesting TYPE_MOBILE_HIPRI");
        }
        result = requestRouteToHostAddress(
            ConnectivityManager.TYPE_MOBILE_HIPRI, address);
      } else if (connectivityManager.getNetworkInfo(
          ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
        if (VVM.DEBUG) {
          Log.d("VVM", "requesting TYPE_MOBILE_MMS");
        }
        result = requestRouteToHostAddress(
            ConnectivityManager.TYPE_MOBILE_MMS, address);
      } else {
        if (VVM.DEBUG) {
          Log.d("VVM", "requesting TYPE_MOBILE");
        }
        result = requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE,
            address);
      }

      if (!result && VVM.DEBUG) {
        Log.d("VVM", "Requesting a Route to " + address.toString()
            + " via the Cellular Network FAILED.");
      }
    }
    return result;
  }

  /**
   * Done using the mobile data connection for syncing
   */
  @Override
  public void doneUsingSyncingConnection() {
    // The finally block releases the wake lock even when no feature was started or stopping
    // throws.
    try {
      if (changedSystemState) {
        if (VVM.DEBUG) {
          Log.d("VVM", "Stop using network feature...");
        }
        // Cleared before stopping, so a second call does not stop the feature again.
        changedSystemState = false;

        // Stop timeout message about extending connectivity
        mHandler.removeMessages(ConnectivityHandler.CONTINUE_CONNECTIVITY);

        final int res = connectivityManager.stopUsingNetworkFeature(
            ConnectivityManager.TYPE_MOBILE, "enableMMS");
        if (res < 0 && VVM.DEBUG) {
          Log.d("VVM",
              "Could not stop using network feature. stopUsingNetworkFeature returned "
                  + res);
        }
      }
    } finally {
      releaseWakeLock();
    }
  }

  private static class Holder {
    private static final ConnectivityWithNewAPI sInstance = new ConnectivityWithNewAPI();
  }

  /**
   * Handler class which is used to periodically extend the MMS APN
   * connectivity requested with
   * connectivityManager.startUsingNetworkFeature().
   */
  class ConnectivityHandler extends Handler {
    public static final int CONTINUE_CONNECTIVITY = 1;

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case CONTINUE_CONNECTIVITY:
        if (VVM.DEBUG) {
          Log.d("VVM", "Continue MMS connectivity...");
        }
        // A failed extension, for example once the attempt limit is reached, ends the chain and
        // releases the lock. On success the next message is normally already queued, and the
        // hasMessages check avoids queuing a duplicate.
        if (!doRequestConnectionForSyncing()) {
          // There was some problem to reactivate the connectivity
          if (VVM.DEBUG) {
            Log.w("VVM", "Attempt to extend use of MMS connectivity failed");
          }
          doneUsingSyncingConnection();
        } else if (!hasMessages(CONTINUE_CONNECTIVITY)) {
          // Make sure the next message will be sent
          sendContinueConnectivityMessage();
        }
        break;
      }
    }

    /**
     * Sends message about continuing connectivity
     */
    public void sendContinueConnectivityMessage() {
      if (VVM.DEBUG) {
        Log.d("VVM", "Sending delayed continue MMS connectivity message");
      }
      final Message msg = obtainMessage(CONTINUE_CONNECTIVITY);
      // Extension period of 30 seconds.
      sendMessageDelayed(msg, 30000L);
    }
  }

  /**
   * Synchronized, and the lock is created only on the first call. Because it is not reference
   * counted, one release frees it however often it was acquired.
   */
  private synchronized void createWakeLock() {
    if (mWakeLock == null) {
      PowerManager powerManager = (PowerManager) mContext
          .getSystemService(Context.POWER_SERVICE);
      mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          "VVM Connectivity");
      mWakeLock.setReferenceCounted(false);
    }
  }

  private void acquireWakeLock() {
    // createWakeLock must have run first, or mWakeLock is still null.
    mWakeLock.acquire();
  }

  private void releaseWakeLock() {
    // Does nothing when the lock was never created or is not held.
    if (mWakeLock != null && mWakeLock.isHeld()) {
      mWakeLock.release();
    }
  }
}

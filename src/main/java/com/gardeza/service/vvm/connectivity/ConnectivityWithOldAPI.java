package com.gardeza.service.vvm.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gardeza.service.vvm.Preferences;

import java.net.InetAddress;

/**
 * Connectivity class implementation which only checks the plain mobile
 * network and does not use network features or host routes.
 */
public class ConnectivityWithOldAPI extends Connectivity {

  /**
   * Holder idiom: the single instance is created on first use.
   */
  public static ConnectivityWithOldAPI getInstance() {
    return Holder.sInstance;
  }

  private ConnectivityWithOldAPI() {
  }

  /**
   * This implementation never starts a network feature, so there is nothing to stop.
   */
  @Override
  /**
   * Dummy implementation 
   */
  public void doneUsingSyncingConnection() {
  }

  @Override
  /**
   * Dummy implementation
   */
  public boolean ensureRouteViaCellular(final InetAddress address) {
    // Always false, because this implementation cannot force a route.
    return false;
  }

  @Override
  public boolean isMobileNetworkConnected() {
    final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    return (mobileInfo.isConnected());
  }

  @Override
  public boolean isReadyToSync() {
    final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    boolean available = false;

    // Wi-Fi alone is enough. The roaming check looks only at the plain mobile network.
    if (mobileInfo.isConnected() || this.isWifiOn()) {
      available = true;
    }

    // is the phone roaming? if so, are we allowed to use VVM while on Roaming?
    boolean roaming = false;
    if (mobileInfo.isRoaming() && !this.isWifiOn()) {
      roaming = true;
    }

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

  @Override
  /**
   * Dummy implementation
   */
  public boolean requestConnectionForSyncing() throws IllegalArgumentException {
    // Always false, and no connection is ever requested.
    return false;
  }

  private static class Holder {
    private static final ConnectivityWithOldAPI sInstance = new ConnectivityWithOldAPI();
  }

}

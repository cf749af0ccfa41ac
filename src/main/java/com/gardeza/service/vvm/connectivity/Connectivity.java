package com.gardeza.service.vvm.connectivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class Connectivity {
	/**
	 * Stays -1 until getInstance runs on Eclair or later.
	 */
	public static int TYPE_MOBILE_MMS = -1;

	private static Connectivity sInstance = null;

	protected Context mContext;
	protected ConnectivityManager connectivityManager;

    /**
     * Returns an instance of the Connectivity object that will let
     * you talk with the ConnectivityManager
     * based on the Android release level
     */
    public static Connectivity getInstance(Context cxt) {
    	// Double-checked locking without volatile on sInstance.
    	if (sInstance == null) {
    		synchronized (Connectivity.class) {
    			if (sInstance == null) {
    		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
    		        	sInstance = ConnectivityWithOldAPI.getInstance(); 
    		        } else {
    		        	sInstance = ConnectivityWithNewAPI.getInstance(); 
    					Connectivity.TYPE_MOBILE_MMS = ConnectivityManager.TYPE_MOBILE_MMS;
    		        }
    		        if (sInstance != null) {
    		        	// The application context is kept so the singleton does not hold an
    		        	// Activity.
    		        	sInstance.init(cxt.getApplicationContext());
    		        }
    			}
    		}
    	}

        return sInstance;
    }

    /** 
     * Initialize the Connectivity object with the given context
     */
    public void init(Context cxt) {
		mContext = cxt;
		connectivityManager = (ConnectivityManager) cxt
    		.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

    /**
     * Checks the state of the Connectivity available before starting a
     * cellular-based connection to sync with your Central Servers. 
     * Shows a "Wi-Fi is ON" Notification to the user if necessary.
     */
	public boolean requestConnection() {
		boolean ok = true;
		if (!requestConnectionForSyncing()) {
			if (VVM.DEBUG) {
         		Log.d("VVM", "Could not request a Connection. Sync failed.");
         	}
		

        	// If we're still using the old connectivity API and Wi-Fi
        	// is on, then use the Wi-Fi icon to tell the user of
        	// the likely reason the cellular request failed
        	if (this instanceof ConnectivityWithOldAPI
        			&& ((ConnectivityWithOldAPI) this).isWifiOn()) {
        		NotificationManager notifMgr = 
        			(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        		try {
        			Notification notif = new Notification(
        					android.R.drawable.stat_sys_warning, 
							mContext.getString(R.string.notification_wifi_on_title),
							System.currentTimeMillis());

        			Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        			PendingIntent pi = PendingIntent.getActivity(mContext, 0, i, 0);
        			notif.setLatestEventInfo(mContext, mContext.getString(R.string.notification_wifi_on_title), 
        					mContext.getString(R.string.notification_wifi_on_message), pi);
        			notif.flags |= Notification.FLAG_AUTO_CANCEL;

        			// Fixed notification id 3, so a repeat replaces the earlier notice rather than
        			// stacking.
        			notifMgr.notify(3, notif);
        		} catch (Resources.NotFoundException e) {
               		if (VVM.DEBUG) {
               			Log.e("VVM", e.getMessage());
               		}
        		}
        	}

            ok = false;
		}
        
        return ok;
	}
	
	/**
	 * Checks if there is a connection to Wi-Fi.
	 */
    public boolean isWifiOn() {
    	NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	return wifi.isConnected(); 
    }

    /**
     * Requests a route to the host address on the specified network.
     * Returns false if it cannot find the route. Returns true
     * otherwise.
     */
    protected boolean requestRouteToHostAddress(int networkType, InetAddress addr) {
    	boolean ok = false;

    	try {
    		@SuppressWarnings("rawtypes")
    		Class[] param = new Class[2]; 
    		param[0] = Integer.TYPE;
    		param[1] = InetAddress.class;
    		// Looked up by reflection since the method may be absent; every failure path leaves ok
    		// false and falls through to the int fallback.
    		Method method = connectivityManager.getClass().
    			getMethod("requestRouteToHostAddress", param);
    		Object[] paramval = new Object[2];
    		paramval[0] = Integer.valueOf(networkType);
    		paramval[1] = addr;
    		ok = (Boolean) method.invoke(connectivityManager, paramval);
    	} catch (NoSuchMethodException e) {
    		ok = errorRoutingToHostAddress(addr.toString(),
    		"Unable to call requestRouteToHostAddress: no such method");
    	} catch (InvocationTargetException itex) {
    		ok = errorRoutingToHostAddress(addr.toString(),
    		"Unable to call requestRouteToHostAddress: invocation exception: " + 
    			itex.toString());
    	} catch (IllegalAccessException iaex) {
    		ok = errorRoutingToHostAddress(addr.toString(),
    		"Unable to call requestRouteToHostAddress: illegal access: " +
    			iaex.toString());
    	}
    	if (!ok) {
    		// requestRouteToHostAddress failed or is not available;
    		// fall back to requestRouteToHost with the IPv4 address as an int
    		byte[] ips = addr.getAddress();
    		int ipToConnectTo = ips[3] & 0xff;
    		ipToConnectTo <<= 8;
    		ipToConnectTo |= ips[2] & 0xff;
    		ipToConnectTo <<= 8;
    		ipToConnectTo |= ips[1] & 0xff;
    		ipToConnectTo <<= 8;
    		ipToConnectTo |= ips[0] & 0xff;
    		ok = connectivityManager.requestRouteToHost(networkType, ipToConnectTo);
    	}
		
		return ok;    	
    }

    private boolean errorRoutingToHostAddress(String remoteHostname, String message) {
        if (VVM.DEBUG) {
            Log.d("VVM", "Cannot establish route for " + remoteHostname + ": " + message);
        }
        return false;
    }

    /**
     * If a connection is being used, then it routes traffic to a 
     * remote host via the Cellular network
     */
    public boolean routeTrafficViaCellular(String remoteHostname) {
    	boolean routeOK = false;

    	// Returns false without resolving the name when no mobile network is connected.
    	if (isMobileNetworkConnected()) {
    		InetAddress addr;
    		try {
    			addr = InetAddress.getByName(remoteHostname);
    		} catch (UnknownHostException e) {
    			if (VVM.DEBUG) {
    				Log.d("VVM", "Cannot establish route for " + remoteHostname + ": Unknown host");
    			}
    			return routeOK;
    		}
    		if (!ensureRouteViaCellular(addr)) {
               	if (VVM.DEBUG) {
               		Log.d("VVM", "Cannot establish route to " + addr.toString() +
                		" for " + remoteHostname);
               	}
    		} else {
    			routeOK = true;
    		}
       	} else {
   			Log.e("VVM", "No mobile network connected while trying to route");
       	}

    	return routeOK;
    }


    /**
     * Sets up a connection via Cellular.
     * Waits until the connection is fully set up
     */
    public boolean startUsingMobileConnection(Uri uri) {
    	Log.d("VVM", "startUsingMobileConnection");
    	// Short-circuits: an existing mobile connection skips both the request and the wait.
    	return (isMobileNetworkConnected() || (requestConnection() && waitForMobileConnection(uri)));
    }

    private boolean waitForMobileConnection(Uri uri) {
    	Log.d("VVM", "waitForMobileConnection");
    	boolean ok = false;
        int i;
    	// Wait for the request to complete
    	for (i = 0; i <= 30; ++i) {
    		Log.d("VVM", "waitForMobileConnection: "+i);
    		if (isMobileNetworkConnected()) {
    			if (routeTrafficViaCellular(uri.getHost())) {
    				ok = true;
    			}
    			// Stops on the first connected check even if routing fails, so a failed route is
    			// not retried.
    			break;
    		}
    		try {
    			Thread.sleep(1000);
    		} catch (Exception x) {
    			// An interrupt ends the wait early and the call reports false.
    			break;
    		}
    	}
    	
    	return ok;
    }
    
    /**
     * Gets whether the connection is ready for syncing
     */
    public abstract boolean isReadyToSync();

    public abstract boolean isMobileNetworkConnected();

    /**
     * Requests a cellular connection
     */
    public abstract boolean requestConnectionForSyncing() 
    	throws IllegalArgumentException;

    public abstract boolean ensureRouteViaCellular(InetAddress addr);

    /**
     * Releases any resources for the connection if one was previously established
     */
    public abstract void doneUsingSyncingConnection();

}

/*
 * Creates a LocalSitAgent over a SitHelperLibraryImpl that is shared by the whole process, and
 * hands the connection to the caller's callback synchronously. The helper library is cached in
 * static fields keyed by the application context. Repeated connections from one application
 * therefore reuse a single instance and the state it holds in memory, while a different
 * application context replaces it. finishService only drops this connection's reference to its
 * agent.
 */
package com.valsaro.tmoid.helperlib.sit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.valsaro.tmoid.helperlib.AgentNotFoundException;
import com.valsaro.tmoid.helperlib.AgentServiceConnectionMode;
import com.valsaro.tmoid.helperlib.sit.internal.LocalSitAgent;
import com.valsaro.tmoid.helperlib.sit.internal.SitHelperLibraryImpl;
import com.valsaro.tmoid.helperlib.util.Log;

/**
 * Connects an application to a SIT agent. The callback gets the connection once the agent is
 * ready; {@link #getSitAgent()} then gives the agent until {@link #finishService(Context)} ends
 * the connection.
 *
 * In {@link AgentServiceConnectionMode#LOCAL} mode the agent runs in the application's process,
 * on a helper library that lives as long as the application (as an agent service would), so what
 * it keeps in RAM (the AKA token) serves later connections too. The callback is called before the
 * constructor returns.
 */
public class SitAgentServiceConnection {
    private static final String LOG_TAG = "TMO-Helperlib.SitAgentServiceConnection";

    public interface ConnectedCallback {
        void onServiceConnected(SitAgentServiceConnection agentServiceConnection);
    }

    private static SitHelperLibraryImpl localHelperLibrary;
    private static Context localHelperLibraryContext;

    private SitAgent sitAgent;

    /**
     * @throws AgentNotFoundException if there is no agent for the mode
     */
    public SitAgentServiceConnection(Context context, ConnectedCallback callback, AgentServiceConnectionMode mode)
            throws AgentNotFoundException {
        // Any mode other than LOCAL is refused before anything is created, and the callback is
        // then never called.
        if (mode != AgentServiceConnectionMode.LOCAL) {
            throw new AgentNotFoundException("no SIT agent for connection mode " + mode);
        }
        // The agent wraps the cached library rather than a new one, so state from earlier
        // connections carries over.
        sitAgent = new LocalSitAgent(getLocalHelperLibrary(context));
        Log.d(LOG_TAG, "connected to the local SIT agent");
        // The callback runs on the constructor's thread before the constructor returns, and
        // getSitAgent() is already non-null inside it.
        callback.onServiceConnected(this);
    }

    /**
     * The helper library of the application; one per application object.
     */
    private static synchronized SitHelperLibraryImpl getLocalHelperLibrary(Context context) {
        // Falls back to the given context when getApplicationContext() returns null.
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compares by identity: a different application object gets a new library, and the old one
        // is dropped. Because the method is synchronized, two threads connecting at once cannot
        // build two libraries.
        if (localHelperLibrary == null || localHelperLibraryContext != applicationContext) {
            localHelperLibrary = new SitHelperLibraryImpl(applicationContext);
            localHelperLibraryContext = applicationContext;
        }
        return localHelperLibrary;
    }

    /**
     * The connected agent, null once the connection is finished.
     */
    public SitAgent getSitAgent() {
        return sitAgent;
    }

    /**
     * Ends the connection; the agent is not to be used any more.
     */
    public void finishService(Context context) {
        // Only this connection's reference is cleared. The cached helper library stays for later
        // connections.
        sitAgent = null;
        Log.d(LOG_TAG, "SIT agent connection finished");
    }

    /**
     * Tells the user that the SIT agent, which signs the application in, is not available.
     */
    public static void handleAgentNotFound(final Activity activity) {
        // Showing a dialog requires the UI thread, so this method may be called from any thread.
        activity.runOnUiThread(() -> {
            // A finishing activity should not show a new dialog, so nothing is shown in that case.
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage("The sign-in service is not available on this device.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }
}

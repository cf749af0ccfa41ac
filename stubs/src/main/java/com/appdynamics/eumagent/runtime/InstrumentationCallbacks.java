// Local stand-in for AppDynamics' InstrumentationCallbacks (the AppDynamics runtime is not served here).
package com.appdynamics.eumagent.runtime;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * The hooks that the instrumented code calls in place of (or next to) the framework calls. The
 * listener setters and stream getters do the framework work they replace; the lifecycle, touch
 * and network hooks only notify the agent, which records nothing here.
 */
public final class InstrumentationCallbacks {

    private InstrumentationCallbacks() {
    }

    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public static void setOnItemClickListenerCalled(AdapterView<?> adapterView,
            AdapterView.OnItemClickListener listener) {
        adapterView.setOnItemClickListener(listener);
    }

    public static void setOnFocusChangeListenerCalled(View view, View.OnFocusChangeListener listener) {
        view.setOnFocusChangeListener(listener);
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    public static InputStream getErrorStream(HttpURLConnection connection) {
        return connection.getErrorStream();
    }

    /**
     * In AppDynamics this hook starts timing the request so it can be reported as a network
     * request. Here the body is empty, as are the other network, lifecycle and touch hooks below.
     */
    public static void requestAboutToBeSent(URLConnection connection) {
    }

    public static void requestSent(URLConnection connection) {
    }

    public static void requestHarvestable(URLConnection connection) {
    }

    public static void networkError(URLConnection connection, Throwable error) {
    }

    public static void onCreateCalled(Object component, Bundle savedInstanceState) {
    }

    public static void onStartCalled(Object component) {
    }

    public static void onRestartCalled(Object component) {
    }

    public static void onResumeCalled(Object component) {
    }

    public static void onPauseCalled(Object component) {
    }

    public static void onStopCalled(Object component) {
    }

    public static void onDestroyCalled(Object component) {
    }

    public static void onConfigurationChangedCalled(Object component, Configuration configuration) {
    }

    public static void dispatchTouchEventCalled(Object component, MotionEvent event) {
    }
}

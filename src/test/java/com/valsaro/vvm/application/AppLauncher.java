/*
 * Runs the real app under Robolectric against three local HTTP servers and prints what its first
 * screen shows. The servers start first, because their URLs are needed to build the settings.
 * Next, the SIM, line number and a network permission are set on the framework shadows, and the
 * config provider and device configuration are pointed at the servers. Only then is the launcher
 * activity created, and the servers are stopped in a finally block whatever happens. visibleTexts
 * and collect walk the view tree depth-first to gather the printed lines.
 */
package com.valsaro.vvm.application;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockConfigProvider;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.devconfig.DeviceConfigWrapper;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.myaccount.MyAccountServer;
import stubs.nms.NmsServer;
import stubs.sit.SesServer;

/**
 * Starts the app in its host (not one of the tests: the name does not end in "Test"):
 * {@code mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 * The manifest's Application (VVM) has run onCreate; the stand-in servers run on 127.0.0.1 and the
 * app is pointed at them through its own settings (test config: SES and MyAccount; device
 * configuration: NMS, MyAccount); then the manifest's LAUNCHER activity is built
 * and the visible texts of its screen are printed, one per line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each server is built with 0 and asked for its URL only after start, so the addresses
        // come from the running servers.
        SesServer ses = new SesServer(0);
        NmsServer nms = new NmsServer(0);
        MyAccountServer myAccount = new MyAccountServer(0);
        ses.start();
        nms.start();
        myAccount.start();
        try {
            // the phone: a SIM with its line, and the framework's normal permission CHANGE_NETWORK_STATE
            shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                    SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8901260000000000001").buildSubscriptionInfo());
            shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100001");
            // Describes CHANGE_NETWORK_STATE to the shadow package manager as a normal-protection
            // permission of the "android" package, so a lookup of its info finds it.
            PermissionInfo changeNetworkState = new PermissionInfo();
            changeNetworkState.name = Manifest.permission.CHANGE_NETWORK_STATE;
            changeNetworkState.packageName = "android";
            changeNetworkState.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
            shadowOf(app.getPackageManager()).addPermissionInfo(changeNetworkState);

            // the app's settings: its test config and its device configuration (as a configuration update stores it)
            ConfigProviderManager.setConfigProvider(new MockConfigProvider());
            // The test config JSON names the SES address and the MyAccount host. It can only be
            // built after the servers start, since it reads their URLs.
            MockData.createInstance(new Gson().fromJson("{\"SESService\":{\"sesAddr\":\"" + ses.getUrl()
                    + "\"},\"MyAccountService\":{\"hostAddr\":\"" + myAccount.getBaseUrl() + "\"}}", MockData.class));
            // Starts from the device configuration shipped in the app's raw resources and
            // overrides only the two addresses, keeping every other setting as it is.
            JsonObject deviceConfig = JsonParser.parseString(IOUtils.toString(
                    app.getResources().openRawResource(R.raw.device_config), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject configuration = deviceConfig.getAsJsonObject("device_configuration").getAsJsonObject("configuration");
            configuration.addProperty("nms_uri", nms.getBaseUrl());
            configuration.addProperty("account_service_uri", myAccount.getBaseUrl());
            // The edited configuration is applied at once and also stored Base64-encoded in the
            // preferences cache; NO_WRAP keeps that encoding on a single line.
            ConfigProviderManager.setDeviceConfig(DeviceConfigWrapper.parse(deviceConfig.toString(),
                    ConfigProviderManager.getDeviceConfig()).getDeviceConfiguration());
            Preferences.getPreferences(app).setDeviceConfigCache(Base64.encodeToString(
                    deviceConfig.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

            // The activity class comes from the manifest's launch intent, so this follows
            // whichever activity the manifest declares as launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives create, start, post-create, resume and visible. Idling the main
            // looper afterwards runs work the activity posted, so the texts reflect the settled
            // screen.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (String text : visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            myAccount.stop();
            nms.stop();
            ses.stop();
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole subtree.
     * Empty texts are left out. Buttons and edit fields are TextViews, so their texts are
     * collected too. A parent's text comes before its children's.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

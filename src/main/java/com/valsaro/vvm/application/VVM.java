/*
 * Sets up the voicemail app process when it starts and holds app-wide constants and static state.
 * onCreate runs a fixed sequence: crash reporting and external logging, the language check,
 * notification channels, config providers, helper singletons, mock data, CallerYD, device
 * configuration, the user status check, and finally receivers, state broadcasts and AppDynamics
 * instrumentation. Device configuration is read from a Base64 cache in Preferences when one
 * exists, else from a raw resource, and the parsed result is published through
 * ConfigProviderManager. Activities report their visibility through static flags that
 * isAppInForeground combines, and ErrorMessages maps failures to string resources chosen by
 * whether NMS is enabled.
 */
package com.valsaro.vvm.application;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony.Sms.Intents;
import android.support.annotation.VisibleForTesting;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Base64;

import com.appdynamics.eumagent.runtime.AgentConfiguration;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.activity.ImageCache;
import com.valsaro.vvm.application.bluetooth.BluetoothHelper;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.calleryd.CallerYDSmsReceiver;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.calleryd.OverlayPermissionWatcher;
import com.valsaro.vvm.application.common.VVMConfigProvider;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.DeviceConfigMockedData;
import com.valsaro.vvm.application.config.MockConfigProvider;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.MockDataController;
import com.valsaro.vvm.application.config.MockDataLoader;
import com.valsaro.vvm.application.config.devconfig.DeviceConfig;
import com.valsaro.vvm.application.config.devconfig.DeviceConfigWrapper;
import com.valsaro.vvm.application.config.devconfig.MockDeviceConfig;
import com.valsaro.vvm.application.config.devconfig.TrustedRoot;
import com.valsaro.vvm.application.mail.internet.BinaryTempFileBody;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.service.GeneralReceiver;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.sms.SmsContract;
import com.valsaro.vvm.application.widget.VVMWidget;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraNotification;
import org.apache.commons.io.IOUtils;

/**
 * These annotations configure ACRA's crash notification from string resources and point it at
 * BuildConfig. They take effect only once initAcra calls ACRA.init, which happens only when
 * debugBuild is true.
 */
@AcraNotification(
        resChannelName = R.string.other_notifications_channel,
        resTitle = R.string.crash_notification_title,
        resText = R.string.crash_notification_text
)
@AcraCore(buildConfigClass = BuildConfig.class)
public class VVM extends Application {
    public static final String LOG_TAG = "VVM";
    public static final String ANALYTICS_LOG_TAG = "VVM_Analytics";
    /**
     * The stored last-executed version is compared with this value in reportAppUpdate to detect
     * that no version has been recorded yet.
     */
    private static final String NO_VERSION = "0";
    public static final String INBOX = "INBOX";

    /**
     * Starts as Build.DEBUG but is mutable so tests can change it through setDebugBuild. initAcra
     * and isDebugBuild read this field, while initConfigProvider and initialize read Build.DEBUG
     * directly, so changing it does not switch the config providers.
     */
    private static boolean debugBuild = Build.DEBUG;

    // Set to TRUE to get sensitive information reported to the log
    public static final boolean DEBUG_SENSITIVE = false;

    /**
     * These IDs are the keys given to NotificationChannel in initNotificationChannel. A channel's
     * identity is its ID, so changing a value here creates a new channel next to the old one
     * rather than renaming it.
     */
    public static final String OTHER_NOTIFICATIONS_CHANNEL_ID = "Other notifications";
    public static final String MISSING_PERMISSION_NOTIFICATION_CHANNEL_ID = "Missing permission notifications";
    public static final String VOICEMAIL_NOTIFICATION_CHANNEL_ID = "Voicemail notifications";
    public static final String ACTIVATION_NOTIFICATION_CHANNEL_ID = "Trial notifications";
    public static final String STORAGE_NOTIFICATION_CHANNEL_ID = "Storage notifications";

    // Activates proximity sensor
    public static final boolean ENABLE_PROXIMITY_SENSOR = true;

    // Enables kitkat messeged at Information Voicemail
    public static final boolean ENABLE_KITKAT_INFO_VOICEMAIL = false;

    // To enable Multi-Line upsell message on welcome activity
    public static final boolean ENABLE_MULTILINE_UPSELL = false;

    // Flag to enable VM2T subscription UI/functions
    public static final boolean VM2T_SUBSCRIPTION_ENABLED;
    // Flag to enable VM2E subscription UI/functions
    public static final boolean VM2E_SUBSCRIPTION_ENABLED;
    // Flag to enable visual flow of Free Trial
    public static final boolean FREE_TRIAL_SUBSCRIPTION_ENABLED;

    public static final String EXTRA_PHONE_NUMBER = "com.valsaro.vvm.EXTRA_PHONE_NUMBER";
    public static final String EXTRA_AUTO_PLAY = "com.valsaro.vvm.intent.extra.AUTO_PLAY";
    public static final String EXTRA_FROM_NOTIF = "com.valsaro.vvm.intent.extra.FROM_NOTIF";

    public static final String ACTION_VIEW = "com.valsaro.vvm.intent.action.VIEW";
    public static final String ACTION_CALL = "com.valsaro.vvm.intent.action.CALL";
    public static final String ACTION_SMS  = "com.valsaro.vvm.intent.action.SMS";
    public static final String ACTION_LISTEN = "com.valsaro.vvm.intent.action.LISTEN";

    public static final String TRIAL_TYPE_VM2T_ENDING = "trial-vm2t-ending";
    public static final String TRIAL_TYPE_VM2T_ENDED = "trial-vm2t-ended";
    public static final String TRIAL_TYPE_VM2T_CONGRATS = "trial-vm2t-congrats";
    public static final String GREETINGS = "Greetings";
    /**
     * The welcome types are built by concatenation, so each starts with the prefix; for example
     * WELCOME_TYPE_PAID is "welcome-paid".
     */
    public static final String WELCOME_MESSAGE_PREFIX = "welcome-";
    public static final String WELCOME_TYPE_FREE_NO_VM2T = WELCOME_MESSAGE_PREFIX + "free-no-vm2t";
    public static final String WELCOME_TYPE_FREE_VM2T = WELCOME_MESSAGE_PREFIX + "free-vm2t";
    public static final String WELCOME_TYPE_NO_VM2T = WELCOME_MESSAGE_PREFIX + "no-vm2t";
    public static final String WELCOME_TYPE_PAID = WELCOME_MESSAGE_PREFIX + "paid";
    public static final String WELCOME_UPSELL_MULTILINE = WELCOME_MESSAGE_PREFIX + "upsell-multiline";

    public static final String OLD_PASSWORD_MISMATCH_ERROR = "password mismatch";

    /**
     * The default visible limit is exactly one increment, 250; adding a second increment would
     * give 500.
     */
    public static final int VISIBLE_LIMIT_INCREMENT = 250;
    public static final int VISIBLE_LIMIT_DEFAULT = VISIBLE_LIMIT_INCREMENT;

    public static final int TRIAL_FIVE_DAYS_LEFT = 5;

    public static final String VVM_TMO_ACTIVATION_CONTACT_122 = "122";
    public static final String VVM_TMO_ACTIVATION_CONTACT_129 = "129";
    // Show SettingsTip
    public static final boolean SHOW_SETTINGS_TIP = false;

    public static final int TRIAL_ENDING_NOTIFICATION_HOUR = 12;

    /**
     * Sentinel value of -1 for an activation start time that has not been set.
     */
    public static final long ACTIVATION_START_TIME_NOT_SET = -1;

    /**
     * Plain static flags written by the activity callbacks below and read by isAppInForeground;
     * they start false in each new process.
     */
    private static boolean welcomeActivityVisible;

    private static boolean baseMainActivityVisible;

    /**
     * Loaded once in onCreate from assets and handed out by the getters below; they stay null
     * until onCreate has run.
     */
    private Typeface robotoLight = null;
    private Typeface robotoThin = null;

    public static final String TYPEFACE_ROBOTO_THIN = "Roboto-Thin.ttf";
    public static final String TYPEFACE_ROBOTO_LIGHT = "Roboto-Light.ttf";

    /**
     * Held statically so that initializeContactsContentObserver registers at most one observer per
     * process, however often it is called.
     */
    private static ContentObserver contactsContentObserver;

    static {
        // All three flags take the same brand value, so they are either all on or all off. They
        // are assigned here when the class loads because they are final fields without an
        // initializer.
        VM2T_SUBSCRIPTION_ENABLED = BrandFeatures.getInstance().areSubscriptionsEnabled();
        VM2E_SUBSCRIPTION_ENABLED = BrandFeatures.getInstance().areSubscriptionsEnabled();
        FREE_TRIAL_SUBSCRIPTION_ENABLED = BrandFeatures.getInstance().areSubscriptionsEnabled();;
    }

    public static boolean isDebugBuild() {
        return debugBuild;
    }

    /**
     * Lets tests override the flag that isDebugBuild and initAcra read.
     */
    @VisibleForTesting
    public static void setDebugBuild(boolean debugBuild) {
        VVM.debugBuild = debugBuild;
    }


    /**
     * Enabling or disabling sync here only toggles the SMS receiver through ReceiverController;
     * nothing else is started or stopped.
     */
    public static void setSyncEnabled(Context context, boolean on) {
        ReceiverController.setSmsReceiverEnabled(context, on);
    }

    /**
     * Labels where the device configuration came from in logDeviceConfig's log line. toString
     * returns the readable label, so the log reads "from cache" rather than "from CACHE".
     */
    public enum DeviceConfigMockSource {
        RAW_FILE("raw file"),
        CACHE("cache"),
        MOCK_DATA_FILE("mock data file");
        private String name;

        DeviceConfigMockSource(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Runs the startup steps in a fixed order on the main thread; later steps read state that
     * earlier ones create, so reordering them can leave providers, permissions or mock data
     * missing when they are needed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up first so that, in debug builds, failures in the later startup
        // steps are caught.
        initAcra();

        ExternalLogger.enableDebugLog();
        ExternalLogger.initAndStartSessionHEC(this);

        // Language is settled early; checkLanguage ends by asking MailService to refresh the
        // welcome message in the chosen language.
        checkLanguage();

        // Channels are created before any later step can post a notification, since on Android O
        // and later a notification on an unknown channel is not shown.
        initNotificationChannel();

        // The config provider is set before initDeviceConfigProvider, which then stores the parsed
        // device configuration in the same ConfigProviderManager.
        initConfigProvider();

        BluetoothHelper.getInstance().init(getApplicationContext());
        // PermissionHandler must be initialised before initMockData, which asks it whether
        // READ_EXTERNAL_STORAGE is granted.
        PermissionHandler.getInstance().init(this);

        // Mock data is loaded before the device configuration because logDeviceConfig and
        // logMockedData read MockDataLoader and MockData.
        initMockData();

        initializeCYD();

        initDeviceConfigProvider();

        updateUserStatus();

        BinaryTempFileBody.setTempDirectory(getCacheDir());

        // Reset on every process start, so a true value left by a previous process is not carried
        // over.
        Preferences.getPreferences(this).setAccountRequestInProgress(false);

        VVMWidget.updateWidget(getApplicationContext());

        // createFromAsset throws if the font file is missing from assets, which would abort
        // onCreate at this point.
        robotoThin = Typeface.createFromAsset(getApplicationContext().getAssets(),TYPEFACE_ROBOTO_THIN);
        robotoLight = Typeface.createFromAsset(getApplicationContext().getAssets(),TYPEFACE_ROBOTO_LIGHT);

        reportAppUpdate();

        if (getTargetSdkVersion() != null) {
            VVMLog.d(LOG_TAG, "targetSdk: " + getTargetSdkVersion());
        }

        // Receivers are registered before the storage and Bluetooth broadcasts are sent, so
        // receivers registered there are already listening when those broadcasts go out.
        registerReceiversAndCheckStorage();

        // AppDynamics User Interaction Monitoring
        try {

            // The agent is built and started inside try, so any failure is only logged and does
            // not stop the application from starting.
            Context context = getApplicationContext();
            AgentConfiguration agentConfiguration = AgentConfiguration.builder()
                    .withContext(context)
                    .withAppKey("APPDYNAMICS_APP_KEY_PLACEHOLDER")
                    .withCollectorURL("http://mobile.eum-appdynamics.com/")
                    .withScreenshotURL("https://image.eum-appdynamics.com")
                    .withLoggingLevel(1)
                    .withInteractionCaptureMode(-1)
                    .build();
            Instrumentation.start(agentConfiguration);
        } catch (Exception e) {
            VVMLog.e(LOG_TAG, "Unable to start AppDynamics Instrumentation!", e);
        }
    }

    /**
     * Reads targetSdkVersion from ApplicationInfo; the int is boxed into an Integer on return.
     */
    private Integer getTargetSdkVersion() {
        ApplicationInfo applicationInfo;
        applicationInfo = getApplicationInfo();
        return applicationInfo.targetSdkVersion;
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * by the startup code on platforms without native multidex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Unregisters the receivers that ReceiverController registered and stops the overlay
     * permission watcher. Android calls onTerminate only in emulated process environments, not
     * when an app process is killed on a real device.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        ReceiverController.unregisterSmsReceiver(getApplicationContext());
        ReceiverController.unregisterBluetoothHeadsetConnectionStateReceiver(getApplicationContext());
        ReceiverController.unregisterMailServiceReceiver(getApplicationContext());
        ReceiverController.unregisterPushNotificationReceiver(getApplicationContext());
        OverlayPermissionWatcher.getInstance().stopWatching(getApplicationContext());
    }

    /**
     * Registers the receivers, then broadcasts the current storage state and Bluetooth headset
     * state so that listeners start from the present condition instead of waiting for the next
     * system change.
     */
    private void registerReceiversAndCheckStorage() {
        registerReceivers();

        // Exactly one of the two storage broadcasts is sent, chosen by Utility.isStorageOK.
        if (Utility.isStorageOK(getApplicationContext())) {
            getApplicationContext().sendBroadcast(new Intent("VVM_ACTION_DEVICE_STORAGE_OK"));
        } else {
            getApplicationContext().sendBroadcast(new Intent("VVM_ACTION_DEVICE_STORAGE_LOW"));
        }

        // When a headset is connected the intent carries EXTRA_STATE set to STATE_CONNECTED;
        // otherwise it is sent with no state extra, so a receiver reading the extra falls back to
        // whatever default it passes.
        Intent bluetoothIntent = new Intent("VVM_ACTION_CONNECTION_STATE_CHANGED");
        if (Utility.isBluetoothHeadsetConnected()) {
            bluetoothIntent.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
            getApplicationContext().sendBroadcast(bluetoothIntent);
        } else {
            getApplicationContext().sendBroadcast(bluetoothIntent);
        }
    }

    /**
     * One GeneralReceiver instance is registered separately for each action, the storage low and OK
     * actions each together with the app's own (VVM_ACTION_DEVICE_STORAGE_LOW, _OK). The CallerYD
     * receiver matches only data SMS intents whose data uses the "sms" scheme.
     */
    private void registerReceivers() {
        // A single GeneralReceiver object is registered under the four filters below, so whatever
        // it does is shared across all of them.
        GeneralReceiver receiver = new GeneralReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(GeneralReceiver.VVM_ACTION_DEVICE_STORAGE_LOW);
        getApplicationContext().registerReceiver(receiver, filter);
        // The variable is reassigned to a fresh filter rather than extended, so each registration
        // matches only its own actions.
        filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK);
        filter.addAction(GeneralReceiver.VVM_ACTION_DEVICE_STORAGE_OK);
        getApplicationContext().registerReceiver(receiver, filter);
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getApplicationContext().registerReceiver(receiver, filter);
        // This filter matches an app-defined action string rather than a system action.
        filter = new IntentFilter("com.valsaro.vvm.intent.MSISDN_INVALID_ERROR_ACTION");
        getApplicationContext().registerReceiver(receiver, filter);
        ReceiverController.registerSmsReceiver(getApplicationContext());

        // register CallerYD
        IntentFilter callerYdBSFilter = new IntentFilter(Intents.DATA_SMS_RECEIVED_ACTION);
        // Data SMS intents carry an sms URI, and a filter with no data rule does not match intents
        // that have data, so the scheme must be added for this receiver to fire.
        callerYdBSFilter.addDataScheme("sms");
        getApplicationContext().registerReceiver(new CallerYDSmsReceiver(),callerYdBSFilter);

        ReceiverController.registerBluetoothHeadsetConnectionStateReceiver(getApplicationContext());
        ReceiverController.registerMailServiceReceiver(getApplicationContext());

        ReceiverController.registerPushNotificationReceiver(getApplicationContext());
    }

    /**
     * Creates five channels on Android O and later; below O there are no channels and nothing
     * happens. createNotificationChannel on an existing ID only updates its name and description,
     * so running this on every start keeps the user's own changes such as importance and
     * vibration.
     */
    private void initNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The voicemail channel is configured by hand with high importance, a blue light and
            // private lock-screen visibility, unlike the trial, permission and other channels,
            // which go through setVVMDefaultNotificationProperties.
            NotificationChannel voicemailNotificationChannel = new NotificationChannel(VOICEMAIL_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.voicemail_notification_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            voicemailNotificationChannel.setDescription(
                    getString(R.string.voicemail_notification_channel_description));
            voicemailNotificationChannel.enableLights(true);
            voicemailNotificationChannel.setLightColor(Color.BLUE);
            voicemailNotificationChannel.enableVibration(true);
            voicemailNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            voicemailNotificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(voicemailNotificationChannel);

            // The storage channel gets no extra properties: default importance and a description
            // only.
            NotificationChannel storageNotificationChannel = new NotificationChannel(STORAGE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.storage_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            storageNotificationChannel.setDescription(
                    getString(R.string.storage_notification_channel_description));
            notificationManager.createNotificationChannel(storageNotificationChannel);

            NotificationChannel trialNotificationChannel = setVVMDefaultNotificationProperties(new NotificationChannel(ACTIVATION_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.activation_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            trialNotificationChannel.setDescription(
                    getString(R.string.activation_notification_channel_description));
            notificationManager.createNotificationChannel(trialNotificationChannel);

            NotificationChannel permissionNotificationChannel = setVVMDefaultNotificationProperties(new NotificationChannel(MISSING_PERMISSION_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.missing_permission_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            permissionNotificationChannel.setDescription(
                    getString(R.string.missing_permission_notification_channel_description));
            // The default properties turn vibration on, so it is switched off again afterwards for
            // this channel and for the other notifications channel.
            permissionNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(permissionNotificationChannel);

            NotificationChannel othersNotificationChannel = setVVMDefaultNotificationProperties(new NotificationChannel(OTHER_NOTIFICATIONS_CHANNEL_ID,
                    getString(R.string.other_notifications_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            othersNotificationChannel.setDescription(
                    getString(R.string.other_notifications_channel_description));
            othersNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(othersNotificationChannel);
        }
    }

    /**
     * Applies a red light, vibration, public lock-screen visibility and a badge, then returns the
     * same channel so the call can wrap the constructor. The SDK check repeats the caller's guard
     * because NotificationChannel only exists from Android O.
     */
    private static NotificationChannel setVVMDefaultNotificationProperties(NotificationChannel channel) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
        }
        return channel;
    }

    /**
     * Registers the contacts observer only when READ_CONTACTS is granted and none exists yet. A
     * second call is a no-op, and a call made before the permission is granted does nothing, so it
     * has to be called again after the grant for contact changes to be seen.
     */
    public static void initializeContactsContentObserver(final Application application) {
        if (PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            if (contactsContentObserver == null) {
                // A Handler on the main looper makes onChange run on the main thread.
                contactsContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        VVMLog.d(LOG_TAG, "Contact change notification received");
                        // The permission is checked again because it can be revoked after the
                        // observer was registered. On a change, the senders database is flagged
                        // for refresh, both caches are invalidated and the notification is
                        // rebuilt, in that order.
                        if (PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                            Preferences.getPreferences(application).setRefreshSendersDatabase(true);
                            ContactCache.getInstance(application).invalidate();
                            ImageCache.invalidate();
                            VVMNotification.updateNotification(application);
                        }
                    }
                };
                // Passing true for notifyForDescendants makes a change to any URI under the
                // contacts authority trigger the observer.
                application.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactsContentObserver);
            }
        }
    }

    /**
     * CallerYd is initialised only when the visibility controller reports it enabled, but the
     * overlay permission watcher starts in every case; onTerminate stops it.
     */
    void initializeCYD() {
        // Initialize CallerYD only when it is enabled
        if (CallerYDVisbilityController.isCallerYdEnabled()) {
            CallerYd.initialize(getApplicationContext());
        }
        OverlayPermissionWatcher.getInstance().startWatching(getApplicationContext());
    }

    /**
     * Debug builds get MockConfigProvider and all others VVMConfigProvider. The choice reads
     * Build.DEBUG, not the debugBuild field, so setDebugBuild does not affect it.
     */
    private void initConfigProvider() {
        ConfigProviderManager.setConfigProvider((Build.DEBUG) ? new MockConfigProvider() :
                new VVMConfigProvider());
    }

    /**
     * Tries the cached configuration first and returns after a successful load. If the cache is
     * empty, or decoding or parsing throws, it falls through to the device_config raw resource. If
     * that fails as well, the error is only logged and no device configuration is set here.
     */
    private void initDeviceConfigProvider() {
        String cachedDeviceConfig = Preferences.getPreferences(this).getDeviceConfigCache();
        if (!TextUtils.isEmpty(cachedDeviceConfig)) {
            try {
                VVMLog.d("VVMDeviceConfig", "Device configuration was loaded from cache");
                // The cache holds Base64 text; the decoded bytes become a String using the
                // platform default charset.
                String configStr = new String(Base64.decode(cachedDeviceConfig, Base64.DEFAULT));
                initialize(configStr);
                logDeviceConfig(DeviceConfigMockSource.CACHE);
                return;
            } catch (Exception e) {
                VVMLog.e("VVMDeviceConfig", "Unable to read device configuration from cache, message: " + e.getMessage(), e);
            }
        }

        try {
            VVMLog.d("VVMDeviceConfig", "Device configuration was loaded from resource");
            // The whole raw resource is read into one string before it is parsed.
            InputStream rawConfig = getResources().openRawResource(R.raw.device_config);
            String config = IOUtils.toString(rawConfig);
            initialize(config);
            logDeviceConfig(DeviceConfigMockSource.RAW_FILE);
        } catch (Exception e) {
            VVMLog.e("VVMDeviceConfig", "Unable to read device configuration from raw folder, message: " + e.getMessage(), e);
        }
    }

    private void logMockedData() {
        String mockedData = new Gson().toJson(MockData.getInstance().getDeviceConfig(), DeviceConfigMockedData.class);
        if (!TextUtils.isEmpty(mockedData)) {
            VVMLog.d("VVMDeviceConfig", "Device Config fields mocked via ManageTestConfig:\n" + mockedData);
        }
    }

    /**
     * Passes the raw config text through MockDataController, which takes the debug flag, and
     * parses the result with a MockDeviceConfig in debug builds and null otherwise. Both the
     * device configuration and the trusted root are published to ConfigProviderManager. Exceptions
     * from parsing reach initDeviceConfigProvider, which decides whether to fall back to the raw
     * file.
     */
    private void initialize(String config) {
        String jsonElement = MockDataController.getParsableDeviceConfig(Build.DEBUG, config);

        DeviceConfig mockedData = null;
        if (Build.DEBUG) {
            mockedData = new MockDeviceConfig();
        }
        DeviceConfigWrapper wrapper = DeviceConfigWrapper.parse(jsonElement, mockedData);
        DeviceConfig deviceConfig = wrapper.getDeviceConfiguration();
        TrustedRoot trustedRoot = wrapper.getTrustedRoot();
        ConfigProviderManager.setDeviceConfig(deviceConfig);
        ConfigProviderManager.setTrustedRoot(trustedRoot);
    }

    /**
     * Logs the active device configuration together with its source. The given source is replaced
     * by MOCK_DATA_FILE whenever MockDataLoader reports a mocked device config; for example, a
     * configuration loaded from cache with a mock file present is logged as coming from the mock
     * data file.
     */
    private void logDeviceConfig(DeviceConfigMockSource defaultSource) {
        String jsonConfig = stringifyDeviceConfig();
        if (!TextUtils.isEmpty(jsonConfig)) {
            DeviceConfigMockSource source = defaultSource;
            if (MockDataLoader.isDeviceConfigMocked()) {
                source = DeviceConfigMockSource.MOCK_DATA_FILE;
            }
            // The JSON is split on CRLF so that each line gets its own log entry.
            String[] arrayConfig = jsonConfig.split("\r\n");
            VVMLog.d("VVMDeviceConfig", "VVM app will use Device Config from " + source + ": ");
            for (String string : arrayConfig) {
                VVMLog.d("VVMDeviceConfig", string);
            }
            logMockedData();
        }
    }

    /**
     * Serialises the configuration currently held by ConfigProviderManager. On failure it returns
     * the text "parsing error", which is non-empty, so logDeviceConfig still prints a header and
     * that text.
     */
    private String stringifyDeviceConfig() {
        try {
            Gson gson = new Gson();
            DeviceConfig config = ConfigProviderManager.getDeviceConfig();
            return gson.toJson(config, DeviceConfig.class);
        } catch (Exception e) {
            VVMLog.e(VVM.LOG_TAG, e.toString(), e);
        }
        return "parsing error";
    }

    /**
     * ACRA is initialised only in debug builds, as decided by the debugBuild field.
     */
    private void initAcra() {
        if (debugBuild) {
            ACRA.init(this);
        }
    }

    /**
     * Mock data is loaded only when external storage is readable: below Android M the storage
     * permission is granted at install time, while from M onwards it must have been granted at
     * runtime. When skipped, MockData.createInstance is not called at all.
     */
    private void initMockData() {
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) ||
                PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            MockDataLoader mockDataLoader = new MockDataLoader();
            final MockData mockData = mockDataLoader.loadMockData();
            MockData.createInstance(mockData);
        }
    }

    /**
     * Re-derives the app language on every configuration change, including ones such as a font
     * scale change. For example, with saved system language "en" and device language "es", "es" is
     * saved and becomes the candidate; if "es" is supported it is stored as the app language, and
     * the default flag is set if it was off.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VVMLog.d(LOG_TAG, "onConfigurationChanged");
        VVMLog.d(LOG_TAG, "font scale: " + newConfig.fontScale);

        Context context = getApplicationContext();
        Preferences pref = Preferences.getPreferences(context);

        String savedSystemLang = pref.getSavedSystemLanguage();
        String systemLang = Resources.getSystem().getConfiguration().locale.getLanguage();
        String savedVVMLang = pref.getCurrentVVMLanguage();
        VVMLog.d(LOG_TAG, "savedSystemLanguage: " + savedSystemLang + " deviceLanguage: " + systemLang);
        // User has changed the phone's setting
        if (!savedSystemLang.equalsIgnoreCase(systemLang)) {
            pref.saveSystemLanguage(systemLang);
            savedVVMLang = systemLang;
        }

        // An unsupported candidate leaves the stored app language as it is and clears the default
        // flag; both branches end with updateAppLanguage.
        if (!isLanguageSupported(savedVVMLang)) {
            updateAppLanguage();
            pref.setIsDefaultLanguage(false);
        } else {
            // savedSystemLang still holds the value read before saveSystemLanguage, so this
            // compares the old saved language with the current device language.
            if (!pref.isDefaultLanguage() && !savedSystemLang.equalsIgnoreCase(systemLang)) {
                pref.setIsDefaultLanguage(true);
            }
            pref.setCurrentVVMLanguage(savedVVMLang);
            updateAppLanguage();
        }
    }

    public Typeface getRobotoLightTypeface() {
        return robotoLight;
    }

    /**
     * Casts the application context to VVM, so it works only with contexts from this app's
     * process; a null context returns null instead of throwing.
     */
    public static Typeface getRobotoLightTypeface(Context context) {
        if (context == null) {
            return null;
        }
        VVM vvm = (VVM)context.getApplicationContext();
        return vvm.getRobotoLightTypeface();

    }

    public Typeface getRobotoThinTypeface() {
        return robotoThin;
    }

    public static Typeface getRobotoThinTypeface(Context context) {
        if (context == null) {
            return null;
        }
        VVM vvm = (VVM)context.getApplicationContext();
        return vvm.getRobotoThinTypeface();
    }

    /**
     * Change VVM language if necessary
     */

    private void checkLanguage() {
        // Runs at startup: adopts the system language as the app language only when
        // shouldChangeLanguage agrees, always records the system language, then refreshes the
        // welcome message.
        VVMLog.d(LOG_TAG, "checkLanguage");
        Context context = getApplicationContext();
        Preferences pref = Preferences.getPreferences(context);

        String systemLang = Resources.getSystem().getConfiguration().locale.getLanguage();
        // Change appLanguage if it isn't same with current VVM language
        if (shouldChangeLanguage()) {
            pref.setCurrentVVMLanguage(systemLang);
        }
        // Remember the current system language
        pref.saveSystemLanguage(systemLang);
        updateAppLanguage();
    }

    /**
     * True only when all three conditions hold: the app language differs from the system language,
     * ignoring case; the default language flag is set; and the system language is one of
     * VVMLanguages. For example, app "en", system "fr" and the default flag set gives true only if
     * "fr" matches a VVMLanguages value.
     */
    private boolean shouldChangeLanguage() {
        Context context = getApplicationContext();
        Preferences pref = Preferences.getPreferences(context);
        String systemLang = Resources.getSystem().getConfiguration().locale.getLanguage();
        return !pref.getCurrentVVMLanguage().equalsIgnoreCase(systemLang)
                && pref.isDefaultLanguage()
                && isLanguageSupported(systemLang);
    }

    /**
     * Update welcome message to change language
     */
    public void updateAppLanguage() {
        // Failures from MailService are logged and swallowed, so language handling does not break
        // startup or configuration changes.
        try {
            VVMLog.d(LOG_TAG, "updateAppLanguage");
            MailService.actionUpdateWelcome(getApplicationContext());
        } catch (Exception e) {
            VVMLog.e(LOG_TAG, "Unable to update language!", e);
        }
    }

    /**
     * Requests a status check only when an activated account exists; errors are logged, not
     * thrown.
     */
    private void updateUserStatus() {
        if(Account.isAccountExistsAndActivated(getApplicationContext())) {
            try {
                VVMLog.d(LOG_TAG, "updateUserStatus");
                MailService.actionRequestUserStatusCheck(getApplicationContext());
            } catch (Exception e) {
                VVMLog.e(LOG_TAG, "Unable to update user status!", e);
            }
        }
    }

    /**
     * Null or empty input is unsupported; otherwise the language is compared, ignoring case, with
     * the toString of each VVMLanguages value.
     */
    private boolean isLanguageSupported(String language) {
        VVMLog.d(LOG_TAG, "isLanguageSupported: " + language);
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        for (VVMConstants.VVMLanguages lang : VVMConstants.VVMLanguages.values()) {
            if (language.equalsIgnoreCase(lang.toString())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWelcomeActivityVisible() {
        return welcomeActivityVisible;
    }

    /**
     * Set by the welcome activity when it starts and cleared by welcomeActivityPaused.
     */
    public static void welcomeActivityStarted() {
        welcomeActivityVisible = true;
    }

    public static void welcomeActivityPaused() {
        welcomeActivityVisible = false;
    }

    public static boolean isBaseMainActivityVisible() {
        return baseMainActivityVisible;
    }

    public static void baseMainActivityStarted() {
        baseMainActivityVisible = true;
    }

    public static void baseMainActivityPaused() {
        baseMainActivityVisible = false;
    }

    /**
     * True while either tracked activity is between its started and paused calls; other activities
     * do not count.
     */
    public static boolean isAppInForeground() {
        return VVM.isWelcomeActivityVisible() ||
                VVM.isBaseMainActivityVisible();
    }

    /**
     * This method will be executed during application initialization (onCreate).
     * It will check if application was updated since last launch and report all relate information
     * to HEC.
     */
    public void reportAppUpdate() {
        boolean isUpdated;
        Context context = getApplicationContext();
        Preferences pref = Preferences.getPreferences(context);
        String lastExecutedVersion = pref.getLastExecutedVersion();
        if (lastExecutedVersion.equalsIgnoreCase(NO_VERSION)) {
            // Preferences was not initialized yet. Check if account exists. If it does, then it was
            // an update, otherwise, it was clear installation
            Account defaultAccount = Account.getDefaultAccount(context);
            isUpdated = (defaultAccount != null);
        } else {
            // Any stored version other than the current version string counts as an update, a
            // downgrade included.
            isUpdated = !(lastExecutedVersion.equals("6.37.8.93821"));
        }

        VVMLog.d(LOG_TAG, String.format(Locale.US,
                "lastExecutedVersion: '%s', currentVersion: '%s'; isUpdated = %s;",
                lastExecutedVersion, "6.37.8.93821", isUpdated));

        if (isUpdated) {
            // An import is requested only when a previous version is known; the case detected
            // through an existing account sets only the after-update flag.
            if (!lastExecutedVersion.equalsIgnoreCase(NO_VERSION)) {
                VVMLog.d("VVM_IMPORT", "VVM - lastExecutedVersion change - import needed after update");
                pref.setShouldImportAfterUpdate(true);
            }
            pref.setAfterUpdateExecution(true);

            // Locale.US keeps the month abbreviations in English whatever the device language is.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            final String currentDateTimeString = sdf.format(new Date());
            Map<String, String> eventDetails = new HashMap<>();
            eventDetails.put("Version", "6.37.8.93821");
            eventDetails.put("TimeStamp", currentDateTimeString);
            ExternalLogger.logEvent("Application Updated", eventDetails);

            VVMLog.d(ANALYTICS_LOG_TAG, "APP UPDATED FROM: " +
                    lastExecutedVersion +
                    " TO: " + "6.37.8.93821" +
                    " Timestamp: " + currentDateTimeString);
            // The status SMS is sent only when isMVVMReady is false. The listener ignores both
            // outcomes, so a failed send is not retried here.
            if (!pref.isMVVMReady()) {
                VVMLog.d(VVM.LOG_TAG, "App was updated. Sending Status SMS.");
                SmsController smsController = new SmsController();
                smsController.sendSms(SmsContract.PrefixValue.STATUS, context, new ResultListener<Void>() {
                    @Override
                    public void onException(Exception ex) {
                        //Not interested
                    }
                    @Override
                    public void onResult(Void data) {
                        //Not interested
                    }
                });
            } else {
                VVMLog.d(VVM.LOG_TAG, "App was updated. Not sending Status SMS.");
            }
        }
        else {
            // Cleared on runs that are not updates, so the flag is true only for the first start
            // after an update.
            pref.setAfterUpdateExecution(false);
        }
        // Stored on every start, so the next start compares against the version running now.
        pref.setLastExecutedVersion("6.37.8.93821");
    }


    /**
     * Maps each activation, sync and import failure to a legacy and an NMS string resource, and
     * getString picks between them. The one-argument constructor uses the same resource for both
     * cases, and several REST and TMOID entries reuse the HTTP connection error text.
     */
    public enum ErrorMessages {
        NO_ERROR(R.string.activation_message_no_error),
        ADD_VVM_XML_PARSE_ERROR(R.string.activation_message_add_vvm_xml_parse_error,
                R.string.nms_activation_message_add_vvm_xml_parse_error),
        ADD_VVM_HTTP_CONNECTION_ERROR(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        ADD_VVM_MOBILE_NETWORK_DISCONNECTED(R.string.activation_message_add_vvm_mobile_network_disconnected,
                R.string.nms_activation_message_add_vvm_mobile_network_disconnected),
        ADD_VVM_UNEXPECTED_EXCEPTION(R.string.activation_message_add_vvm_unexpected_exception,
                R.string.nms_activation_message_add_vvm_unexpected_exception),
        SMS_GENERIC_FAILURE(R.string.activation_message_sms_generic_failure,
                R.string.nms_activation_message_sms_generic_failure),
        SMS_NO_SERVICE(R.string.activation_message_sms_no_service,
                R.string.nms_activation_message_sms_no_service),
        SMS_NULL_PDU(R.string.activation_message_sms_null_pdu,
                R.string.nms_activation_message_sms_null_pdu),
        SMS_RADIO_OFF(R.string.activation_message_sms_radio_off,
                R.string.nms_activation_message_sms_radio_off),
        SMS_TIMEOUT(R.string.activation_message_sms_timeout,
                R.string.nms_activation_message_sms_timeout),
        SMS_OFF_NETWORK(R.string.activation_message_sms_off_network,
                R.string.nms_activation_message_sms_off_network),
        /**
         * Entries given a ParametersProvider fill their string's format argument with
         * Utility.getCustomerCareString.
         */
        PROCESS_SMS_PROVISIONING_ERROR(R.string.activation_message_process_sms_provisioning_error,
                R.string.nms_activation_message_process_sms_provisioning_error,
                Utility::getCustomerCareString),
        PROCESS_SMS_SYSTEM_ERROR(R.string.activation_message_process_sms_system_error,
                R.string.nms_activation_message_process_sms_system_error),
        PROCESS_SMS_NOT_PROVISIONED(R.string.activation_message_process_sms_not_provisioned,
                R.string.nms_activation_message_process_sms_not_provisioned,
                Utility::getCustomerCareString),
        PROCESS_SMS_BLOCKED(R.string.activation_message_process_sms_blocked,
                R.string.nms_activation_message_process_sms_blocked,
                Utility::getCustomerCareString),
        PROCESS_SMS_MISSING_STATUS(R.string.activation_message_process_sms_missing_status,
                R.string.nms_activation_message_process_sms_missing_status),
        PROCESS_SMS_PREFIX_UNSUPPORTED(R.string.activation_message_process_sms_prefix_unsupported,
                R.string.nms_activation_message_process_sms_prefix_unsupported),
        PROCESS_PACKAGENAMES_INCOMPATIBLE(R.string.activation_message_visual_voicemail_is_not_compatible,
                R.string.nms_activation_message_visual_voicemail_is_not_compatible),
        PROCESS_GID_NOT_IN_WHITELIST(R.string.activation_message_gid_not_in_whitelist,
                R.string.nms_activation_message_gid_not_in_whitelist),
        INCOMING_URI_SYNTAX_EXCEPTION(R.string.activation_message_incoming_uri_syntax_exception,
                R.string.nms_activation_message_incoming_uri_syntax_exception),
        INITIAL_INBOX_SYNC_ERROR(R.string.activation_message_initial_inbox_sync_error,
                R.string.activation_message_initial_inbox_sync_error),
        REST_UNAUTHORIZED(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        REST_FORBIDDEN(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        REST_RESPONSE_ERROR(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        REST_SERVER_ERROR(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        TMOID_SIT_ERROR(R.string.activation_message_sit_error),
        TMOID_DEVICE_CONFIG_ERROR(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        TMOID_MANAGE_PUSHTOKEN_ERROR(R.string.activation_message_add_vvm_http_connection_error,
                R.string.nms_activation_message_add_vvm_http_connection_error),
        DISABLED_GID_SIM_INVALID(R.string.activation_message_no_error),
        DISABLED_VVM_ON_FALSE(R.string.activation_message_no_error),
        DISABLED_FROM_SETTINGS(R.string.activation_message_no_error),
        DISABLED_ST_P(R.string.activation_message_no_error),
        DISABLED_ST_U(R.string.activation_message_no_error),
        RETRIEVE_VVM_SERVICE_PROFILE_FAILED(R.string.retrieve_vvm_service_profile_failed),
        DISABLED_INVALID_COSVALUE_NO_SUBSCRIBER(R.string.nms_invalid_cosvalue_not_subscriber),
        REST_GREETING_UPLOAD_ERROR_404(R.string.greeting_upload_error_404),
        TMOID_IAM_CONNECTION_ERROR(R.string.iam_connection_error, R.string.iam_connection_error),
        IMPORT_FAILURE_AMR_ERROR(R.string.activation_message_no_error),
        IMPORT_FAILURE_TRANSCRIPTION_ERROR(R.string.activation_message_no_error),
        IMPORT_FAILURE_OTHER_ERROR(R.string.activation_message_no_error);

        private int nmsResourceId;
        private int resourceId;
        private ParametersProvider parametersProvider;

        /**
         * The single resource is used both with and without NMS.
         */
        ErrorMessages(int nmsResourceId) {
            this.nmsResourceId = nmsResourceId;
            this.resourceId = nmsResourceId;
        }

        ErrorMessages(int resourceId, int nmsResourceId) {
            this.nmsResourceId = nmsResourceId;
            this.resourceId = resourceId;
        }

        ErrorMessages(int resourceId, int nmsResourceId, ParametersProvider parametersProvider) {
            this.nmsResourceId = nmsResourceId;
            this.resourceId = resourceId;
            this.parametersProvider = parametersProvider;
        }

        /**
         * Resolves the parameter first, then picks the resource by
         * MessagingController.isNMSEnabled and formats it. Entries without a provider pass a null
         * argument, which a string without placeholders ignores.
         */
        public String getString(Context context) {
            String parameters = null;
            if (parametersProvider != null)
                parameters = parametersProvider.getParameters(context);

            int resource = MessagingController.isNMSEnabled(context) ? nmsResourceId : resourceId;

            return context.getString(resource, parameters);
        }

        /**
         * Private functional interface, supplied through method references such as
         * Utility::getCustomerCareString.
         */
        private interface ParametersProvider {
            String getParameters(Context context);
        }

        /**
         * Linear search by exact, case-sensitive constant name. An unknown or null name returns
         * null instead of throwing as valueOf does.
         */
        public static ErrorMessages findByName(String name) {
            for (ErrorMessages errorMessage : ErrorMessages.values())
                if (errorMessage.name().equals(name))
                    return errorMessage;
            return null;
        }
    }
}

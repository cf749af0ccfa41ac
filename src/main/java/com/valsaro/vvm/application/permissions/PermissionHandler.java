/*
 * Keeps the app's permission state behind a lazily created singleton. It checks runtime
 * permissions and the special write-settings and overlay settings through a replaceable
 * PermissionVerificator, works out which critical permissions are still missing, and announces a
 * missing permission as an app broadcast labelled system, critical or non-critical. init must
 * supply a Context before checks, broadcasts or critical lookups rely on it; until then the
 * default verifier reports every permission as not granted. A waiting PermissionSettableFutureTask
 * is queued until a PermissionMissingReceiver is set, then kept in listeners until
 * publishPermissionEvent completes it with the event's code.
 */
package com.valsaro.vvm.application.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionHandler {

    /**
     * Written only by getInstance; fixMarshmallowPermissions reads it directly, so static
     * critical-permission lookups skip the granted-permission filtering until the singleton
     * exists.
     */
    protected static PermissionHandler instance;
    private Context context;
    private PermissionVerificator mPermissionVerificator;
    private PermissionMissingReceiver permissionMissingReceiver;
    /**
     * Futures registered while no receiver is set; setPermissionMissingReceiver moves them into
     * listeners.
     */
    private ArrayList<PermissionSettableFutureTask<Integer>> pendingListeners = new ArrayList<PermissionSettableFutureTask<Integer>>();

    /**
     * Futures waiting for a PermissionEvent on their permission; each is removed once
     * publishPermissionEvent completes it.
     */
    protected ArrayList<PermissionSettableFutureTask<Integer>> listeners = new ArrayList<PermissionSettableFutureTask<Integer>>();

    /**
     * Compared for exact equality with Build.VERSION.RELEASE, so a release string such as "6.0.1"
     * does not match.
     */
    public static final String MARSHMALLOW_BASIC_VERSION = "6.0";
    /**
     * Intent extra key; PermissionMissingReceiver reads the same literal "permission".
     */
    public static final String MISSING_PERMISSION = "permission";

    public static final int REQUEST_PERMISSIONS_CODE = 0;
    private static final Map<String, String> sPermissionsToGroupsMapping;
    /**
     * 1 * 60 * 1000 = 60000 milliseconds, one minute.
     */
    public static final int PERMISSION_REQUEST_TIMEOUT = 1 * 60 * 1000;

    /**
     * Membership test against getCriticalPermissions, so on a device whose release is exactly
     * "6.0" with the singleton created, a critical permission that is already granted has been
     * filtered out and this returns false.
     */
    public static boolean isPermissionCritical(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        String[] criticalPermissions = getCriticalPermissions(context);

        for (String criticalPermission: criticalPermissions) {
            if (criticalPermission.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * WRITE_SETTINGS is the only permission treated as a system permission.
     */
    public static boolean isPermissionSystem(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            return true;
        }

        return false;
    }


    static {
        // Maps permissions to group names; permissions absent here, such as READ_PHONE_NUMBERS
        // from the critical list or WRITE_SETTINGS, resolve to "" in getPermissionGroup.
        Map<String, String> tempMap = new HashMap<>(20);

        tempMap.put(Manifest.permission.READ_CALENDAR, "Calendar");
        tempMap.put(Manifest.permission.WRITE_CALENDAR, "Calendar");
        tempMap.put(Manifest.permission.CAMERA, "Camera");
        tempMap.put(Manifest.permission.READ_CONTACTS, "Contacts");
        tempMap.put(Manifest.permission.WRITE_CONTACTS, "Contacts");
        tempMap.put(Manifest.permission.GET_ACCOUNTS, "Contacts");
        tempMap.put(Manifest.permission.ACCESS_FINE_LOCATION, "Location");
        tempMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, "Location");
        tempMap.put(Manifest.permission.RECORD_AUDIO, "Microphone");
        tempMap.put(Manifest.permission.READ_PHONE_STATE, "Phone");
        tempMap.put(Manifest.permission.CALL_PHONE, "Phone");
        tempMap.put(Manifest.permission.ADD_VOICEMAIL, "Phone");
        tempMap.put(Manifest.permission.USE_SIP, "Phone");
        tempMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS, "Phone");
        tempMap.put(Manifest.permission.SEND_SMS, "Sms");
        tempMap.put(Manifest.permission.RECEIVE_SMS, "Sms");
        tempMap.put(Manifest.permission.READ_SMS, "Sms");
        tempMap.put(Manifest.permission.RECEIVE_WAP_PUSH, "Sms");
        tempMap.put(Manifest.permission.RECEIVE_MMS, "Sms");
        tempMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage");
        tempMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage");

        // Wrapped as unmodifiable so the shared static map cannot be changed through
        // getPermissionGroup callers.
        sPermissionsToGroupsMapping = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Protected so subclasses can be created; the system verifier is installed by default and
     * setPermissionVerificator can replace it at any time.
     */
    protected PermissionHandler() {
        setPermissionVerificator(new SystemPermissionVerificator());
    }

    /**
     * The second check under the class lock stops two first callers from each creating an
     * instance.
     */
    public static PermissionHandler getInstance() {
        if (instance == null) {
            synchronized (PermissionHandler.class) {
                if (instance == null) {
                    instance = new PermissionHandler();
                }
            }
        }
        return instance;
    }

    public void setPermissionVerificator(PermissionVerificator permissionVerificator) {
        mPermissionVerificator = permissionVerificator;
    }

    /**
     * Rejects null up front; the verifier, critical lookups and broadcasts all read this stored
     * context later.
     */
    public void init(Context context) {
        if (context == null) {
            throw  new NullPointerException("context cannot be null here");
        }
        this.context = context;
    }

    /**
     * This method is used to determine whether the permission is granted or not - the check is delegated to the PermissionVerificator set by {@link #setPermissionVerificator(PermissionVerificator)}
     *
     * @param permission
     * @return true if permission is granted, false otherwise.
     *
     * @see Manifest.permission
     * @see #isWriteSettingsOn()
     * @see #isDrawOverlaySettingsOn()
     */

    public boolean isPermissionGranted(String permission) {
        return mPermissionVerificator.isPermissionGranted(permission);
    }

    /**
     * This method is used to determine whether App has System Settings 'Modify system settings'
     * permission granted or not. This 'special' permission is declared as {@link android.Manifest.permission#WRITE_SETTINGS}
     *
     * @return false in case MM version is running on device and permission has not been granted by
     *  User, true otherwise
     */

    public boolean isWriteSettingsOn() {

        return mPermissionVerificator.isWriteSettingsOn();
    }

    /**
     * This method is used to determine whether App has Apps Settings 'Display over other apps'
     * permission granted or not. This 'special' permission is declared as {@link android.Manifest.permission#SYSTEM_ALERT_WINDOW}
     *
     * @return true if permission is granted, false otherwise.
     *
     * @see PermissionHandler#isWriteSettingsOn()
     * @see #isPermissionGranted(String)
     */

    public boolean isDrawOverlaySettingsOn() {

        return mPermissionVerificator.isDrawOverlaySettingsOn();
    }

    /**
     * Returns the text after the last dot, e.g. "android.permission.CAMERA" gives "CAMERA"; a
     * string without the "android.permission." prefix, or ending in a dot, leaves the name null
     * and throws.
     */
    public static String getPermissionSimpleName(String permission) {
        String simplePermission = null;

        if (!TextUtils.isEmpty(permission) && permission.startsWith("android.permission.")) {
            int iLast = permission.lastIndexOf(".");

            if (iLast != permission.length() - 1) {
                simplePermission = permission.substring(iLast + 1);
            }

        }

        if (TextUtils.isEmpty(simplePermission)) {
            throw new IllegalArgumentException("Invalid permission string format, can't get simple name from= " + permission);
        }
        return simplePermission;
    }

    /**
     * A null or unmapped permission logs a warning and yields "" rather than null.
     */
    public static String getPermissionGroup(String permission) {
        String permissionGroup = sPermissionsToGroupsMapping.get(permission);

        if (TextUtils.isEmpty(permissionGroup)) {
            VVMLog.w("VVM", "getPermissionGroup failed to get the group name for permission= " + permission);

            return "";
        }

        return permissionGroup;
    }

    /**
     * Duplicates collapse, e.g. SEND_SMS and READ_SMS give {"Sms"}; every unmapped permission adds
     * the single entry "".
     */
    public static Set<String> getPermissionGroups(String[] permissions) {

        Set<String> permissionGroups = new HashSet<>();

        for (String permission: permissions) {
            permissionGroups.add(getPermissionGroup(permission));
        }

        return permissionGroups;
    }

    /**
     * Uses the context from init both for the Xura decision and for the grant checks.
     */
    public String[] checkMissingCriticalPermissions() {
        return checkMissingCriticalPermissions(getCriticalPermissions(context));
    }

    /**
     * Keeps input order and returns only the permissions the verifier reports as not granted; an
     * empty input gives an empty array.
     */
    public String[] checkMissingCriticalPermissions(@NonNull String[] permissions) {
        ArrayList<String> missingCriticalPermissions = new ArrayList<>();

        for(int i=0; i< permissions.length; i++){
            String permission = permissions[i];
            if (!isPermissionGranted(permission)){
                missingCriticalPermissions.add(permission);
            }
        }

        return missingCriticalPermissions.toArray(new String[missingCriticalPermissions.size()]);
    }

    /**
     * A null activity does nothing; otherwise opens this package's app details screen in a new
     * cleared task and finishes the calling activity.
     */
    public void openSystemSettings(Activity activity){
        if (activity == null){
            return;
        }

        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Unlike openSystemSettings there is no null check, so activity must be non-null.
     */
    public void openSystemSettingsForWritePermissions(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Starts from the common list, appends criticalXuraPermissions when useXuraPermissions holds,
     * then applies the granted-permission filter, all on a fresh mutable copy.
     */
    public static String[] getCriticalPermissions(Context context){

        List<String> permissions = new ArrayList<>(Arrays.asList(criticalCommonPermissions));
        if (useXuraPermissions(context)) {
            permissions.addAll(Arrays.asList(criticalXuraPermissions));
        }
        fixMarshmallowPermissions(permissions);

        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Mutates the list in place: on release "6.0" it drops every permission already granted plus
     * anything getRemoveList seeds, so the result means "still missing".
     */
    protected static void fixMarshmallowPermissions(List<String> permissions){
        if (instance == null){ // handler not created yet
            return;
        }
        if (instance.isReleaseMarshmallow()){
            List<String> permissionsForRemove = instance.getRemoveList();
            for (String permission : permissions) {
                if(instance.isPermissionGranted(permission)){
                    permissionsForRemove.add(permission);
                }
            }
            if(!permissionsForRemove.isEmpty()){
                permissions.removeAll(permissionsForRemove);
            }
        }
    }

    /**
     * Subclass hook that seeds the removal list; it must return a mutable list because granted
     * permissions are added to it.
     */
    protected List<String> getRemoveList(){
        return new ArrayList<>();
    }

    protected boolean isReleaseMarshmallow(){
        return Build.VERSION.RELEASE.equals(MARSHMALLOW_BASIC_VERSION);
    }

    private static final String[] criticalCommonPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_NUMBERS
    };

    private static final  String[] criticalXuraPermissions = new String[] {
    };

    /**
     * Xura permissions are used when NMS is disabled, or when the MVVM ready flag exists and is false.
     */
    public static boolean useXuraPermissions(Context context){
        // Example: NMS disabled returns true at once; NMS enabled with the MVVM ready flag present
        // and false returns true; flag absent returns false.
        if (!BrandFeatures.getInstance().isNMSEnabled())
            return true;
        boolean mProvFlagUsed = Preferences.getPreferences(context).isMVVMReadyFlagExists();
        boolean mProvFlag = Preferences.getPreferences(context).isMVVMReady();
        return mProvFlagUsed && !mProvFlag;
    }

    /**
     * True on API 23 and above, where permissions are granted at runtime.
     */
    public static boolean isNewPermissionModelActive() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * Order matters: the system check wins over the critical check, and anything else is
     * non-critical; null or empty input sends nothing.
     */
    public void broadcastPermissionMissing(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        String action;

        if (isPermissionSystem(permission)) {
            action = "com.valsaro.vvm.intent.action.ACTION_SYSTEM_PERMISSION_MISSING";
        } else if(PermissionHandler.isPermissionCritical(context, permission)) {
            action = "com.valsaro.vvm.intent.action.ACTION_CRITICAL_PERMISSION_MISSING";
        } else {
            action = "com.valsaro.vvm.intent.action.ACTION_NON_CRITICAL_PERMISSION_MISSING";
        }

        Intent intent = new Intent(action);
        intent.putExtra(MISSING_PERMISSION, permission);
        context.sendBroadcast(intent);
    }

    /**
     * With no receiver the listener is only queued and no broadcast is sent; otherwise the
     * listener is registered before broadcasting so a resulting event can find it.
     */
    public void broadcastPermissionMissing(String permission, PermissionSettableFutureTask<Integer> listener) {
        if(permissionMissingReceiver == null){
            this.pendingListeners.add(listener);
            return;
        }

        listeners.add(listener);
        broadcastPermissionMissing(permission);
    }

    /**
     * Returns the live listeners list itself, which now includes any queued futures; no broadcast
     * is sent for them here.
     */
    public ArrayList<PermissionSettableFutureTask<Integer>> setPermissionMissingReceiver(PermissionMissingReceiver permissionMissingReceiver) {
        this.permissionMissingReceiver = permissionMissingReceiver;
        if(!pendingListeners.isEmpty()){
            listeners.addAll(pendingListeners);
            pendingListeners.clear();
        }
        return this.listeners;
    }

    /**
     * Walks backwards so removing index i does not shift entries still to be visited; every
     * listener for the event's permission is completed, which releases any thread blocked in its
     * get().
     */
    public void publishPermissionEvent(PermissionEvent event) {
        for (int i = listeners.size()-1; i>=0; i--) {
            PermissionSettableFutureTask<Integer> permissionListener = listeners.get(i);

            if(event.getPermission().equals(permissionListener.getPermission())){
                permissionListener.set(event.getEventCode());
                listeners.remove(permissionListener);
            }
        }
    }

    /**
     * Default verifier; it reads the outer handler's context, so results depend on init having
     * run.
     */
    private final class SystemPermissionVerificator implements PermissionVerificator {

        @Override
        public boolean isPermissionGranted(String permission) {
            // Before init, or for an empty name, everything counts as not granted.
            if (TextUtils.isEmpty(permission) || PermissionHandler.this.context == null) {
                return false;
            }
            // PermissionChecker can also report a denied app op; only PERMISSION_GRANTED counts as
            // granted.
            int permissionCheck = PermissionChecker.checkCallingOrSelfPermission(PermissionHandler.this.context, permission);

            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }

        @Override
        public boolean isWriteSettingsOn() {

            // Above LOLLIPOP_MR1 means API 23 or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                VVMLog.d("VVM", "PermissionHandler: isWriteSettingsOn: Android version >= 6");

                // a non-normal protection level of CHANGE_NETWORK_STATE means the system settings have to be checked
                final PermissionInfo permissionInfo = getPermissionInfo("android.permission.CHANGE_NETWORK_STATE");

                // If the permission info cannot be read, write access is reported as off.
                if (permissionInfo == null) {
                    VVMLog.d("VVM", "PermissionHandler: isWriteSettingsOn: CHANGE_NETWORK_STATE permission info is null, return false");
                    return false;
                }

                // Only a non-normal protection level sends the decision to
                // Settings.System.canWrite; a normal level falls through to true.
                if (permissionInfo.protectionLevel != PermissionInfo.PROTECTION_NORMAL) {
                    VVMLog.d("VVM", "PermissionHandler: isWriteSettingsOn: CHANGE_NETWORK_STATE protection level: " + permissionInfo.protectionLevel);

                    boolean writeSettingsOn = Settings.System.canWrite(context);
                    VVMLog.d("VVM", "PermissionHandler: isWriteSettingsOn: check system settings, return " + writeSettingsOn);

                    return writeSettingsOn;
                }
            } else {
                VVMLog.d("VVM", "PermissionHandler: isWriteSettingsOn: Android version < 6");
            }

            VVMLog.d("VVM", "PermissionHandler: isWriteSettingsOn: no check needed, return true");

            return true; // older Android or normal protection level
        }

        @Override
        public boolean isDrawOverlaySettingsOn() {
            // Below API 23 the overlay permission needs no user toggle, so it counts as on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                return Settings.canDrawOverlays(context);
            } else {
                return true;
            }
        }
    }


    /**
     * Returns null for a null name, a missing context or an unknown permission; the lookup failure
     * is logged rather than thrown.
     */
    protected PermissionInfo getPermissionInfo(String permission) {

        PermissionInfo permissionInfo = null;

        if (permission != null && context != null) {
            try {
                permissionInfo = context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                VVMLog.d("VVM", "Exception occurred while getting " + permission + " permission info: " + e.getMessage(), e);
                permissionInfo = null;
            }
        }
        return permissionInfo;
    }

}

package com.valsaro.vvm.application.export;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionHandler;

import java.io.File;

/**
 * Singleton that imports voicemail messages from the backup directory on the device.
 */
public class DeviceImportController {

    private static final String TAG = "VVM_IMPORT.DeviceImportController";
    private static final String DIRECTORY_VVM_SOURCE_IMPORT_1_ABSOLUTE_PATH = "/sdcard/smvvm/backup/files";
    private final static DeviceImportController instance = new DeviceImportController();
    private PermissionHandler mPermissionHandler;

    public enum ImportAttemptResult {
        CONDITIONS_NOT_MET, WRITE_REQUESTED, WRITE_NOT_REQUESTED
    }

    public static DeviceImportController getInstance() {
        return instance;
    }


    private DeviceImportController() {
        mPermissionHandler = PermissionHandler.getInstance();
    }


    /**
     * If the storage permission is granted and import conditions are met, clears the import flags
     * and tries to import messages from the backup directory.
     *
     * @param context - context
     */
    public synchronized void performImportIfNeeded(@NonNull Context context) {
        // Without the storage permission nothing happens and the import flags stay set for a later
        // attempt.
        if (mPermissionHandler.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (importConditionsMet(context)) {

                Preferences pref = Preferences.getPreferences(context);
                // Flags are cleared before the import runs, so a failed import is not retried
                // automatically.
                pref.setShouldImport(false);
                pref.setShouldImportAfterUpdate(false);
                performImport(context);
            }
        }
    }

    /**
     * Import is possible when either the import flag or the import-after-update flag is set.
     *
     * @param context - app context
     * @return true if we might look for messages to import.
     */
    private boolean importConditionsMet(Context context) {
        boolean importAfterUpdate = Preferences.getPreferences(context).shouldImportAfterUpdate();
        boolean commandLineImport = Preferences.getPreferences(context).shouldImport();

        VVMLog.d("VVM_IMPORT", "shouldImport: " + commandLineImport + ", shouldImportAfterUpdate:" + importAfterUpdate);
        return (importAfterUpdate || commandLineImport);
    }

    /**
     * Starts the import of messages from the backup directory.
     */
    private void performImport(Context context) {
        VVMLog.v(TAG, "performImport - check for amr files in input directories");
        VVMLog.d(TAG, "ExternalStorageDirectory path: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        // The boolean is true only when nothing was started, which is why the "no messages" result
        // is logged.
        if (restoreAmrFilesFromPath(context, DIRECTORY_VVM_SOURCE_IMPORT_1_ABSOLUTE_PATH, true)) {
            logImportResult("There are no messages to restore.");
        }
    }

    /**
     * @param context             application context
     * @param directoryPath       - path to look for files.
     * @param absoluteDirectories Defines if directoryPath is absolute or relative to the Downloads directory.
     * @return true if directory has not been found or was empty. False if we started
     * process of import
     */
    private boolean restoreAmrFilesFromPath(Context context, String directoryPath, boolean absoluteDirectories) {
        String source = generateVvmImportSourceDir(directoryPath, absoluteDirectories);

        if (source == null) {
            VVMLog.d("VVM_IMPORT.DeviceImportController", "Input path does not exist or empty: " + directoryPath);
            return true;
        }

        AsyncTaskCallback callback = new AsyncTaskCallback() {
            @Override
            public void onComplete() {
                logImportResult("Restoring messages finished");
                MessagingControllerListeners.notifyMessagesRestored();
            }

            @Override
            public void onError(Exception error) {
                VVMLog.e(TAG, error.toString());
                logImportResult("Restore of Import files failed- files invalid or storage issue: " + error.toString());
            }
        };

        try {
            // Always true here because null returned earlier; the else branch is never taken.
            if (source != null) {
                MessagesAsyncImporter importer = new AmrAsyncImporter(context, callback);
                VVMLog.d(TAG, "Restoring messages start for path: " + source);
                importer.execute(source);
            } else {
                logImportResult("Restore of Import files failed- files invalid or storage issue");
            }
        } catch (Exception e) {
            logImportResult("Restore of Import files failed- files invalid or storage issue");
        }

        return false;
    }

    /**
     * All info messages about import. Currently only VVM log.
     * @param message to be logged
     */
    private void logImportResult(String message) {
        VVMLog.d(TAG, message);
    }


    /**
     * Creates and validates directory from directoryPath.
     *
     * @param directoryPath - path of the directory.
     * @return the absolute path of the directory, or null if it does not exist or is empty
     */

    @Nullable
    private String generateVvmImportSourceDir(String directoryPath, boolean absoluteDirectory) {
        VVMLog.d("VVM_IMPORT", "generateVvmImportSourceDir(" + directoryPath + ", " + absoluteDirectory + ")");
        File parentDirectory = absoluteDirectory ? null : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File vvmDir = new File(parentDirectory, directoryPath);
        VVMLog.d("VVM_IMPORT", "vvmDir path: " + vvmDir.getAbsolutePath());

        // A path that exists but is not a directory would give a null list here.
        if (vvmDir.exists() && vvmDir.listFiles().length > 0) {
            return vvmDir.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Create request for write external storage if necessary. If permission is not granted, we will ask the user for the
     * permission.
     *
     * @param activity - Activity from which we request it
     * @return see ImportAttemptResult
     */
    public ImportAttemptResult requestStorageIfNeeded(@NonNull Activity activity) {
        VVMLog.d("VVM_IMPORT", "requestStorageIfNeeded");
        if (importConditionsMet(activity)) {
            return askForWriteExternalStoragePermissions(activity);
        } else {
            return ImportAttemptResult.CONDITIONS_NOT_MET;
        }
    }


    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission needed for importing messages.
     * With the new permission model the request goes to the system; otherwise a missing
     * permission broadcast is sent.
     *
     * @return WRITE_REQUESTED if the permission was requested from the system,
     * WRITE_NOT_REQUESTED otherwise
     */
    private ImportAttemptResult askForWriteExternalStoragePermissions(Activity activity) {

        // A request is made only when the permission is missing and write settings are on; granted
        // permission also yields WRITE_NOT_REQUESTED.
        if (!mPermissionHandler.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                mPermissionHandler.isWriteSettingsOn()) {

            if (PermissionHandler.isNewPermissionModelActive()) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        124);

                VVMLog.d(TAG, "requesting WRITE_EXTERNAL_STORAGE permission");
                return ImportAttemptResult.WRITE_REQUESTED;
            } else {

                VVMLog.d(TAG, "broadcasting missing permission WRITE_EXTERNAL_STORAGE");
                // Older permission model: the user is notified via broadcast and the result is
                // still WRITE_NOT_REQUESTED.
                mPermissionHandler.broadcastPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        VVMLog.d(TAG, "NOT requesting WRITE_EXTERNAL_STORAGE permission");
        return ImportAttemptResult.WRITE_NOT_REQUESTED;

    }
}

package com.valsaro.vvm.application.activity.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EmailLogsUtil {

    /**
     * TAG for logging
     */
    private static final String TAG = EmailLogsUtil.class.getSimpleName();

    /**
     * The fall back log file name which is used when the log file name cannot be auto generated
     */
    private static final String FALLBACK_LOG_FILE_NAME = "vvm_logs";

    /**
     * The folder that is saved under the download folder
     */
    private static final String EMAIL_LOGS_FOLDER_PATH = "/VVM/emailLogs/";

    /**
     * Must match the authority declared for the FileProvider in the manifest, or getUriForFile
     * throws.
     */
    private static final String AUTHORITY = "com.gardeza.service.vvm.emaillogprovider";

    /**
     * Activity to be used to actually send email
     */
    private Activity mContext;

    /**
     * Construct required data to email log file
     * @param context The activity to send the email
     */
    public EmailLogsUtil(Activity context) {
        this.mContext = context;
    }

    /**
     * Share the extracted log file through an email provider chosen by the user.
     */
    public void emailLogs() {
        // Any failure is reported to the user through logMessage instead of propagating to the
        // caller.
        try {
            final String fileName = generateFileName();
            final File logFile = extractLogToFile(fileName);
            // A null file means storage was unavailable or the copy failed, and the user has
            // already been shown why.
            if (logFile == null) {
                return;
            }
            Uri logsUri = getLogsUri(logFile);

            ShareCompat.IntentBuilder.from(mContext)
                    .setSubject("VVM log file")
                    .setText(generateBodyText(fileName))
                    .setType("text/plain")
                    .setStream(logsUri)
                    .setChooserTitle("Select Email provider")
                    .startChooser();
        } catch (final Exception e) {
            logMessage("Can not email log", e);
        }
    }

    /**
     * Generate a nicely formated file name
     * @return a nicely formated file name
     */
    private String generateFileName() {
        String date;
        try {
            final String versionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName.replace('.', '_');
            final String dateFormat = "yyyyMMdd-HHmm";
            final String currentDateAndTime = new SimpleDateFormat(dateFormat, Locale.US).format(new Date());
            // Any failure here, including a missing number or version, falls back to the fixed
            // name instead of aborting the export.
            final String msisdn = Utility.normalizeMsisdn(Preferences.getPreferences(mContext).getMsisdn()).replace("+", "");
            date = String.format(Locale.US, "%s-%s-%s", versionName, msisdn, currentDateAndTime);
        } catch (Exception e) {
            logMessage("Can not generate File Name. Fallback name will be used.", e);
            date = FALLBACK_LOG_FILE_NAME;
        }
        // For example version 5_2_1, number 15551234567 and time 20240102-0930 give
        // 5_2_1-15551234567-20240102-0930.log.
        return String.format(Locale.US,"%s.log", date);
    }

    /**
     * pull the log out of logcat and save to a file
     * @param fileName the name of the log file
     * @return return the File that contains log data, null otherwise.
     */
    private File extractLogToFile(String fileName) {
        final File logFolder = getLogsDir();
        if (logFolder == null || !logFolder.exists()) {
            return null;
        }
        final File file = new File(logFolder, fileName);

        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        try {
            // The -d flag dumps the current buffer and exits, so the read loop below reaches end
            // of stream instead of blocking.
            final String[] command = new String[] { "logcat", "-d", "-v", "time" };
            final Process process = Runtime.getRuntime().exec(command);

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            bufferedWriter = new BufferedWriter(new FileWriter(file));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                bufferedWriter.append(line);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();

        } catch (final IOException e) {
            logMessage("Can not extract log to file " + file.getAbsolutePath(), e);
            return null;
        } finally {
            // The writer is closed first so buffered content reaches the file even if closing the
            // reader fails.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        logMessage("Log has been extracted to file " + file.getAbsolutePath());
        return file;
    }

    /**
     * Return the folder that the log file will be saved under.
     * This will first create a folder if it doesn't exist.
     * @return the folder that the log file will be saved under
     */
    private File getLogsDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logMessage(mContext.getString(R.string.copy_to_sd_card_not_mount));
            return null;
        }
        File downloadDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        File logDir = new File(downloadDir, EMAIL_LOGS_FOLDER_PATH);

        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        // When the subfolder cannot be created, the log is written straight into the Downloads
        // folder.
        return logDir.exists() ? logDir : downloadDir;
    }

    private Uri getLogsUri(File logFile) {
        Uri logFileUri;
        // Old releases get a plain file URI; newer ones need a content URI so the receiving app
        // can read the file.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            logFileUri = Uri.fromFile(logFile);
        } else {
            logFileUri = FileProvider.getUriForFile(mContext, AUTHORITY, logFile);
        }
        VVMLog.d(TAG, "Email log Uri: " + logFileUri.toString());
        return logFileUri;
    }

    /**
     * generate meaningful info to put in the description of the email
     * @return a string that contains useful debugging device information
     */
    private String generateBodyText(final String fileName) {
        try {
            final StringBuilder builder = new StringBuilder();
            final PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);

            String deviceInfo = android.os.Build.MODEL;
            // Avoids repeating the manufacturer when the model string already starts with it.
            if (!deviceInfo.startsWith(Build.MANUFACTURER)) {
                deviceInfo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            }

            builder.append("App: ").append(packageInfo.applicationInfo.className).append("\n");
            builder.append("App version: ").append(packageInfo.versionName).append("\n");
            builder.append("Android version: ").append(android.os.Build.VERSION.SDK_INT).append("\n");
            builder.append("Device: ").append(deviceInfo).append("\n");
            return builder.toString();
        } catch (final Exception e) {
            logMessage("Can not generate Body text", e);
            // If device info cannot be gathered the body falls back to the file name so the email
            // is not empty.
            return fileName;
        }
    }

    private void logMessage(String message) {
        logMessage(message, null);
    }

    private void logMessage(final String message, final Throwable e) {
        VVMLog.d(TAG, message, e);
        // Posted to the UI thread because Toast must be shown there and this method is reached
        // from any thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}

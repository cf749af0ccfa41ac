/*
 * Static helpers for a visual voicemail client: string and encoding conversions, SIM serial and
 * phone-number reads that return fixed marker strings when a value is unknown, SIM-change
 * detection, boot-time activation, and forwarding a voicemail audio file through the media scanner
 * to a share intent. The SIM path runs bootupTasks, then checkSimSwitch, then isSimSwitch. Each
 * step reads and writes shared Preferences state: the switch flag, the MSISDN-check flag, the last
 * checked serial and the retry counter. The forward path runs saveFileToMediaStore, then the
 * MediaScannerNotifier callbacks, then buildForwardToIntent, and handleForwardToException turns
 * failures into toasts. The two sort helpers map a sort index to an SQL ORDER BY clause.
 */
package com.gardeza.service.vvm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.codec.binary.Base64;
import com.gardeza.service.vvm.mail.MessagingException;
import com.gardeza.service.vvm.mail.Store;
import com.gardeza.service.vvm.mail.store.LocalStore;
import com.gardeza.service.vvm.service.MailService;
import com.valsaro.apache.commons.io.FileUtils;
import com.valsaro.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Utility {
    /**
     * Each element is compared with a[i].equals(o), so elements must be non-null, while a null o
     * simply never matches. An empty array gives false.
     */
    public static final boolean arrayContains(Object[] a, Object o) {
        for (int i = 0, count = a.length; i < count; i++) {
            if (a[i].equals(o)) {
                return true;
            }
        }
        return false;
    }
    
    public static final <T extends Enum<T>> T getEnumValue(Class<T> enumType, String name) {
        T value = null;
        
        // Returns null for a null type, a null or empty name, or a name that is not a constant.
        // Enum.valueOf is case-sensitive, so "EN" gives VVMLanguages.EN but "en" gives null.
        if (enumType != null && !TextUtils.isEmpty(name)) {
            try {
                value = Enum.valueOf(enumType, name);
            } catch (final IllegalArgumentException e) {
                value = null;
            }
        }
        
        return value;
    }
    
    /**
     * The separator goes only between items: {"a", 2, "b"} with ',' gives "a,2,b". An empty array
     * gives "", a null array gives null, and each element must be non-null for toString().
     */
    public static String combine(Object[] values, char seperator) {
        if (values == null) {
            return null;
        }
        
        final StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i].toString());
            
            if (i < values.length - 1) {
                sb.append(seperator);
            }
        }
        
        return sb.toString();
    }
    
    public static String base64Decode(String encodedString) {
        if (encodedString == null) {
            return null;
        }
        
        final Base64 decoder = new Base64();
        // Both getBytes() and new String(...) use the platform default charset, so encode and
        // decode match only when run with the same charset.
        return new String(decoder.decode(encodedString.getBytes()));
    }

    public static String base64Encode(String input) {
        if (input != null) {
            final Base64 encoder = new Base64();
            return new String(encoder.encode(input.getBytes()));
        }
        
        return input;
    }
    
    public static boolean requiredFieldValid(TextView view) {
        return view.getText() != null && view.getText().length() > 0;
    }
    
    public static String quoteString(String inputString) {
        if (inputString == null) {
            return null;
        }
        
        // The pattern needs a quote at each end, so a value already wrapped in quotes is returned
        // unchanged and abc becomes "abc". Because . does not match line breaks, a quoted value
        // that holds a newline gets wrapped again.
        if (!inputString.matches("^\".*\"$")) {
            inputString = "\"" + inputString + "\"";
        }
        
        return inputString;
    }
    
    /**
     * Decodes in place over the UTF-8 bytes. outIndex never passes i, so each written byte
     * overwrites one that has already been read. Rebuilding the result as UTF-8 joins multi-byte
     * escapes such as %C3%A9 back into one character.
     */
    public static String fastUrlDecode(String codedStr) {
        String url = null;
        
        try {
            byte[] inarr = codedStr.getBytes("UTF-8");
            int i = 0;
            int count = inarr.length;
            int outIndex = 0;
            int c = 0;
            int d = 0;
            int e = 0;
            
            while (i < count) {
                c = (int) (inarr[i++]);
                if (c == '%') {
                    // Subtracting 48 maps '0'..'9' to 0..9, and the extra 7 below maps 'A'..'F' to
                    // 10..15. Trace for "%4F": d = 52-48 = 4; e = 70-48 = 22, then 22-7 = 15; c =
                    // (4<<4)|15 = 0x4F.
                    d = (int) (inarr[i++]) - 48;
                    e = (int) (inarr[i++]) - 48;
                    if (d > 9) {
                        d = d - 7;
                    }
                    if (e > 9) {
                        e = e - 7;
                    }
                    c = (d << 4) | e;
                } else if (c == '+') {
                    c = ' ';
                }
                inarr[outIndex++] = (byte) c;
            }
            
            url = new String(inarr, 0, outIndex, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            url = null;
        }
        
        return url;
    }
    
    public static String getSimSerialNumber(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String serialno = tm.getSimSerialNumber();
        
        // A null or empty serial becomes the invalid-serial marker, so callers compare against
        // that marker instead of checking for null. isSimValid depends on this.
        if (TextUtils.isEmpty(serialno)) {
            return "ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA";
        }
        
        return serialno;
    }
    
    public static boolean isSimValid(Context context) {
        return !"ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA".equals(getSimSerialNumber(context));
    }
    
    public static String normalizeMsisdn(String msisdn) {
        // The literal-first equals is null-safe, and the null check runs before isEmpty. Example:
        // "5551234567" has 10 characters and becomes "15551234567"; any other length is returned
        // as is. The length counts characters, not digits.
        if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(msisdn) || msisdn == null || msisdn.isEmpty()) {
            return "ZZZZ_TMO_INVALID_MSISDN_AAAA";
        }
        
        // If the number has only 10 digits, add '1' at the beginning
        if (msisdn.length() == 10) {
            msisdn = '1' + msisdn;
        }
        
        return msisdn;
    }
    
    public static String getMsisdn(Context context) {
        String msisdn = Preferences.getPreferences(context).getMsisdn();
        
        if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(msisdn)) {
            msisdn = getDeviceMsisdn(context);
        }
        
        return msisdn;
    }
    
    /** 
     * Reads MSISDN (Subscriber Number) from SIM if it is available.
     * @return telephone number or the invalid MSISDN marker if it is not available.
     */
    public static String getDeviceMsisdn(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String msisdn = tm.getLine1Number();
        
        if (TextUtils.isEmpty(msisdn)) {
            msisdn = "ZZZZ_TMO_INVALID_MSISDN_AAAA";
        }
        
        return msisdn;
    }
    
    /**
     * Compares serial number of SIM and MSISDN if it is available 
     * with same information from Preferences.
     * 
     * @return true if it is SIM Switch and false otherwise
     */
    private static boolean isSimSwitch(Context context) {
        boolean isSimSwitch = false;
        final String oldSerialNumber = Preferences.getPreferences(context).getSimSerialNumber();
        final String newSerialNumber = getSimSerialNumber(context);
        String oldMsisdn = Preferences.getPreferences(context).getMsisdn();
        String newMsisdn;
        
        // When no number was stored locally, the number last saved from the server becomes the old
        // MSISDN, so the comparison below still has a value.
        if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(oldMsisdn)) {
            oldMsisdn = Preferences.getPreferences(context).getSavedMsisdnFromServer();
        }
        
        newMsisdn = getDeviceMsisdn(context);
        
        if (VVM.DEBUG) Log.d("VVM", 
                "checkSimSwitchInternal: oldSIM " + oldSerialNumber + ", newSIM " + newSerialNumber
                + ", oldMSISDN " + oldMsisdn + ", newMSISDN " + newMsisdn);
        
        Preferences.getPreferences(context).setSimStateReady(newSerialNumber != "ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");
        
        // Skip this check while either SIM serial number is unknown.
        
        if (newSerialNumber != "ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA" &&
            oldSerialNumber != "ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA") {
            // Serials differ, giving three outcomes. If the new MSISDN is unreadable, it is a
            // switch and activation is requested once per new serial. If the MSISDN changed too,
            // it is a switch. If the MSISDN is the same, it is not a switch.
            if (!oldSerialNumber.equals(newSerialNumber)) {
                if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(newMsisdn)) {
                    String prevNewSimSwitchSerial = Preferences.getPreferences(context)
                            .getPrevMsisdnCheckSimSerialNumber();
                    
                    // The stored serial records which new SIM already triggered activation, so
                    // repeated calls for that SIM don't request it again. checkSimSwitch resets
                    // this to the marker whenever no switch is seen.
                    if (!newSerialNumber.equals(prevNewSimSwitchSerial)) {
                        Preferences.getPreferences(context).setMsisdnCheckNeeded(true);
                        Preferences.getPreferences(context).setPrevMsisdnCheckSimSerialNumber(newSerialNumber);
                        
                        Log.d("VVM", "checkSimSwitch requesting MSISDN check");
                        
                        // Can't get new MSISDN without re-activation
                        Preferences.getPreferences(context).setSmsSource("new SIM with unknown MSISDN");
                        MailService.actionActivateVVM(context);
                    }
                    
                    // Different SIM. Treat as new account till next activation attempt with new SIM
                    isSimSwitch = true;
                } else if (!oldMsisdn.equals(newMsisdn)) {
                    // SIM Swap - MSISDN changed, SIM serial too
                    Preferences.getPreferences(context).setMsisdnCheckNeeded(false);
                    Preferences.getPreferences(context).setPrevMsisdnCheckSimSerialNumber("ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");
                    
                    isSimSwitch = true;
                } else {
                    // MSISDN is same, SIM changed
                    Preferences.getPreferences(context).setMsisdnCheckNeeded(false);
                }
            } else {
                // With the same serial the stored switch flag is cleared, so a later switch is
                // broadcast again by checkSimSwitch.
                Preferences.getPreferences(context).setSimSwitch(false);
            }
        }
        
        return isSimSwitch;
    }
    
    /**
     * Checks for SIM switch and broadcasts it once.
     *
     * @return true if SIM switch occurred and false otherwise.
     */
    public static boolean checkSimSwitch(Context context) {
        final boolean sim_switched = isSimSwitch(context);
        
        // The broadcast and the notification dismissal run only when the state moves from
        // not-switched to switched. The stored flag stays true until isSimSwitch sees matching
        // serials again, so repeated calls during one switch return true without broadcasting
        // again.
        if (sim_switched &&
            !Preferences.getPreferences(context).isSimSwitch()) {
            Preferences.getPreferences(context).setSimSwitch(true);
            MailService.broadcastSimSwap(context);
            VVMNotification.actionDismissMessageNotification(context);
        } else if (!sim_switched) {
            // With no switch, the MSISDN-check state is cleared, so a different SIM inserted later
            // makes isSimSwitch request activation for it again.
            Preferences.getPreferences(context).setMsisdnCheckNeeded(false);
            Preferences.getPreferences(context).setPrevMsisdnCheckSimSerialNumber("ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");
        }
        
        return sim_switched;
    }
    
    public static void bootupTasks(Context context) {
        // While the SIM serial is unreadable, the SIM is marked not ready and, unless the SIM is
        // reported absent, the check is scheduled to run again.
        if (getSimSerialNumber(context) == "ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA") {
            Preferences.getPreferences(context).setSimStateReady(false);
            
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                final int counter = Preferences.getPreferences(context).getSimCheckCounter();
                
                // Retries are counted in Preferences and stop after 10. The counter is not reset
                // in this method, so once it reaches 10 no more retries are scheduled from here.
                if (counter < 10) {
                    // Retry the SIM check later
                    MailService.actionRescheduleCheckSimSwap(context);
                    Preferences.getPreferences(context).setSimCheckCounter(counter + 1);
                }
            }
        } else {
            // An empty MSISDN is only reported as an analytics event; the rest of the boot work
            // still runs.
            if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(getMsisdn(context))) {
                Log.d("VVM_Analytics", "Utility.java: reportEvent empty MSISDN reported from SIM in bootupTasks");
                FlurryAgent.logEvent("Empty MSISDN from SIM");
            }
            
            // Re-activation on boot happens only when no SIM switch is detected and VVM is
            // enabled. When a switch is found, checkSimSwitch and isSimSwitch have already handled
            // the broadcast and any activation.
            if (!checkSimSwitch(context)) {
                if (Preferences.getPreferences(context).isVVMEnabled()) {
                    // VVM is enabled, so re-activate it on boot.
                    Preferences.getPreferences(context).setSmsSource("device bootup complete");
                    MailService.actionActivateVVM(context);
                }
            }
        }
    }
    
    /**
     * Get application version number
     * 
     * @param context
     * @return version number in string format or  {@code null} upon exception.
     */
    public static String getVersionNumber(Context context) {
        PackageInfo pi;
        
        try {
            // Looks up this app's own package with flags 0, so only the basic PackageInfo fields
            // are filled.
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            return null;
        }
        
        return pi.versionName;
    }
    
    /**
     * Get application version code
     * 
     * @param context
     * @return version code or -1 upon exception.
     */
    public static int getVersionCode(Context context) {
        PackageInfo pi;
        
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            return -1;
        }
        
        return pi.versionCode;
    }
    
    public static void launchMarketIntent(Context context, String packageName) {
        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri));
    }
    
    /**
     * Removes the previous configured account and local database.
     * 
     * @param context Context
     */
    public static void removeAccount(Context context) {
        // Only the first account is removed.
        Account[] accounts = Preferences.getPreferences(context).getAccounts();
        
        if (accounts != null && accounts.length > 0) {
            try {
                String storeUri = accounts[0].getLocalStoreUri();
                LocalStore store = (LocalStore)Store.getInstance(storeUri, context, null);
                
                // If deleting the local store throws MessagingException, the method returns before
                // touching the account or Preferences, so both stay intact.
                store.delete();
                Store.removeInstance(storeUri);
            } catch (final MessagingException e) {
                if (VVM.DEBUG) Log.d("VVM", "SIM Swap: Failed to remove the old account");
                return;
            }
            
            accounts[0].delete(Preferences.getPreferences(context));
            // Preferences are cleared only after the account has deleted its own entries through
            // them.
            Preferences.getPreferences(context).clear();
        }
    }
    
    /**
     * Returns last four digits of phone number. 
     * If the number is shorter than four characters an empty string is returned. 
     * 
     * @param context
     * @return Last four digits of phone number as default passcode
     */
    public static String getDefaultTuiPass(Context context) {
        String msisdn = getMsisdn(context);
        String pass = "";
        
        // Example: "15551234567" gives "4567"; a value shorter than 4 characters gives "".
        if (!TextUtils.isEmpty(msisdn) && msisdn.length() >= 4) {
            pass = msisdn.substring(msisdn.length() - 4);
        }
        
        return pass;
    }
    
    /**
     * One-shot bridge from the media scanner to the share intent. connect() leads to
     * onMediaScannerConnected, which scans mFile as audio/amr. onScanCompleted then turns the
     * resulting content Uri into a send intent. The transcript and phone number are passed
     * unchanged into buildForwardToIntent.
     */
    private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context mContext;
        private MediaScannerConnection mConn;
        private String mFile;
        private String mTranscript;
        private String mPhoneNume;
        
        public MediaScannerNotifier(Context context, String file, String transcript, String phoneNumber) {
            mContext = context;
            mFile = file;
            mTranscript = transcript;
            mPhoneNume = phoneNumber;
            // The connection is created here but not connected; saveFileToMediaStore calls
            // connect() once the file has been written.
            mConn = new MediaScannerConnection(context, this);
        }
        
        @Override
        public void onMediaScannerConnected() {
            if (VVM.DEBUG) Log.v("VVM", "MediaScannerConnection onMediaScannerConnected");
            mConn.scanFile(mFile, "audio/amr");
        }
        
        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Any exception from building or starting the intent is logged in debug builds and
            // then dropped. The finally block always disconnects and clears mContext, so an
            // instance serves exactly one scan.
            try {
                if (VVM.DEBUG) Log.v("VVM", "onScanCompleted: path = " + path + " uri = " + uri);
                Intent intent = buildForwardToIntent(mContext, uri, mTranscript, mPhoneNume);
                mContext.startActivity(intent);
            } catch (Exception ex) {
                if (VVM.DEBUG) Log.v("VVM", "!!!MediaScannerConnection exception: " + ex);
            } finally {
                mConn.disconnect();
                mContext = null;
            }
        }
    }
    
    /**
     * Copy VM attachment to SD card under "VVM" folder to make it
     * available for external application.
     * @param context
     * @param fileName
     * @param attachment uri from AttachmentProvider
     * @throws IOException
     */
    public static void saveFileToMediaStore(Context context, String fileName, String attachment, 
            String msg_text, String mPhone_num) throws IOException {

        FileOutputStream os = null;
        InputStream is = null;
        
        try {
            // Uses a fixed VVM/TEMP folder on external storage. An existing folder is emptied
            // first, so only the most recently forwarded file stays there.
            final File tmpDir = new File(Environment.getExternalStorageDirectory()
                    + "/VVM/TEMP/");
            
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdirs()) {
                    // handleForwardToException matches this exact message to show the
                    // SD-card-not-mounted toast, so change both together.
                    throw new IOException("Fails to create temp directory");
                }
            } else {
                FileUtils.cleanDirectory(tmpDir);
            }
            
            final File attachmentFile = new File(tmpDir, fileName);
            
            // The output file is created before the attachment Uri is checked, so with a null
            // attachment an empty file already exists when the IOException is thrown.
            os = new FileOutputStream(attachmentFile);
            
            if (attachment != null) {
                is = context.getContentResolver().openInputStream(Uri.parse(attachment));
            } else {
                throw new IOException("attachmentUri null");
            }
            
            IOUtils.copy(is, os);
            
            // connect() only starts the scan. Its result arrives later in MediaScannerNotifier,
            // which launches the share intent; this method returns without waiting.
            MediaScannerNotifier client = new MediaScannerNotifier(context,
                                                                   attachmentFile.getAbsolutePath(),
                                                                   msg_text, mPhone_num);
            if (client.mConn != null) {
                if (VVM.DEBUG) Log.d("VVM", "Connecting to MediaScannerConnection");
                client.mConn.connect();
            }
        } finally {
            if (os != null) {
                os.close();
            }
            
            if (is != null) {
                is.close();
            }
        }
    }

    private static Intent buildForwardToIntent(Context context, Uri mediaFile, 
                String body, String fromNumber) {
        // The send intent carries the scanned media Uri as EXTRA_STREAM. The subject is the
        // forward_to_subject text, a space, then fromNumber, for example "<subject text>
        // 15551234567".
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/amr");
        
        intent.putExtra(Intent.EXTRA_STREAM, mediaFile);
        final StringBuilder subject = new StringBuilder(context
                .getString(R.string.forward_to_subject));
        subject.append(" ");
        subject.append(fromNumber);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
        
        // The body goes under both EXTRA_TEXT and the "sms_body" key, and neither is set when body
        // is null.
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra("sms_body", body);
        }
        
        return intent;
    }
    
    /**
     * Gives toast message according to exception type.
     * @param context
     * @param ex Exception
     */
    public static void handleForwardToException(Context context, Exception ex) {
        String text;
        // The class name must match exactly, so subclasses of FileNotFoundException get the
        // generic message. The next branch compares the message, ignoring case, with the text
        // saveFileToMediaStore throws; a null message falls through, because
        // equalsIgnoreCase(null) is false.
        if (ex.getClass().getName().equalsIgnoreCase("java.io.FileNotFoundException")) {
            text = context.getString(R.string.forward_to_cannot_be_forwarded);
        } else if ("Fails to create temp directory".equalsIgnoreCase(ex.getMessage())) {
            text = context.getString(R.string.forward_to_sd_card_not_mount);
        } else {
            text = context.getString(R.string.forward_to_failed);
        }
        
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Sort index for message queries: 0 date, 1 sender, 2 length, 3 read state; any other value
     * falls back to date. Every non-date order ends with DATE DESC as a tiebreaker, so rows with
     * equal keys list newest first.
     */
    public static String getQuerySortOrder(int sorting) {
        String order;
        
        switch (sorting) {
            case 0: {
                // Date
                order = "DATE DESC";
                break;
            }
            case 1: {
                // Sender
                order = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, DATE DESC";
                break;
            }
            case 2: {
                // Duration
                order = "LENGTH DESC, DATE DESC";
                break;
            }
            case 3: {
                // Status
                order = "READ ASC, DATE DESC";
                break;
            }
            default: {
                // Date by default
                order = "DATE DESC";
                break;
            }
        }
        
        return order;
    }
    
    /**
     * Uses the same indices as getQuerySortOrder for grouped rows, with latestUnread DESC as the
     * key and tiebreaker in place of DATE DESC. For 3, (msgCount > 0) evaluates to 1 or 0, so DESC
     * puts groups with a positive msgCount first.
     */
    public static String getGroupSortOrder(int sorting) {
        String order;
        
        switch (sorting) {
            case 0: {
                // Date
                order = "latestUnread DESC";
                break;
            }
            case 1: {
                // Sender
                order = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, latestUnread DESC";
                break;
            }
            case 2: {
                // Duration
                order = "LENGTH DESC, latestUnread DESC";
                break;
            }
            case 3: {
                // Status
                order = "(msgCount > 0)  DESC, latestUnread DESC";
                break;
            }
            default: {
                // Date by default
                order = "latestUnread DESC";
                break;
            }
        }
        
        return order;
    }
    
    public static void disableStrictMode() {
        StrictModeHelper.getInstance().disableStrictMode();
    }
    
    public static String getDayOfMonthSuffix(final int n) {
        // 11, 12 and 13 are checked before the last-digit switch because they take "th" even
        // though they end in 1 to 3. Examples: 21 gives "st", 22 "nd", 23 "rd", 12 "th".
        if (n >= 11 && n <= 13) {
            return "th";
        }
        
        switch (n % 10) {
            case 1:
            return "st";
            
            case 2:
            return "nd";
            
            case 3:
            return "rd";
            
            default: {
                return "th";
            }
        }
    }
}

/*
 * Lets the user rename an existing voicemail greeting by uploading its audio again under a new
 * label. onCreate fills the text field from the launching intent's label extra, and onResume looks
 * up that greeting's row in the Greetings content-provider table. Every edit re-validates the
 * field to enable Save. Save runs the name checks, copies the greeting audio to a temporary file
 * and hands it to MailService. Step callbacks on the registered listener delete the old row and
 * report the outcome to the handler, which also runs a 90-second timeout and finishes the activity
 * with a result.
 */
package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ProgressDialog;
import com.valsaro.vvm.application.activity.utils.StatusBarUtils;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.service.MailService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class RenameGreetingActivity extends BaseVVMServiceProfileRetryActivity implements TextWatcher, View.OnClickListener
{
    private static final String TAG = RenameGreetingActivity.class.getCanonicalName();

    /**
     * Intent extra keys; the label key also carries the new name back in the result intent on
     * success.
     */
    private static final String EXTRA_INTENT_GREETING_ID = "com.valsaro.vvm.intent.extra.GREETING_ID";
    private static final String EXTRA_INTENT_GREETING_LABEL = "com.valsaro.vvm.intent.extra.GREETING_LABEL";

    /**
     * Greetings table of the app's content provider; every lookup, existence check and delete in
     * this class goes through this URI.
     */
    private Uri GREETING_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");

    private TextInputEditText mLabel;
    private Button mButton;
    /**
     * Label the activity was launched with; stays null when the extra is missing or empty, which
     * skips both the row lookup and the unchanged-name check.
     */
    String oldGreetingName;
    /**
     * Kept so a new error toast can cancel the one still showing.
     */
    Toast incorrectNameMessage;
    private final String ELLIPSIS = "\u2026";

    /**
     * Starts empty and is replaced in onResume; if it stays empty its contentUri is null, and
     * copySoundToExternalStorage then throws.
     */
    GreetingsActivity.GreetingInfo greetingInfo = new GreetingsActivity.GreetingInfo();

    /**
     * Together with the files directory and TEMP_GREETING_NAME this gives the temp path, e.g.
     * <filesDir>/greetings/greeting.amr.
     */
    private final String GREETING_FOLDER_NAME = "/greetings/";
    private final String TEMP_GREETING_NAME = "greeting.amr";

    /**
     * Created with the no-argument Handler constructor on the thread that builds the activity, so
     * listener callbacks posted through it are handled there.
     */
    NetworkOperationHandler mHandler = new NetworkOperationHandler();
    private final NetworkOperationListener mMsgListener = new NetworkOperationListener();

    /**
     * Casts the context to Activity, so it must be called with an Activity context; the result
     * comes back to that activity with request code 0.
     */
    public static void actionRenameGreeting(Context context, String greetingId, String greetingLabel) {
        Intent intent = new Intent(context, RenameGreetingActivity.class);
        intent.putExtra(EXTRA_INTENT_GREETING_ID, greetingId);
        intent.putExtra(EXTRA_INTENT_GREETING_LABEL, greetingLabel);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_name_greetings);

        new StatusBarUtils().updateStatusBarColorLightEditMode(this);
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.setupChangePinActionbar();

        // Registered for the activity's lifetime and removed in onDestroy.
        MessagingControllerListeners.addListener(mMsgListener);

        mButton = (Button) actionBarHelper.getActionBar().findViewById(R.id.nextButton);
        mButton.setVisibility(View.VISIBLE);
        // onClick tells this button apart from the cancel button by view id.
        InstrumentationCallbacks.setOnClickListenerCalled(mButton, this);
        mButton.setText(R.string.save);

        mLabel = (TextInputEditText)findViewById(R.id.greetingName);
        mLabel.addTextChangedListener(this);

        AppCompatImageButton cancelButton = (AppCompatImageButton) actionBarHelper.getActionBar().findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.ic_actionbar_white_arrow);
        InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, this);

        //Hide the selection view
        findViewById(R.id.selection).setVisibility(View.GONE);

        final Intent intent = getIntent();
        if (intent != null) {
            String label = intent.getStringExtra(EXTRA_INTENT_GREETING_LABEL);
            if (!TextUtils.isEmpty(label)) {
                // setText fires afterTextChanged before oldGreetingName is assigned, so that first
                // validation lacks the unchanged-name check; the validation in onResume runs with
                // it.
                mLabel.setText(label);
                oldGreetingName = label;
            }
        }

        setTitle(R.string.renameGreeting_title);
    }

    /**
     * Left empty; the action bar is set up in onCreate through setupChangePinActionbar.
     */
    @Override
    protected void setupActionBar() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (oldGreetingName != null) {
            // Re-queried on every resume so contentUri, greetingId and isActive match the current
            // row.
            greetingInfo = getGreetingInfo(oldGreetingName);
        }
        validateFields();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }

    private void validateFields() {
        // Save is enabled only when the required-field check passes and the trimmed text differs
        // from the original label. For example, original "Work" and typed " Work " trims to
        // "Work", so the button stays disabled.
        boolean allset = Utility.requiredFieldValid(mLabel);

        if (oldGreetingName != null && allset) {
            allset = !getNewGreetingName().equals(oldGreetingName);
        }

        mButton.setEnabled(allset);
    }

    private void saveNewGreeting()
    {
        String label = getNewGreetingName();

        // Limit of 24 characters, counted after trimming.
        boolean validName = label.length() <= 24;

        if (!validName) {
            indicateIncorrectGreetingName(getString(R.string.incorrect_greeting_size), mLabel);
        } else {
            // Checks run in order: length, numbered default label, empty, reserved label, then
            // uniqueness in the table; each failure shows its own toast.
            boolean isNumberRbtValid = checkIfNumberIsvalid(label);
            if(!isNumberRbtValid) {
                indicateIncorrectGreetingName(getString(R.string.greeting_sync_invalid_greeting_name), mLabel);
            }
            else if(TextUtils.isEmpty(label)) {
                indicateIncorrectGreetingName(getString(R.string.empty_greeting_name_error_message), mLabel);
            }
            else {
                // Rejects a name equal to the configured greetings label, which falls back to the
                // greetings_label string.
                validName = !label.equals(ConfigProviderManager.getDeviceConfig().greetingsLabel(getString(R.string.greetings_label)));
                if (validName) {
                    // An unchanged name is accepted without the table check; any other name must
                    // have no row in the table.
                    validName = (oldGreetingName != null && label.equals(oldGreetingName)) || isGreetingNameAvailable(label);
                    if (validName) {
                        Intent intent = getIntent();
                        if(intent != null){
                            renameGreeting(greetingInfo, label);
                        }
                        return;
                    }
                }
                // Reached when the name equals the reserved label or is already taken.
                indicateIncorrectGreetingName(getString(R.string.incorrect_greeting_name, label), mLabel);
            }
        }
    }

    /**
     * Shows a centered long toast, then moves the cursor to the end of the field and asks for the
     * soft keyboard so the user can correct the name.
     */
    private void indicateIncorrectGreetingName(final String message, EditText editText) {
        if (null != incorrectNameMessage) {
            incorrectNameMessage.cancel();
        }
        incorrectNameMessage = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        incorrectNameMessage.setGravity(Gravity.CENTER, 0, 0);

        // getView can return null, and then the text-centering step is skipped.
        TextView v = incorrectNameMessage.getView() == null ? null
                : (TextView) incorrectNameMessage.getView().findViewById(android.R.id.message);
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
        incorrectNameMessage.show();

        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @NonNull
    private boolean checkIfNumberIsvalid(String label) {
        if(label.matches(getString(R.string.greetings_default_label) + " \\d+")){
            try {
                Integer.parseInt(label.substring(label.lastIndexOf(" ")+1));
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextButton:
                saveNewGreeting();
                break;
            case R.id.cancelButton:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        VVMLog.d("VVM_Analytics", "RenameGreetingActivity.java:onStart start session");
        // Analytics session started here and ended in onStop.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VVMLog.d("VVM_Analytics", "RenameGreetingActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessagingControllerListeners.removeListener(mMsgListener);
        // Dismisses any progress dialog and drops a pending timeout, so no message reaches a
        // destroyed activity.
        mHandler.clean();
    }

    /**
     * Returns true when no row has this label, and also when the query yields a null cursor.
     */
    private boolean isGreetingNameAvailable(String label) {
        boolean retValue = true;

        ContentResolver resolver = RenameGreetingActivity.this.getContentResolver();
        Cursor cursor = resolver.query(GREETING_URI,
                new String[]{"LABEL"}, "LABEL=?",
                new String[]{label}, null);
        if (cursor != null) {
            retValue = cursor.getCount() == 0;
            cursor.close();
        }

        return retValue;
    }

    /**
     * Returns an empty GreetingInfo when the label is null or no row matches; only the first
     * matching row is read, and an ACTIVE value of 1 means active.
     */
    private GreetingsActivity.GreetingInfo getGreetingInfo(String label) {

        GreetingsActivity.GreetingInfo result = new GreetingsActivity.GreetingInfo();
        Cursor cursor = null;
        if (label != null) {
            cursor = getContentResolver().query(GREETING_URI, null,
                    "LABEL=?", new String[]{label}, null);
        } else {
            VVMLog.e(TAG, "getGreetingInfo failed (label is null)!");
        }

        if (cursor != null) {
            if (cursor.moveToNext()) {
                final int columnIndexAttachmentUri = cursor.getColumnIndex("CONTENT_URI");
                final int columnIndexActive = cursor.getColumnIndex("ACTIVE");
                final int columnIndexMsgID = cursor.getColumnIndex("MSG_ID");
                result.contentUri = cursor.getString(columnIndexAttachmentUri);
                result.greetingId = cursor.getString(columnIndexMsgID);
                result.label = label;
                result.isActive = cursor.getShort(columnIndexActive) == 1;
            }
            cursor.close();
        }

        return result;
    }

    private void renameGreeting(GreetingsActivity.GreetingInfo greetingInfo, String label) {
        VVMLog.d(TAG, "uploading renamed greeting: " + label);
        if (greetingInfo != null) {
            // Timeout and progress dialog start before the copy. If the copy throws, the exception
            // is only logged, so the operation ends when the 90-second timeout reports failure.
            mHandler.renameGreetingOperationStarted();
            String tempGreetingUri = getFilesDir().getAbsolutePath() + GREETING_FOLDER_NAME;
            try {
                copySoundToExternalStorage(tempGreetingUri);
                // Passes the temp file path, the new label and the active flag; the outcome
                // arrives later through NetworkOperationListener step callbacks.
                MailService.actionRenameGreeting(getApplicationContext(), tempGreetingUri + TEMP_GREETING_NAME, label, greetingInfo.isActive);
            } catch (IOException ex){
                VVMLog.e(TAG, "error renaming greeting", ex);
            }
        }
    }

    /**
     * Removes the original greeting's local row by its MSG_ID; called when step 1 of the rename
     * succeeds.
     */
    private void deleteGreeting() {
        VVMLog.d(TAG, "delete old greeting");
        String[] args = new String[]{
                greetingInfo.greetingId
        };
        getContentResolver().delete(GREETING_URI,
                "MSG_ID = ?",
                args);
    }

    private String getNewGreetingName() {
        // Trimmed, so leading and trailing spaces never count toward validation, the 24-character
        // limit or the result label.
        return mLabel.getText().toString().trim();
    }

    /**
     * Copies the current greeting's audio into a temporary file
     * inside the given directory
     *
     * @param tempGreetingUri directory path for the temporary greeting file
     * @throws java.io.IOException IOException
     */
    private void copySoundToExternalStorage(final String tempGreetingUri) throws IOException {
        VVMLog.d(TAG, "copySoundToExternalStorage");
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            final File recDirectory = new File(tempGreetingUri);
            // A new directory is created if missing; an existing one is emptied, so the temp file
            // is always the only file there.
            if (!recDirectory.exists()) {
                if (!recDirectory.mkdirs()) {
                    throw new IOException("Fails to create temp directory");
                }
            } else {
                FileUtils.cleanDirectory(recDirectory);
            }
            final File tempGreeting = new File(recDirectory, TEMP_GREETING_NAME);
            // The output file is created before contentUri is checked, so a null URI leaves an
            // empty file behind and throws.
            outputStream = new FileOutputStream(tempGreeting);
            if (greetingInfo.contentUri != null) {
                inputStream = getContentResolver().openInputStream(Uri.parse(greetingInfo.contentUri));
                IOUtils.copy(inputStream, outputStream);
            } else {
                throw new IOException("attachmentUri null");
            }
        } catch (FileNotFoundException exception) {
            VVMLog.e(TAG, exception.toString(), exception);
            throw exception;
        } finally {
            // Both streams are closed whether the copy succeeded or threw.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }


    /**
     * Runs the rename operation's UI state on its looper thread: the progress dialog, the pending
     * timeout and which operation is in progress.
     */
    private class NetworkOperationHandler extends Handler {

        private final String TAG = NetworkOperationHandler.class.getSimpleName();

        /**
         * For the completion message arg1 holds the success flag (1 or 0); for the timeout message
         * arg1 holds the operation type.
         */
        private static final int MSG_RENAME_GREETING_COMPLETED = 1;
        private static final int MSG_DATA_CONNECT_TIMEOUT = -1;

        private static final int NETWORK_OP_TYPE_UNKNOWN = 0;
        private static final int NETWORK_OP_TYPE_RENAME_GREETING = 1;

        /**
         * Set to the rename type while an upload is pending and reset to unknown afterwards, so a
         * late completion or timeout is ignored.
         */
        private int mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
        private ProgressDialog mProgressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_CONNECT_TIMEOUT:
                    onNetworkOperationTimeout(msg.arg1);
                    break;
                case MSG_RENAME_GREETING_COMPLETED:
                    onRenameGreetingOperationCompleted(msg.arg1 == 0 ? false : true);
                    break;
                default:
                    VVMLog.w(TAG, "Unknown message received: " + msg.what);
                    break;
            }
        }

        private void onNetworkOperationTimeout(int operationType) {
            VVMLog.d(TAG, "onNetworkOperationTimeout");
            // A timeout posted for an operation that is no longer current is dropped.
            if (mCurrentNetworkOpType != operationType) {
                VVMLog.d(TAG, "Ignoring. Network operation type received: "
                        + operationType + " current: " + mCurrentNetworkOpType);
                return;
            }

            switch (operationType) {
                case NETWORK_OP_TYPE_RENAME_GREETING:
                    onRenameGreetingOperationCompleted(false);
                    break;
                default:
                    VVMLog.d(TAG, "DATA_CONNECT_TIMEOUT_MSG received with unknown type="
                            + operationType);
            }

            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
        }

        /**
         * Only acts while a rename is current: it cancels the timeout, shows the outcome, sets
         * RESULT_OK with the new label or RESULT_CANCELED, and finishes.
         */
        private void onRenameGreetingOperationCompleted(boolean increase) {
            VVMLog.d(TAG, "onRenameGreetingOperationCompleted: " + increase);
            if (mCurrentNetworkOpType == NETWORK_OP_TYPE_RENAME_GREETING) {
                removeMessages(MSG_DATA_CONNECT_TIMEOUT);
                mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
                if (increase) {
                    onNetworkOperationSuccess(R.string.rename_greeting);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_INTENT_GREETING_LABEL, getNewGreetingName());
                    setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    onNetworkOperationFail(R.string.rename_greeting_failed);
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                }
                finish();
            }
        }

        private void onNetworkOperationSuccess(int resMsg) {
            VVMLog.d(TAG, "onNetworkOperationSuccess");
            // The toast appears only if a dialog is showing, so after clean() an outcome shows no
            // toast.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(resMsg) + ' ' + getString(R.string.complete),
                        Toast.LENGTH_LONG);
                toast.show();
                mProgressDialog = null;
            }
        }

        private void onNetworkOperationFail(int resMsg) {
            VVMLog.d(TAG, "onNetworkOperationFail");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(resMsg), Toast.LENGTH_LONG);
                toast.show();
                mProgressDialog = null;
            }
        }

        public void renameGreetingOperationStarted() {
            VVMLog.d(TAG, "renameGreetingOperationStarted");
            // Drops any earlier timeout before scheduling a new one; 90000 ms is 90 seconds.
            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
            Message msg = obtainMessage(MSG_DATA_CONNECT_TIMEOUT);
            mCurrentNetworkOpType = NETWORK_OP_TYPE_RENAME_GREETING;
            msg.arg1 = mCurrentNetworkOpType;
            sendMessageDelayed(msg, 90000L);
            showDialog(getString(R.string.rename_greeting));
        }

        public void renameGreetingOperationCompleted(boolean increase) {
            VVMLog.d(TAG, "renameGreetingOperationCompleted");
            // Posted rather than called directly, so the completion runs on the handler's thread
            // in order with the timeout.
            Message msg = obtainMessage(MSG_RENAME_GREETING_COMPLETED);
            msg.arg1 = increase ? 1 : 0;
            sendMessage(msg);
        }

        private void showDialog(final CharSequence initialMessage) {
            // Dialog text is the given message with a trailing ellipsis character; any dialog
            // already showing is dismissed first.
            StringBuilder message = new StringBuilder(initialMessage).append(ELLIPSIS);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = new ProgressDialog();
            mProgressDialog.setMessage(message.toString());
            mProgressDialog.show(getSupportFragmentManager(), mProgressDialog.getTag());
        }

        /**
         * Resets all handler state; called from onDestroy.
         */
        private void clean() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
            removeMessages(MSG_DATA_CONNECT_TIMEOUT);
        }
    }

    private class NetworkOperationListener extends MessagingListener {
        /**
         * Uses the handler's class name, so listener logs appear under the same tag as the
         * handler's.
         */
        private String TAG = NetworkOperationHandler.class.getSimpleName();

        @Override
        public void renameGreetingCompleted(Account account, int step) {
            VVMLog.d(TAG, "renameGreetingCompleted: step = " + step);
            switch (step) {
                // Step 1 success removes the old row; step 3 success reports the rename as done.
                // Other steps are ignored.
                case 1:
                    deleteGreeting();
                    break;
                case 3:
                    mHandler.renameGreetingOperationCompleted(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void renameGreetingFailed(Account account, int step) {
            VVMLog.d(TAG, "renameGreetingFailed: step = " + step);
            switch (step) {
                // Step 0 failure ends the operation as failed. Step 2 failure, when the old
                // greeting cannot be deleted, is only logged and does not end the operation.
                case 0:
                    mHandler.renameGreetingOperationCompleted(false);
                    break;
                case 2:
                    VVMLog.e(TAG, "can not delete old greeting");
                    break;
                default:
                    break;
            }
        }
    }
}

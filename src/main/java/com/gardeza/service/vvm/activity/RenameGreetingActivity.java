/*
 * Lets the user rename an existing voicemail greeting whose current label comes in the launching
 * intent. onResume looks that label up in the provider's Greetings table to get the content URI,
 * message id and active flag. The Save button is enabled only while the trimmed text passes
 * Utility.requiredFieldValid and differs from the old label. On save, the greeting audio is copied
 * to a temp file on external storage and passed to MailService with the new label, while the
 * handler shows a progress dialog and arms a 90-second timeout. MessagingController callbacks
 * delete the old row, then report success or failure through the handler, which sets the result
 * and finishes.
 */
package com.gardeza.service.vvm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.activity.GreetingsActivity.GreetingInfo;
import com.gardeza.service.vvm.service.MailService;
import com.valsaro.apache.commons.io.FileUtils;
import com.valsaro.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RenameGreetingActivity extends ActionBarActivity implements TextWatcher, View.OnClickListener {

    private final String TAG = RenameGreetingActivity.class.getName();
    /**
     * Kept so each new error toast cancels the one still showing instead of queuing behind it.
     */
    Toast incorrectNameMessage;
    /**
     * Greetings table of the VVM provider, queried by LABEL and deleted from by MSG_ID.
     */
    private Uri GREETING_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");
    private Button mButton;
    private EditText mLabel;
    /**
     * Stays null when the label extra is missing or empty; then onResume skips the lookup and
     * validateFields skips the must-differ check.
     */
    String oldGreetingName;

    NetworkOperationHandler mHandler = new NetworkOperationHandler();
    private final NetworkOperationListener mMsgListener = new NetworkOperationListener();
    private MessagingController msgController = null;

    private final String ELLIPSIS = "\u2026";
    /**
     * Starts as an empty GreetingInfo so renameGreeting never receives null; if no lookup fills
     * it, contentUri stays null and the copy step throws.
     */
    GreetingInfo greetingInfo = new GreetingInfo();

    /**
     * orgContext must be an Activity, or the cast throws ClassCastException. The caller gets
     * request code 0 back with RESULT_OK and the new label extra, or RESULT_CANCELED when the
     * rename fails.
     */
    static public void actionRenameGreeting(
            Context orgContext,
            String greetingId,
            String lable) {
        Intent i = new Intent(orgContext, RenameGreetingActivity.class);
        i.putExtra("com.valsaro.vvm.intent.extra.GREETING_ID", greetingId);
        i.putExtra("com.valsaro.vvm.intent.extra.GREETING_LABEL", lable);
        ((Activity) orgContext).startActivityForResult(i, 0);
    }


    @Override
    protected void onCreate(Bundle card) {
        super.onCreate(card);
        setContentView(R.layout.account_setup_name_greetings);

        msgController = MessagingController.getInstance(getApplicationContext());
        // Registration is paired with removeListener in onDestroy, so callbacks stop reaching this
        // instance once it is destroyed.
        msgController.addListener(mMsgListener);

        mButton = ((Button) findViewById(R.id.next));
        mButton.setVisibility(View.VISIBLE);
        mButton.setOnClickListener(this);
        mButton.setText(R.string.save);

        mLabel = (EditText) findViewById(R.id.greetingName);
        mLabel.addTextChangedListener(this);

        // Update header text
        ((TextView) findViewById(R.id.name_greeting_message)).setText(R.string.renameGreeting_text);

        // prev button same as cancel button
        Button cancelBttn = (Button) findViewById(R.id.prev);
        cancelBttn.setText(R.string.cancel);
        cancelBttn.setOnClickListener(this);

        // hide radio button
        View radioButton = findViewById(R.id.selection);
        radioButton.setVisibility(View.GONE);

        Intent i = getIntent();
        if (i != null) {
            String label = i.getStringExtra("com.valsaro.vvm.intent.extra.GREETING_LABEL");

            if (!TextUtils.isEmpty(label)) {
                mLabel.setText(label);
                oldGreetingName = label;
            }
        }

        setTitle(R.string.renameGreeting_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up again on every resume, so the info matches the provider row as it is now.
        if (oldGreetingName != null) {
            greetingInfo = getGreetingInfo(oldGreetingName);
        }
        validateFields();
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBarHelper aBar = getActionBarHelper();
        aBar.clearActionButtons();
        aBar.setupDefaultActionBar();
    }

    public void afterTextChanged(Editable s) {
        validateFields();
    }

    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // Do Nothing
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }


    /**
     * For an old label "Work", typing " Work " trims to "Work" and disables Save, while "Home"
     * enables it.
     */
    private void validateFields() {
        boolean enabled = Utility.requiredFieldValid(mLabel);
        if (oldGreetingName != null && enabled) {
            String newGreetingName = getNewGreetingName();
            if (!newGreetingName.equals(oldGreetingName)) {
                enabled = true;
            } else {
                enabled = false;
            }
        }

        mButton.setEnabled(enabled);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.next:
                String newGreetingName = getNewGreetingName();

                // A name that trims to empty gets a centered toast. The cursor then moves to the
                // end of the field and the soft keyboard is requested so the user can type again.
                if (TextUtils.isEmpty(newGreetingName)) {
                    if (incorrectNameMessage != null) {
                        incorrectNameMessage.cancel();
                    }
                    incorrectNameMessage = Toast.makeText(getApplicationContext(), getString(R.string.empty_greeting_name_error_message, newGreetingName), Toast.LENGTH_LONG);
                    incorrectNameMessage.setGravity(Gravity.CENTER, 0, 0);
                    TextView tv = (TextView) incorrectNameMessage.getView().findViewById(android.R.id.message);
                    if (tv != null) {
                        tv.setGravity(Gravity.CENTER);
                    }
                    incorrectNameMessage.show();

                    mLabel.setSelection(mLabel.getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mLabel, InputMethodManager.SHOW_IMPLICIT);
                } else if (
                        newGreetingName.equals(getString(R.string.greetings_label))
                                || (!((oldGreetingName != null) && newGreetingName.equals(oldGreetingName)) && !isGreetingNameAvailable(newGreetingName))
                        ) {
                    // Reached when the name equals the reserved greetings label, or differs from
                    // the old label and already exists in the provider. Keeping the old label
                    // skips the availability query, because its own row would always match.
                    if (incorrectNameMessage != null) {
                        incorrectNameMessage.cancel();
                    }
                    incorrectNameMessage = Toast.makeText(getApplicationContext(), getString(R.string.incorrect_greeting_name, newGreetingName), Toast.LENGTH_LONG);
                    incorrectNameMessage.setGravity(Gravity.CENTER, 0, 0);
                    TextView tv = (TextView) incorrectNameMessage.getView().findViewById(android.R.id.message);
                    if (tv != null) {
                        tv.setGravity(Gravity.CENTER);
                    }
                    incorrectNameMessage.show();

                    mLabel.setSelection(mLabel.getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mLabel, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Renames with the info from the last onResume lookup, not a fresh query.
                    Intent i = getIntent();
                    if (i != null) {
                        renameGreeting(greetingInfo, newGreetingName);
                    }
                }
                break;

            case R.id.prev:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("VVM_Analytics", "RenameGreetingActivity.java:onStart start session");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VVM_Analytics", "RenameGreetingActivity.java:onStop end session");
        FlurryAgent.onEndSession(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        msgController.removeListener(mMsgListener);
        // Clears the dialog and any pending timeout so neither outlives the activity.
        mHandler.clean();//remove progress bar cleanly
    }


    /**
     * A name counts as available when no Greetings row has that LABEL; a null cursor also counts
     * as available.
     */
    private boolean isGreetingNameAvailable(String newGreetingName) {
        Cursor c = getContentResolver().query(GREETING_URI, new String[]{"LABEL"}, "LABEL=?", new String[]{newGreetingName}, null);
        boolean available = true;
        if (c != null) {
            available = (c.getCount() == 0);
            c.close();
        }
        return available;
    }

    /**
     * Only the first matching row is read; with no match or a null label the returned info keeps
     * its default fields.
     */
    private GreetingInfo getGreetingInfo(String label) {
        GreetingInfo info = new GreetingInfo();
        Cursor c = null;
        if (label != null) {
            c = getContentResolver().query(GREETING_URI, null, "LABEL=?", new String[]{label}, null);
        } else {
            Log.e(TAG, "getGreetingInfo failed (label is null)!");
        }
        if (c != null) {
            if (c.moveToNext()) {
                int col_index = c.getColumnIndex("CONTENT_URI");
                int col_Active = c.getColumnIndex("ACTIVE");
                int col_msg_id = c.getColumnIndex("MSG_ID");

                info.contentUri = c.getString(col_index);
                info.greetingId = c.getString(col_msg_id);
                info.label = label;
                // ACTIVE is read as a short and treated as active only when it equals 1.
                info.isActive = (c.getShort(col_Active) == 1);
            }
            c.close();
        }
        return info;
    }


    /**
     * The progress dialog and timeout start before the copy. If the copy throws IOException it is
     * only logged, and the dialog stays until the 90-second timeout reports failure.
     */
    private void renameGreeting(GreetingInfo greetingInfo, String label) {
        Log.d(TAG, "upload new greeting");
        if (greetingInfo != null) {
            mHandler.renameGreetingOperationStarted();//start progress bar
            try {
                copySoundToExternalStorage();
                // MailService gets the temp file path, not the provider content URI, along with
                // the new label.
                MailService.actionRenameGreeting(getApplicationContext(), TEMP_GREETING_PATH + TEMP_GREETING_NAME, label, greetingInfo.isDriveSmart, greetingInfo.isActive);
            } catch (IOException e) {
                Log.e(TAG, "error renaming greeting");
                e.printStackTrace();
            }
        }
    }

    private void deleteGreeting() {
        Log.d(TAG, "delete old greeting");
        // Uses the MSG_ID from the last lookup; it runs when the listener reports step 1.
        getContentResolver().delete(GREETING_URI, "MSG_ID = ?", new String[]{greetingInfo.greetingId});
    }

    private String getNewGreetingName() {
        return mLabel.getText().toString().trim();
    }


    /**
     * Step codes as handled here: completed step 1 deletes the old row and step 3 ends the
     * operation successfully. Failed step 0 ends it with failure, and failed step 2 is only
     * logged. Other steps are ignored.
     */
    private class NetworkOperationListener extends MessagingListener {

        private String TAG = NetworkOperationHandler.class.getSimpleName();

        @Override
        public void renameGreetingCompleted(Account account, int step) {
            Log.d(TAG, "renameGreetingCompleted: step = " + step);
            switch (step) {
                case 1:
                    deleteGreeting();
                    break;
                case 3:
                    // Goes through mHandler so the dialog, toast and finish run on the main thread
                    // that created the handler.
                    mHandler.renameGreetingOperationCompleted(true);//task complete
                    break;
                default:
                    break;
            }
        }

        @Override
        public void renameGreetingFailed(Account account, int step) {
            Log.d(TAG, "renameGreetingFailed: step = " + step);
            switch (step) {
                case 0:
                    mHandler.renameGreetingOperationCompleted(false);
                    break;
                case 2:
                    Log.e(TAG, "can not delete old greeting");
                    break;
            }
        }
    }

    /**
     * Message what -1 is the timeout, carrying the operation type in arg1. What 1 is completion,
     * with arg1 set to 1 for success or 0 for failure.
     */
    private class NetworkOperationHandler extends Handler {

        private final String TAG = NetworkOperationHandler.class.getSimpleName();
        // 0 = no operation, 1 = rename in progress
        private int mCurrentNetworkOpType = 0;

        private ProgressDialog mProgressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: // operation timeout
                    int type = msg.arg1;
                    onNetworkOperationTimeout(type);
                    break;
                case 1: // rename completed
                    onRenameGreetingOperationCompleted(msg.arg1 != 0);
                    break;
                default:
                    Log.w(TAG, "Unknown message received: " + msg.what);
            }
        }

        private void onNetworkOperationTimeout(int type) {
            Log.d(TAG, "onNetworkOperationTimeout");
            // A timeout armed for an operation that has already ended, or for a different type, is
            // dropped.
            if (mCurrentNetworkOpType != type) {
                Log.d(TAG, "Ignoring. Network operation type received: " + type + " current: " + mCurrentNetworkOpType);
                return;
            }

            switch (type) {
                case 1:
                    onRenameGreetingOperationCompleted(false);
                    break;
                default:
                    Log.d(TAG, "DATA_CONNECT_TIMEOUT_MSG received with unknown type=" + type);
            }

            mCurrentNetworkOpType = 0;
        }

        private void onRenameGreetingOperationCompleted(boolean result) {
            Log.d(TAG, "onRenameGreetingOperationCompleted: " + result);
            // Acts only while a rename is in progress, so a completion after the timeout, or a
            // second completion, is ignored. Removing -1 cancels the pending timeout.
            if (mCurrentNetworkOpType == 1) {
                removeMessages(-1);
                mCurrentNetworkOpType = 0;
                if (result) {
                    onNetworkOperationSuccess(R.string.rename_greeting);
                    Intent intent = new Intent();
                    // The label returned to the caller is the field text trimmed at completion
                    // time.
                    intent.putExtra("com.valsaro.vvm.intent.extra.GREETING_LABEL", getNewGreetingName());
                    setResult(RESULT_OK, intent);
                } else {
                    onNetworkOperationFail(R.string.rename_greeting_failed);
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                }
                finish();
            }
        }

        private void onNetworkOperationSuccess(int type) {
            Log.d(TAG, "onNetworkOperationSuccess");
            // The toast shows only if the dialog still exists, so a second call does nothing.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getString(type) + " " + getString(R.string.complete), Toast.LENGTH_LONG)
                        .show();
                mProgressDialog = null;
            }
        }

        private void onNetworkOperationFail(int type) {
            Log.d(TAG, "onNetworkOperationFail");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(type), Toast.LENGTH_LONG).show();
                mProgressDialog = null;
            }
        }

        public void renameGreetingOperationStarted() {
            Log.d(TAG, "renameGreetingOperationStarted");

            // Any earlier timeout is removed first, so at most one is pending.
            removeMessages(-1);
            final Message msg = obtainMessage(-1);

            mCurrentNetworkOpType = 1;
            // arg1 = 1 lets onNetworkOperationTimeout match this timeout against
            // mCurrentNetworkOpType.
            msg.arg1 = mCurrentNetworkOpType;

            sendMessageDelayed(msg, 90000);//time out after 90 seconds

            showDialog(getString(R.string.rename_greeting));

        }

        public void renameGreetingOperationCompleted(boolean success) {
            Log.d(TAG, "renameGreetingOperationCompleted");
            Message msg = obtainMessage(1);
            // Encoded as 1 or 0 and decoded in handleMessage with arg1 != 0.
            msg.arg1 = success ? 1 : 0;
            sendMessage(msg);
        }

        private void showDialog(CharSequence message) {
            StringBuilder str = new StringBuilder(message);
            str.append(ELLIPSIS);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Indeterminate and not cancelable, so the user cannot dismiss it. Only completion,
            // timeout or clean closes it.
            mProgressDialog = ProgressDialog.show(RenameGreetingActivity.this, "", str.toString(), true, false, null);
        }

        private void clean() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mCurrentNetworkOpType = 0;
            removeMessages(-1);
        }
    }


    /**
     * Built once per instance from the external storage root; the directory and file name together
     * form the path passed to MailService.
     */
    private final String TEMP_GREETING_PATH = Environment.getExternalStorageDirectory() + "/VVM/TEMP/";
    private final String TEMP_GREETING_NAME = "greeting.amr";

    private void copySoundToExternalStorage() throws IOException {
        Log.d(TAG, "copySoundToExternalStorage");
        InputStream is = null;
        FileOutputStream os = null;
        File tmpDir = new File(TEMP_GREETING_PATH);

        try {
            // An existing temp directory is emptied first, so it holds only the greeting being
            // renamed.
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdirs())
                    throw new IOException("Fails to create temp directory");
            } else
                FileUtils.cleanDirectory(tmpDir);

            File tmpFile = new File(tmpDir, TEMP_GREETING_NAME);
            os = new FileOutputStream(tmpFile);

            // This check runs after the output file is created, so a null URI leaves an empty temp
            // file behind.
            if (greetingInfo.contentUri == null)
                throw new IOException("attachmentUri null");

            is = getContentResolver().openInputStream(Uri.parse(greetingInfo.contentUri));
            IOUtils.copy(is, os);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Rethrown after the stack trace so renameGreeting's IOException handler still sees
            // it.
            throw e;
        } finally {
            // Both streams are closed in finally on success and failure; the output is closed
            // first.
            if (os != null)
                os.close();
            if (is != null)
                is.close();
        }

    }
}

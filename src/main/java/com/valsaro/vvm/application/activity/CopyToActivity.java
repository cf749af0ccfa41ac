/*
 * Screen that copies one voicemail audio file to a directory and file name the user chooses. The
 * attachment URI arrives in the vm_uri extra, the directory field starts at the public Downloads
 * folder, and the Save button stays enabled only while both fields pass validation. Pressing Save
 * first makes sure write-storage permission is held, asking through a dialog and the permission
 * manager when it is not. doSave then passes the work to VoicemailsUtility.saveVoicemail and turns
 * its result or exception into a toast.
 */
package com.valsaro.vvm.application.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionManager;
import com.valsaro.vvm.application.permissions.ResultListener;

import java.io.IOException;

public class CopyToActivity extends BaseVVMServiceProfileRetryActivity implements TextWatcher {

    private static final String AUDIO_SUFFIX = ".amr";

    private EditText fileNameText;
    private EditText saveDirectoryText;
    private Button saveButton;
    private Button cancelButton;

    private String vmUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.copyto);

        // Null if the launching intent left out the extra; it is passed to saveVoicemail
        // unchanged.
        vmUri = getIntent().getStringExtra("vm_uri");

        saveButton = (Button) findViewById(R.id.save);
        cancelButton = (Button) findViewById(R.id.cancel);
        // Without the permission, the dialog's primary button starts the permission request, and
        // no save happens until it is granted. With the permission, the save runs at once.
        InstrumentationCallbacks.setOnClickListenerCalled(saveButton, v -> {
            if (!isPermissionGranted()) {
                new ConfirmationDialogBuilder(this).setMessage(getText(R.string.save_permission_dialog))
                        .setPrimaryButtonClickListener(() -> checkPermissionAndSave())
                        .setShowSecondaryButton(false).create().show();
            } else {
                doSave();
            }
        });
        InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        fileNameText = (EditText) findViewById(R.id.file_name_text);
        saveDirectoryText = (EditText) findViewById(R.id.save_directory_text);
        saveDirectoryText.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());

        // Both fields use this activity as their watcher, so any edit re-runs validateFields.
        fileNameText.addTextChangedListener(this);
        saveDirectoryText.addTextChangedListener(this);

        
    }

	private boolean isPermissionGranted() {
		return PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Only a true result goes on to doSave; a denial or an exception ends quietly and leaves the
	 * screen open. The save is posted to the UI thread because it reads views and shows toasts.
	 */
	private void checkPermissionAndSave() {
		PermissionManager.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, new ResultListener<Boolean>(){
			@Override
			public void onException(Exception ex) {
			}
			@Override
			public void onResult(Boolean value) {
				if (value) {
					CopyToActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							doSave();
						}
					});
				}
			}
		});
	}

	private void showToastAndFinish(int msgId) {
		Toast.makeText(CopyToActivity.this, getString(msgId), Toast.LENGTH_SHORT).show();
		finish();
	}

	protected void doSave() {
		// Guards against calls made before onCreate has bound the fields.
		if (fileNameText == null || saveDirectoryText == null) {
			return;
		}

		String directory = saveDirectoryText.getText().toString();
		String fileName = fileNameText.getText().toString();

		// The suffix check is case-sensitive: note becomes note.amr, note.amr stays as it is, and
		// note.AMR becomes note.AMR.amr.
		if (!fileName.endsWith(AUDIO_SUFFIX)) {
			fileName += AUDIO_SUFFIX;
		}

		try {
			//Save audio file
			VoicemailsUtility.SaveError err = VoicemailsUtility.saveVoicemail(this, directory, fileName, vmUri, false);
			// Every outcome except FILE_EXIST closes the screen after showing its toast.
			switch (err) {
                case MISSING_DIRECTORY:
                    showToastAndFinish(R.string.copy_to_directory_not_exist);
                    break;
                case MEDIA_NOT_MOUNTED:
                    showToastAndFinish(R.string.copy_to_sd_card_not_mount);
                    break;
                case NOT_ENOUGH_SPACE:
                    showToastAndFinish(R.string.copy_to_not_enough_room);
                    break;
                // The screen stays open so the user can choose another name.
                case FILE_EXIST:
                    Toast.makeText(CopyToActivity.this, getString(R.string.copy_to_file_name_already_exists), Toast.LENGTH_SHORT).show();
                    break;
                case NONE:
                    showToastAndFinish(R.string.copy_to_successful);
                    break;
            }
		}
		catch (IOException exception){
			VVMLog.e("VVM", "CopyToActivity exception", exception);
			handleException(exception);
		}

	}

	private void handleException(Exception ex) {
		VVMLog.e("VVM", "CopyToActivity", ex);
		// Matching the exact class name means only FileNotFoundException itself, not a subclass,
		// gets the cannot-be-forwarded message.
		String errorMessage = ex.getClass().getName().equalsIgnoreCase("java.io.FileNotFoundException") ? getString(R.string.copy_to_cannot_be_forwarded) : getString(R.string.copy_to_failed);

		Toast.makeText(
				CopyToActivity.this,
				errorMessage,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Re-checks on resume, so the button state matches the fields, including the prefilled
		// directory, before any edit is made.
		validateFields();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here
	}

    public void afterTextChanged(Editable s) {
        validateFields();
    }

	public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here
    }

    /**
     * Save is enabled only when both fields pass Utility.requiredFieldValid. saveButton must
     * already be set; onCreate sets it before adding the watchers.
     */
    private void validateFields() {
        boolean allFieldsValid = Utility.requiredFieldValid(fileNameText) &&
                Utility.requiredFieldValid(saveDirectoryText);

        saveButton.setEnabled(allFieldsValid);
    }

    @Override
    protected void onStart() {

        super.onStart();
        VVMLog.d("VVM_Analytics", "CopyToActivity.java:onStart start session");
        // Paired with onEndSession in onStop, so each visible period forms one analytics session.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }

	@Override
	protected void onStop() {

        super.onStop();
        VVMLog.d("VVM_Analytics", "CopyToActivity.java:onStop end session");
		ExternalLogger.onEndSession(this);
	}
}

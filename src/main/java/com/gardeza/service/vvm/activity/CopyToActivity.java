/*
 * Copies a voicemail attachment, given as a content URI string in the vm_uri extra, to a file on
 * external storage. The screen has a file name field and a directory field prefilled with the
 * external storage root. Every text change and each resume re-check that both fields are filled
 * and enable Save to match. doSave checks that the directory exists, that storage is mounted and
 * that there is room, then streams the content into directory/name.amr. Failed checks and a
 * successful copy close the activity with a toast, while an existing file or a failed copy shows a
 * toast and leaves it open for another try.
 */
package com.gardeza.service.vvm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.valsaro.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyToActivity extends ActionBarActivity implements TextWatcher{
	
	private String vmUri;
	private EditText fileNameText;
	private EditText saveDirectoryText;
	private Button saveButton;
	private Button cancelButton;
	/**
	 * Created once in onCreate and reused, so repeated attempts with an existing name show the
	 * same toast.
	 */
	private Toast fileAlreadyExistsToast;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copyto);
		
		Intent intent = getIntent();
		vmUri = intent.getStringExtra("vm_uri");
		
		saveButton = (Button) findViewById(R.id.save);
		cancelButton = (Button) findViewById(R.id.cancel);
		
	    saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
	    
	    cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	    
	    fileNameText = (EditText) findViewById(R.id.file_name_text);
	    saveDirectoryText = (EditText) findViewById(R.id.save_directory_text);
	    saveDirectoryText.setText(Environment.getExternalStorageDirectory().getPath());
	    
	    fileNameText.addTextChangedListener(this);
	    saveDirectoryText.addTextChangedListener(this);
	    
	    fileAlreadyExistsToast = Toast.makeText(this, getString(R.string.copy_to_file_name_already_exists), Toast.LENGTH_SHORT);
	}
	
	protected void doSave() {
		// Returns silently if either field was not found in the layout.
		if(fileNameText == null || saveDirectoryText == null)
			return;
		
		String saveDirectory = saveDirectoryText.getText().toString();
		// A missing directory ends the activity; the else branch keeps the remaining steps from
		// running.
		if(!isDirectoryExist(saveDirectory)){
			Toast toast = Toast.makeText(this, getString(R.string.copy_to_directory_not_exist), Toast.LENGTH_SHORT);
		    toast.show();
		    finish();
		}else{
			// check media is mounted and enough space
			try{
				if(!isMediaMounted()) {
					Toast toast = Toast.makeText(this, getString(R.string.copy_to_sd_card_not_mount), Toast.LENGTH_SHORT);
				    toast.show();
				    finish();
					return;
				}
				// Measuring the source reads the whole stream once, and the copy below opens it
				// again.
				if(!hasEnoughSpace(saveDirectory, vmUri)) {
					Toast toast = Toast.makeText(this, getString(R.string.copy_to_not_enough_room), Toast.LENGTH_SHORT);
				    toast.show();
				    finish();
					return;
				}
			}catch(IOException e){
				if (VVM.DEBUG) {
					Log.e("VVM", "CopyToActivity hasEnoughSpace", e);
	            }
				handleException(e);
				finish();
				return;
			}
				
			String fileName = fileNameText.getText().toString();
			// The extension is added only when it is absent, so "msg" and "msg.amr" both give
			// msg.amr.
			if(!fileName.endsWith(".amr")){
				fileName += ".amr";
			}
			File destFile = new File(saveDirectory, fileName);
			// An existing file is never overwritten; the user sees a toast and can change the
			// name.
			if(destFile.exists()){
				if (fileAlreadyExistsToast != null) {
					fileAlreadyExistsToast.show();
		        }
			} else {
				FileOutputStream fos = null;
				InputStream fis = null;
				try {
					fos = new FileOutputStream(destFile);
					fis = getContentResolver().openInputStream(Uri.parse(vmUri));
					IOUtils.copy(fis, fos);
					Toast toast = Toast.makeText(this, getString(R.string.copy_to_successful), Toast.LENGTH_SHORT);
				    toast.show();
				    finish();
				} catch (FileNotFoundException e) {
					if (VVM.DEBUG) {
						Log.e("VVM", "CopyToActivity FileNoeFoundException vmUri=" + vmUri, e);
		            }
					handleException(e);
				} catch (IOException e) {
					if (VVM.DEBUG) {
						Log.e("VVM", "CopyToActivity Copy IOException", e);
		            }
					handleException(e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							if (VVM.DEBUG) {
								Log.e("VVM", "CopyToActivity Close IOException destFile="+destFile.getAbsolutePath());
				            }
							handleException(e);
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							if (VVM.DEBUG) {
								Log.e("VVM", "CopyToActivity Close IOException vmUri=" + vmUri, e);
				            }
							handleException(e);
						}
					}
				}  
			}
		}
	}
	
	/**
	 * Counts the bytes by reading the whole stream to its end in 1 KB chunks; a null stream gives
	 * 0. The running total is held in an int.
	 */
	private long byteCount(String uri) throws IOException{
		InputStream is = getContentResolver().openInputStream(Uri.parse(uri));
		int byteCount = 0;
		if(is != null){
			byte[] buffer = new byte[1024];
			try{
				int byteRead = 0;
				while((byteRead = is.read(buffer)) != -1){
					byteCount += byteRead;
				}
			}finally{
				if(is != null){
					try{
						is.close();
					}catch(IOException e){
						if (VVM.DEBUG) {
			                Log.e("VVM", "CopyToActivity", e);
			            }
					}
				}
			}
		}
		return byteCount;
	}
	
	private boolean isMediaMounted(){
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isDirectoryExist(String saveDirectory){
		final File directory = new File(saveDirectory);
		if(!directory.exists()){
			return false;
		}else{
			return true;
		}
	}
	
	
	/**
	 * Free space is the block size times the available blocks less a reserve of 4. For example,
	 * 4096-byte blocks with 10 available give 4096*6 = 24576 bytes, which fits a 20000-byte
	 * message but not a 30000-byte one. With fewer than 4 blocks free the product is negative, so
	 * the check fails.
	 */
	@SuppressWarnings("deprecation")
	private boolean hasEnoughSpace(String saveDirectory, String uri) throws IOException{
		StatFs stat = new StatFs(saveDirectory);
		if (stat != null) {
			// keep a small reserve of blocks free
			final long freeSpace = stat.getBlockSize()
					* (stat.getAvailableBlocks() - 4L);
			long byteCount = byteCount(uri);
			if (VVM.DEBUG) {
				Log.d("VVM", "CopyToActivity hasEnoughSpace freeSpace="
						+ freeSpace + " byteCount=" + byteCount);
			}

			if (freeSpace >= byteCount) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	private void handleException(Exception e) {
		if (VVM.DEBUG) {
            Log.e("VVM", "CopyToActivity", e);
        }
		
		String toastMessage;
		// Matches the exact class name, so only FileNotFoundException itself gets the
		// cannot-be-forwarded text; every other exception, its subclasses included, gets the
		// generic failure text.
		if (e.getClass().getName().equalsIgnoreCase("java.io.FileNotFoundException")) {
			toastMessage = getString(R.string.copy_to_cannot_be_forwarded);
        } else {
        	toastMessage = getString(R.string.copy_to_failed);
        }
		
		Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
	    toast.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Needed because the directory text is set before the watcher is attached, so the initial
		// state is checked here and not by afterTextChanged.
		validateFields();
		setupActionBar();
	}

	private void setupActionBar() {
		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.clearActionButtons();
		actionBarHelper.setupDefaultActionBar();
	}



	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Every edit to either field re-evaluates the Save button.
		validateFields();
	}
	
	private void validateFields() {
		// Save is enabled only when both fields pass Utility.requiredFieldValid; the directory is
		// checked only if the file name passes.
		boolean valid = Utility.requiredFieldValid(fileNameText) ? Utility.requiredFieldValid(saveDirectoryText) : false;
		saveButton.setEnabled(valid);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("VVM_Analytics", "CopyToActivity.java:onStart start session");
		// Paired with onEndSession in onStop, so each period from onStart to onStop is one
		// analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("VVM_Analytics", "CopyToActivity.java:onStop end session");
		FlurryAgent.onEndSession(this);
	}
}

/*
 * Runs the greeting step of account setup, where the user keeps the default greeting or records a
 * custom one with a label. Two checkable rows switch between the choices. Choosing custom builds a
 * VoicemailsPlayer and an AudioRecorder that share one handler. When a recording is long enough,
 * mGreetingRecorded is set, and validateFields uses it with the label to enable the done button. A
 * wake lock keeps the screen bright while recording, and during playback the proximity sensor can
 * raise a dialog that blocks keys. submit hands the label and the default flag to
 * AccountSetupController.
 */
package com.valsaro.vvm.application.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.activity.ActionBarHelper;
import com.valsaro.vvm.application.activity.AudioRecorder;
import com.valsaro.vvm.application.activity.CheckableDeleteRelativeLayout;
import com.valsaro.vvm.application.activity.VoicemailsHandler;
import com.valsaro.vvm.application.activity.VoicemailsPlayer;
import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.proximity.ProximitySensor;

public class RecordGreetingActivity extends AccountSetupBaseActivity implements TextWatcher {
    private EditText mLabel;
    private CheckableDeleteRelativeLayout mDefaultItem;
    private CheckableDeleteRelativeLayout mCustomItem;
    private View mCustomGreetingRecorder;
    /**
     * True only after a recording passes the length check; reset when a new recording starts, and
     * read by validation, the back-key path and the player setup.
     */
    private boolean mGreetingRecorded;
    /**
     * Cleared by submit through enableInput(false), after which validateFields returns at once so
     * later edits cannot change the done button.
     */
    private boolean mEnableInput = true;

    private AudioRecorder audioRecorder;

    private View mRecButton;

    private TextView mRecordingMessage;

    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mRecordSeekBar;
    private VoicemailsPlayer voiceMailsPlayer;
    private Button mBackButton;

    private ProximitySensor mProximitySensor;
    /**
     * Screen-bright wake lock, acquired when recording starts and released when it stops, on pause
     * and on destroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Non-null only while a key-blocking dialog exists; showScreenLockDialog creates one only when
     * this is null.
     */
    private Dialog mScreenLockDialog;

    
    /**
     * Starts this activity, putting the setup flag into the intent as a boolean extra.
     */
    public static void actionRecordGreeting(Context context, boolean isAccountSetup) {
        Intent i = new Intent(context, RecordGreetingActivity.class);
        i.putExtra("com.valsaro.vvm.intent.extra.IS_ACCOUNT_SETUP", isAccountSetup);
        context.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int versionCode = Utility.getVersionCode(this);

        if (versionCode < 20) {
            Utility.launchMarketIntent(this, "com.gardeza.service.vvm");
        }

        AccountSetupController controller = AccountSetupController.getInstance();
        getIntent();
        setContentView(R.layout.account_setup_record_greetings);

        mDefaultItem = (CheckableDeleteRelativeLayout) findViewById(R.id.setup_default_greeting_item);
        mCustomItem = (CheckableDeleteRelativeLayout) findViewById(R.id.setup_custom_greeting_item);
        mCustomGreetingRecorder = (View) findViewById(R.id.custom_greeting_recorder);

        mLabel = (EditText) findViewById(R.id.custom_title_edit);
        mLabel.addTextChangedListener(this);
        mRecordingMessage = (TextView) mCustomGreetingRecorder.findViewById(R.id.recorderStatusMessage);
        mRecButton = (View) mCustomGreetingRecorder.findViewById(R.id.recordButton);
        mButton = (Button) findViewById(R.id.next);
        mButton.setOnClickListener(controller);
        mRecordSeekBar = (SeekBar) mCustomGreetingRecorder.findViewById(R.id.progress);
        mCurrentTime = (TextView) mCustomGreetingRecorder.findViewById(R.id.currenttime);
        mTotalTime = (TextView) mCustomGreetingRecorder.findViewById(R.id.totaltime);

        // The default row only enables the done button when it becomes checked; when it is
        // unchecked, the custom row's listener decides the button state through validateFields.
        mDefaultItem.setOnCheckedChangeListener(new CheckableDeleteRelativeLayout.OnCheckedChangeListener() {

            @Override
            public void checked(CheckableDeleteRelativeLayout view, boolean isChecked) {
                VVMLog.d("RecordGreetingActivity", "Checked state changed for default to "+isChecked);
                ImageView radio = (ImageView) view.findViewById(R.id.default_greeting_radiobutton);
                radio.setImageResource(isChecked? R.drawable.radiobutton_white_on : R.drawable.radiobutton_dark_off);
                TextView title = (TextView) view.findViewById(R.id.default_greeting_item_title);
                title.setTextColor(RecordGreetingActivity.this.getResources().getColor(isChecked? android.R.color.white : R.color.heading_color));
                if (isChecked) {
                    toggleDoneButton(true);
                }
            }
            
        });
        // recordOrStop and playOrPause are toggles, so each is called only when that activity is
        // running; calling them when idle would start recording or playback instead of stopping
        // it.
        mDefaultItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Stop an ongoing recording
            	if (audioRecorder != null && audioRecorder.isRecording()) {
            		audioRecorder.recordOrStop();
            	}
            	// Stop playback of the recording
            	if (voiceMailsPlayer != null && voiceMailsPlayer.isPlaying()) {
            		voiceMailsPlayer.playOrPause();
            	}
                VVMLog.d("RecordGreetingActivity", "Default item clicked");
                toggleCustomEdit(false);
            }
        });

        // The default greeting is selected when the screen first opens.
        mDefaultItem.setChecked(true);
        // Checking custom rebuilds the recorder and revalidates. Switching to custom unchecks
        // default first, so with a label of "Home" and no recording the done button ends up
        // disabled.
        mCustomItem.setOnCheckedChangeListener(new CheckableDeleteRelativeLayout.OnCheckedChangeListener() {

            @Override
            public void checked(CheckableDeleteRelativeLayout view, boolean isChecked) {
                VVMLog.d("RecordGreetingActivity", "Checked state changed for custom to "+isChecked);
                setCustomPanelVisibility(isChecked);
                mLabel.requestFocus();
                if (isChecked) {
                    initCustomRecorder();
                    validateFields();
                }
            }
            
        });
        mCustomItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VVMLog.d("RecordGreetingActivity", "Custom item clicked");
                toggleCustomEdit(true);
            }
        });

        // The recorder panel starts hidden, and the custom row is shown in its place.
        setCustomPanelVisibility(false);
        controller.setState(3);
        mGreetingRecorded = false;
        
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT keeps the display on and bright while the lock is held, and
		// ON_AFTER_RELEASE keeps the screen on a little longer after release.
		mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");
        
		initProximitySensor();
    }

    private void initProximitySensor() {
		// The sensor is enabled only during playback through the player listener, and the dialog
		// is shown only if playback is still running when the sensor fires.
		mProximitySensor = new ProximitySensor(this, new ProximitySensor.Callback() {
			@Override
			public void sensorActivated() {
		        if (voiceMailsPlayer != null && voiceMailsPlayer.isPlaying())
		        	showScreenLockDialog();
			}

			@Override
			public void sensorDeactivated() {
				hideScreenLockDialog();
			}			
		});	
    }
    
    private void hideScreenLockDialog() {
    	if (null != mScreenLockDialog && mScreenLockDialog.isShowing()) {
			VVMLog.d("RecordGreetingActivity", "Dismiss block dialog");
			mScreenLockDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next activation builds a fresh
		// dialog.
		mScreenLockDialog = null;
    }

	private void showScreenLockDialog() {
        VVMLog.d("RecordGreetingActivity", "Create dialog to block keys");

        if (mScreenLockDialog != null) {
			VVMLog.e("RecordGreetingActivity", "mPlaybackInProximityDialog not null, skipping!");
		} else {
	        // Non-cancelable, so the back key cannot dismiss it while the phone is against the
	        // ear; only the sensor's deactivation hides it.
	        mScreenLockDialog = new AlertDialog.Builder(this).setCancelable(false).create();
	        mScreenLockDialog.setOwnerActivity(this);
	        mScreenLockDialog.show();
	        VVMLog.d("RecordGreetingActivity", "Dialog shown");
		}
	}

    private void initCustomRecorder() {
    	View playerPanel = mCustomGreetingRecorder.findViewById(R.id.recorder_player_panel);
    	ImageButton mPpButton = (ImageButton) mCustomGreetingRecorder.findViewById(R.id.playPauseButton);
    	ToggleButton mSpeakerButton = (ToggleButton) mCustomGreetingRecorder.findViewById(R.id.speakerButton);
		// Releases any player from an earlier custom selection before a new one replaces it.
		releasePlayer();
        voiceMailsPlayer = new VoicemailsPlayer(this, null, playerPanel);
        voiceMailsPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener() {

			@Override
			public void onPlayStart() {
				if (RecordGreetingActivity.this.mProximitySensor != null)
					RecordGreetingActivity.this.mProximitySensor.enable();
			}

			@Override
			public void onPlayStop() {
				if (RecordGreetingActivity.this.mProximitySensor != null)
					RecordGreetingActivity.this.mProximitySensor.disable();
			}

			@Override
			public void onPlayPause() {
				if (RecordGreetingActivity.this.mProximitySensor != null)
					RecordGreetingActivity.this.mProximitySensor.disable();
			}

			@Override
			public void onPlayCompleted() {
				if (RecordGreetingActivity.this.mProximitySensor != null)
					RecordGreetingActivity.this.mProximitySensor.disable();
			}

			@Override
			public void onPlayFailed() {
				if (RecordGreetingActivity.this.mProximitySensor != null)
					RecordGreetingActivity.this.mProximitySensor.disable();
			}        	
        });
    	VoicemailsHandler voicemailsHandler  = voiceMailsPlayer.getHandler();
		// The recorder gets the player and its handler, so recording and playback use the same
		// panel and buttons.
		audioRecorder = new AudioRecorder(this, playerPanel, mPpButton, mRecButton, voicemailsHandler, voiceMailsPlayer);
    	// If a greeting was already recorded, the player is pointed at the recording file so it
    	// can be replayed after the panel is rebuilt.
    	if (mGreetingRecorded) {
    	    voiceMailsPlayer.setContentUri("file://" + audioRecorder.getRecordingPath());
    	}
        audioRecorder.setAudioStopListener(new AudioRecorder.AudioRecorderListener() {
        	@Override
        	public void onStop() {
        		// A short recording leaves mGreetingRecorded false, clears the time labels,
        		// disables playback controls and shows a toast asking for a longer greeting.
        		if (audioRecorder != null && audioRecorder.isGreetingLongEnough()) { 
        			doGreetingsReady();
        		} else {
            		mCurrentTime.setText(R.string.default_time);
            		mTotalTime.setText(R.string.default_time);
            		mRecordSeekBar.setEnabled(false);
            		mPpButton.setEnabled(false);
            		mSpeakerButton.setEnabled(false);
            		makeGreetingLonger();
        		}
    			((TextView)mRecButton.findViewById(R.id.recordText)).setText(R.string.record_a_greeting);
    			mRecButton.findViewById(R.id.recordIcon).setBackgroundResource(R.drawable.recorder_start_recording_icon_selector);
        		mRecordingMessage.setText(null);
        		if (mWakeLock != null && mWakeLock.isHeld()) {
        			mWakeLock.release();
        			VVMLog.d("RecordGreetingActivity","onStop releasing wakelock");
        		}
        	};
        	
        	@Override
        	public void onRecord() {
        		VVMLog.d("RecordGreetingActivity", "onRecord");
        		mRecordSeekBar.setEnabled(true);
        		// Starting a new recording discards the ready state, so the done button stays
        		// disabled until this recording passes the length check.
        		mGreetingRecorded = false;
        		if (mButton != null) toggleDoneButton(false);
        		if (mBackButton != null) mBackButton.setEnabled(false);
        		mRecordingMessage.setText(R.string.account_setup_recording_message);
    			((TextView)mRecButton.findViewById(R.id.recordText)).setText(R.string.account_setup_stop_greetings_message);
    			mRecButton.findViewById(R.id.recordIcon).setBackgroundResource(R.drawable.recorder_stop_recording_icon_selector);
    			if (mWakeLock != null && ! mWakeLock.isHeld()) {
    				mWakeLock.acquire();
    				VVMLog.d("RecordGreetingActivity", "onRecord getting wakelock");
    			}
        	}
        });
		mRecButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if (audioRecorder != null) audioRecorder.recordOrStop();
	        }
	    });

		mPpButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				voiceMailsPlayer.playOrPause();
	        }
	    });

		// The checked value is ignored, and each change flips the player's speaker state, so the
		// toggle and the player must start out matching.
		mSpeakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				voiceMailsPlayer.toggleSpeakerPhone();
			}
		});
		// The speaker toggle stays disabled until a recording exists; setCustomPanelVisibility
		// enables it from mGreetingRecorded.
		mSpeakerButton.setEnabled(false); // initially disabled
    }

    /**
     * When the panel is shown, the custom row is hidden and the recorder takes its place, and the
     * playback controls and done button follow whether a greeting is recorded.
     */
    private void setCustomPanelVisibility(boolean isShown) {
        if (isShown) {
        	if (mCustomItem != null && mCustomGreetingRecorder != null) {
        		mCustomItem.setVisibility(View.GONE);
        		mCustomGreetingRecorder.setVisibility(View.VISIBLE);
    			ImageButton mPpButton = (ImageButton) mCustomGreetingRecorder.findViewById(R.id.playPauseButton);
    			ToggleButton mSpeakerButton = (ToggleButton) mCustomGreetingRecorder.findViewById(R.id.speakerButton);
        		mPpButton.setEnabled(mGreetingRecorded);
        		mSpeakerButton.setEnabled(mGreetingRecorded);
        		mRecordSeekBar.setEnabled(mGreetingRecorded);
        		toggleDoneButton(mGreetingRecorded);
        	}
        } else {
        	if (mCustomItem != null && mCustomGreetingRecorder != null) {
        		mCustomItem.setVisibility(View.VISIBLE);
        		mCustomGreetingRecorder.setVisibility(View.GONE);
        		toggleDoneButton(mGreetingRecorded);
        	}
        }
    }

    /**
     * A checked default row always enables the button; otherwise the given status decides.
     * Switching back to default enables it even though the hidden custom panel passes
     * mGreetingRecorded, which may be false.
     */
    private void toggleDoneButton(boolean status) {
    	if (mDefaultItem.isChecked()) {
    		mButton.setEnabled(true);
    	} else {
    		mButton.setEnabled(status);
    	}
    }

    /**
     * Default is set before custom, so the custom listener's validation sees default already
     * unchecked when custom is chosen.
     */
    private void toggleCustomEdit(boolean isChecked) {
    	VVMLog.d("RecordGreetingActivity", "Set default item to "+(!isChecked));
        mDefaultItem.setChecked(!isChecked);
        VVMLog.d("RecordGreetingActivity", "Set custom item to "+isChecked);
        mCustomItem.setChecked(isChecked);
    }

    /**
     * Called only when a stop passes the length check, then revalidates so the done button can
     * enable if a label is present.
     */
    private void doGreetingsReady() {
    	mGreetingRecorded = true;
    	validateFields();
    	if (mBackButton != null) mBackButton.setEnabled(true);
    }
    
	@Override
	public Dialog onCreateDialog(final int id) {
		AlertDialog d = null;
		// Dialog id 1 asks whether to leave and lose the recorded greeting; OK dismisses and
		// finishes, Cancel only dismisses. Any other id returns null.
		if (id == 1) {
			View v = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
			d = new AlertDialog.Builder(this).setView(v).create();
			final AlertDialog dialog = d;

			TextView tv = (TextView)v.findViewById(R.id.title);
			tv.setText(R.string.confirm_lost_greeting_title);
			tv = (TextView)v.findViewById(R.id.message);
			tv.setText(R.string.confirm_lost_greeting);

			v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			v.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});

			// Neither the back key nor an outside touch can close the dialog, so the user must
			// choose one of its buttons.
			d.setCancelable(false);
			d.setCanceledOnTouchOutside(false);

			d.show();
		}
		return d;
	}    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioRecorder != null) {
        	// The listener is cleared before stopping so that no stop callback reaches this
        	// activity's views while it is being destroyed.
        	audioRecorder.setAudioStopListener(null);
        	audioRecorder.stopRecorder();
        	audioRecorder = null;
        }
    	releasePlayer();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;;
		}
    }
    
    /**
     * Handle hardware keys that impact this activity.
     * 
     * BACK - Exit this activity, asking for confirmation first if a recorded greeting would be lost.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Back is always consumed here, so the default back handling never runs and
            // onExitRecording decides whether to confirm.
            case KeyEvent.KEYCODE_BACK:
                onExitRecording();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    private void onExitRecording() {
    	// With nothing recorded there is nothing to lose, so the activity finishes without asking.
    	if (mGreetingRecorded) {
    		showDialog(1);
    	} else {
    		finish();
    	}
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Revalidates on every resume so the done button matches the label and recording state.
        validateFields();
        setupActionBar();
        if (voiceMailsPlayer != null) {
        	// Paired with preservedRelease in onPause, so a player that exists survives pause and
        	// resume.
        	voiceMailsPlayer.restore();
        }
        // Registers with the audio controller and passes it the Bluetooth headset state stored in
        // preferences; onPause unregisters.
        AudioController audioController = AudioController.getInstance(this);
        audioController.registerActivity(this);
        Preferences preferences = Preferences.getPreferences(this);
        boolean isBluetoothConnected = preferences.getBTHeadsetConnected();
        audioController.setBluetoothHeadsetConnected(isBluetoothConnected);
    }

    @Override
    protected void setupActionBar() {
        ActionBarHelper mActionBarHelper = getActionBarHelper();
        mActionBarHelper.clearActionButtons();
        mActionBarHelper.setupDefaultNewActionBar();
    }

    @Override
	protected void onPause() {
		super.onPause();
		if (voiceMailsPlayer != null) {
			voiceMailsPlayer.preservedRelease();
		}
		// The wake lock is released on pause, so a recording that continues in the background does
		// not keep the screen on.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			setupActionBar();
		} 

		AudioController audioController = AudioController.getInstance(this);
		audioController.unregisterActivity(this);
	}

	@Override
    public void afterTextChanged(Editable s) {
        // Each edit to the label revalidates the done button.
        validateFields();
    }

    private void validateFields() {
        if (!mEnableInput) {
            return;
        }

        // The label must pass Utility's required-field check and must not be blank after trimming,
        // so "   " trims to empty and is invalid. A recorded greeting is also required.
        boolean valid = Utility.requiredFieldValid(mLabel)
        	&& !TextUtils.isEmpty(mLabel.getText().toString().trim());
        
        valid &= mGreetingRecorded;
        toggleDoneButton(valid);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used
    }

    @Override
    public boolean submit() {
    	boolean greetingReady = true;
        String label = mLabel.getText().toString().trim();
        // Submission succeeds when default is chosen, even with an empty label, or when a
        // non-blank label is present. With custom chosen and a blank label it returns false and
        // leaves input enabled.
        if (!TextUtils.isEmpty(label) || mDefaultItem.isChecked()) {
            // Locks the inputs before handing the choice to the controller, which also stops
            // validateFields from changing the done button.
            enableInput(false);
            AccountSetupController.getInstance().setGreetingLabel(label, mDefaultItem.isChecked());
        } else 
        	greetingReady = false;
        
        return greetingReady;
    }

    private void enableInput(boolean enable) {
        mEnableInput = enable;
        if (mBackButton != null) {
        	mBackButton.setEnabled(enable);
        }

        mLabel.setEnabled(enable);
        mLabel.setFocusableInTouchMode(enable);
        mRecButton.setEnabled(enable);
        if (enable) {
        	// Focus is requested only when enabling, so disabling does not pull the keyboard up.
        	mLabel.requestFocusFromTouch();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Listener registration is paired with unregisterListener in onStop, so the sensor listens
        // only while the activity is started.
        if (mProximitySensor != null)
        	mProximitySensor.registerListener();

    	VVMLog.d("VVM_Analytics", "RecordGreetingActivity.java:onStart start session");
		ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }     
    
    @Override
    protected void onStop() {
        super.onStop();
        if (mProximitySensor != null)
        	mProximitySensor.unregisterListener();

    	VVMLog.d("VVM_Analytics", "RecordGreetingActivity.java:onStop end session");
        // A recording in progress is toggled off when the activity is no longer visible.
        if (audioRecorder!=null && audioRecorder.isRecording()) {
        	audioRecorder.recordOrStop();
		}
		ExternalLogger.onEndSession(this);
    }

    private void makeGreetingLonger() {
    	Context context = getApplicationContext();
    	if (context != null) {
    		String text = context.getResources().getString(R.string.make_greeting_longer);
    		// Fills the string's format placeholder with the long value 1, using the application
    		// context so the toast does not hold this activity.
    		Toast.makeText(context, String.format(text, 1L), Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Releases the player and clears the field, so later null checks treat it as gone and
     * initCustomRecorder can build a new one.
     */
    private void releasePlayer() {
        if (voiceMailsPlayer != null) {
        	voiceMailsPlayer.release();
        	voiceMailsPlayer = null;
        }
    }

}

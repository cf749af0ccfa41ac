/*
 * Runs the voicemail inbox screen. Four fragments sit in one container: the flat list, the
 * grouped-by-sender list, the multi-delete picker and the play-all player; they are shown or
 * hidden by the saved list mode and by an optional action mode held in mCurrentMode. Sync progress
 * arrives through a broadcast receiver and a sync-status content query, which drive a spinner, a
 * status line and a 90-second UI timeout. Deletion has two phases: selected rows are flagged
 * pending in the message provider and an undo dialog appears, after which the rows are either
 * restored or removed. Sort order and mode are read from shared preferences on resume and written
 * back on pause or on change, and trial status is refreshed from local broadcasts between onStart
 * and onStop.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.VVMNotification;
import com.gardeza.service.vvm.activity.setup.WelcomeActivity;
import com.gardeza.service.vvm.audio.AudioController;
import com.gardeza.service.vvm.connectivity.Connectivity;
import com.gardeza.service.vvm.service.MailService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the navigation callback, which switches the list mode, and as the delete fragment's
 * listener, which either commits or abandons a multi-delete.
 */
public class MainActivity extends ActionBarActivity implements ActionBarHelper.OnNavigationListener,
		VoicemailsDeleteFragment.ActionFinishedListener {
    private static final String TAG = "MainActivity";

    /**
     * List's mode: 0 for all messages, 1 for grouped by sender.
     */
	private int mMode;
    /**
     * List's sort order: 0 by date, 1 alphabetically, 3 unviewed first.
     */
	private int mSortOrder;

    private ProgressBar mSyncSpinner;
    private TextView mSyncStatus;
    private TextView mTrialDaysLeftStatus;
    private TextView mNewTrialIndicator;

    private View mStatusBar;

    private BroadcastReceiver mSyncReceiver;
    private BroadcastReceiver mUserStatusReceiver;
    /**
     * Epoch milliseconds of the last successful sync. A value of 0 means none yet: onCreate then
     * starts a first sync, and syncCompleted treats it as a failed first sync.
     */
    private long mLastSynced;
    /**
     * Created with the activity on the UI thread, so the timeout runnable posted to it runs on
     * that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Pending timeout runnable. It is non-null only while a sync is waiting for its result or for
     * the timeout.
     */
    private Runnable mUiTimeoutTask;

    /**
     * Non-null only between registration in onStart and removal in onStop; the null checks keep
     * the controller from holding two copies.
     */
    private AudioController.SpeakerphoneStateChangeListener mSpeakerStateListener = null;

	private VoicemailListFragment mListFragment;
	private VoicemailsGroupSenderFragment mGroupSenderFragment;
	private VoicemailsDeleteFragment mDeleteFragment;
	private ListPlayerFragment mPlayerFragment;

	/**
	 * Navigation entries come from the navi_list array; their positions become mMode values in
	 * onNavigationItemSelected.
	 */
	private ArrayAdapter<CharSequence> mList;

	/**
	 * Null means the normal inbox. Otherwise it holds the delete or play-all mode, and
	 * updateActionBar, onBackPressed and onResume all branch on it.
	 */
	private ActionModeSupport mCurrentMode;

	/**
	 * Message table for the inbox; every update and delete below selects rows by MSG_ID.
	 */
	private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    /**
     * Read once in onCreate to recover LAST_SYNC_TIME.
     */
    private Uri SYNC_STATUS_URI = Uri.withAppendedPath(VVMConstants.SYNC_STATUS_PROVIDER_URI, "Inbox");

	/**
	 * On a SIM change, setup restarts at the welcome screen, and finish removes this inbox from
	 * the back stack.
	 */
	@Override
	protected void onSimSwap(Context context) {
		Intent welcome_intent = new Intent(context,WelcomeActivity.class);
    	startActivity(welcome_intent);
    	finish();
	}
	/**
	 * Reuses the shared dialog_view layout as a one-button notice: cancel and its divider are
	 * hidden, and OK only dismisses. The caller must call show().
	 */
	private Dialog createOfflineDialog(){

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
		((TextView)dialogView.findViewById(R.id.title)).setText(R.string.offline_dialog_title);
		((TextView)dialogView.findViewById(R.id.message)).setText(R.string.offline_dialog_message);
		dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
		dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);
		dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        }
		});

		return dialog;
	}

	/**
	 * Uses the same one-button layout with an HTML message. The show-again flag is cleared when
	 * the dialog is built, not when it is dismissed, so it appears once even if OK is never
	 * tapped.
	 */
	private Dialog createWhatsNewDialog() {

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
		((TextView)dialogView.findViewById(R.id.title)).setText(R.string.whats_new_upgrade_title);

		((TextView)dialogView.findViewById(R.id.message)).setText(Html.fromHtml(getString(R.string.whats_new_upgrade_message_html)));
		((TextView)dialogView.findViewById(R.id.message)).setTextAppearance(this, R.style.WelcomeText);

		dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
		dialogView.findViewById(R.id.button_divider).setVisibility(View.GONE);
		dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();
	        }
		});

		// update the preferences so we dont display this again
		Preferences.getPreferences(this).setShouldShowWhatsNew(false);

		return dialog;
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * instated a timeout for an sync attempt that will fire the sync competed
	 * UI code if the timeout is reach before the inbox sync successful broadcast
	 * should be fired.
	 */
	private void startRefreshTimeout() {
	    // Replaces any pending timeout so only one runnable is queued. Without this, a sync
	    // restarted partway through could be ended early by the older timeout.
	    if (mUiTimeoutTask != null) {
	        cancelRefreshTimeout();
	    }
        // On expiry it toasts a failure and runs syncCompleted, which hides the spinner and,
        // through cancelRefreshTimeout, clears this field.
        mUiTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.sync_voicemails_failed,
                            Toast.LENGTH_SHORT).show();
                    syncCompleted();
                }
            };
        // allow 90 seconds before treating the sync as failed
        mHandler.postDelayed(mUiTimeoutTask, 90000);
	}

	/**
	 * used to stop the UI timer when we get a successful broadcast from the
	 * backend.
	 */
	private void cancelRefreshTimeout() {
        if (mUiTimeoutTask != null) {
            mHandler.removeCallbacks(mUiTimeoutTask);
            // Clearing the field lets the next start or cancel see that nothing is pending.
            mUiTimeoutTask = null;
        }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        // Special case for a delegated action, otherwise the Intent data is sticky when
        // an activity is restarted from a rotation
        Intent intent = getIntent();
        if ("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION".equals(intent.getAction())){
        	Log.d("VVM_Analytics", "MainActivity.java: reportEvent Entry via Multiple Notification");
			FlurryAgent.logEvent("Entry via Multiple Notification");
            intent.setAction(null);
        }

        Preferences.getPreferences(this).setIsNutComplete(true);

        setContentView(R.layout.main);

        // Removes fragments the framework restored after recreation before fresh instances are
        // added below, so the container does not end up with duplicate copies.
        clearFragments();
        mList = new ArrayAdapter<CharSequence>(this, R.layout.navi_subtitle_view,
        		android.R.id.text1, getResources().getStringArray(R.array.navi_list));
		mList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Navigation selections route to onNavigationItemSelected and then to applyInboxMode.
		this.setOnNavigationListener(this);

		// initialize the fragment classes
		mListFragment = new VoicemailListFragment();
		mGroupSenderFragment = new VoicemailsGroupSenderFragment();
		mDeleteFragment = new VoicemailsDeleteFragment();
		mDeleteFragment.setActionFinishedListener(this);
		// The player tells this activity when playback stops, and the play-all action mode ends so
		// the inbox bar returns.
		mPlayerFragment = ListPlayerFragment.getInboxInstance();
		mPlayerFragment.setPlayerListener(new ListPlayerFragment.PlayerListener() {
            @Override
            public void onPlayerStopped() {
                // quit Play mode
                endActionMode();
            }
		});

		// These status views must be bound before the sync-status query below, because syncStarted
		// and syncCompleted write to them.
		mSyncSpinner = (ProgressBar) findViewById(R.id.status_progress);
		mSyncStatus = (TextView) findViewById(R.id.status_message);
		mTrialDaysLeftStatus = (TextView) findViewById(R.id.status_message_trial_days);
		mNewTrialIndicator = (TextView) findViewById(R.id.status_message_new_trial);
		mStatusBar = findViewById(R.id.statusbar);

		// Listen for sync status messages to update spinner
		IntentFilter f = new IntentFilter();
		f.addAction("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS");
		f.addAction("com.valsaro.vvm.intent.action.SYNC_INBOX");

		mSyncReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS")) {
                    Log.d(TAG, "mSyncReceiver onReceive: intent was ACTION_SYNC_INBOX_STATUS");
                    // A missing extra counts as failure. On failure mLastSynced keeps its earlier
                    // value, so the status line still shows the older time; only when no sync has
                    // ever succeeded does syncCompleted report an error.
                    boolean successful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
                    if (successful) {
                        // Success!
                        mLastSynced = System.currentTimeMillis();
                    }
                    syncCompleted();
                } else if (intent.getAction().equals("com.valsaro.vvm.intent.action.SYNC_INBOX")) {
                    Log.d(TAG, "mSyncReceiver onReceive: intent was ACTION_SYNC_INBOX");
                    syncStarted();
                }
            }
		};
		// Registered on the activity for its whole life and unregistered in onDestroy.
		registerReceiver(mSyncReceiver, f);

		// Created here but registered only from onStart to onStop, through LocalBroadcastManager.
		mUserStatusReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        updateTrialStatus();
		    }
		};

        // Find the last sync status
		Cursor ssCursor = null;
        // Restores the spinner state from the stored status. LAST_SYNC_TIME 0 starts the spinner
        // and the timeout; any other value shows that time. If the query returns null or no rows,
        // neither happens and mLastSynced stays 0.
        try {
            ssCursor = getContentResolver().query(SYNC_STATUS_URI, null, null, null, null);
            if (ssCursor != null && ssCursor.moveToFirst()) {
                // Get the timestamp of the last successful backend sync
                mLastSynced = ssCursor.getLong(ssCursor.getColumnIndex("LAST_SYNC_TIME"));
                if (mLastSynced == 0) {
                    syncStarted();
                } else {
                    syncCompleted();
                }
            }
        } finally {
            // Close the cursor
            if (ssCursor != null) {
                // Closed in finally so the cursor is released even if reading the column throws.
                ssCursor.close();
            }
        }

		//Normal mode is default
		getSupportFragmentManager().beginTransaction().add(R.id.maincontainer, mDeleteFragment, "delete_fragment")
		.add(R.id.maincontainer, mPlayerFragment, "play_all_fragment")
		.add(R.id.maincontainer, mGroupSenderFragment, "group_fragment")
		.add(R.id.maincontainer, mListFragment, "inbox_fragment")
		.commit();

		// All four fragments were just added visible; applyInboxMode in onResume hides all but one
		// list.
		setTitle(com.gardeza.service.vvm.R.string.app_name);
		// Shows tutorial tip 2 until TutorialActivity records it as shown.
		checkTip();

		// A true syncOnStart extra suppresses the first sync below.
		boolean suppressSync = getIntent().getBooleanExtra("syncOnStart", false);
		Log.d(TAG, "onCreate: suppress sync is " + suppressSync);
		// Only a first-ever sync is triggered here. If the cursor also showed 0, syncStarted runs
		// twice, but startRefreshTimeout replaces the earlier timeout, so one stays pending.
		if (!suppressSync && (mLastSynced == 0)) {
		    /*
	         * The account is set up but we need to do the first sync
	         * because it hasn't been done previously.
	         */
		    startSync();
		}

		// These warnings are skipped while the SIM-switch flag is set. Offline takes priority, so
		// if both conditions apply only the offline dialog shows; a null Connectivity falls
		// through to the VVM check.
		if(!Preferences.getPreferences(this).isSimSwitch()) {
			Connectivity connect = Connectivity.getInstance(getApplicationContext());
			if(connect != null && !connect.isReadyToSync()){
				createOfflineDialog().show();
			}
			else if (!Preferences.getPreferences(this).isVVMEnabled()) {
	            // The factory can return null, which is logged and no dialog is shown.
	            final Dialog dialog = VVMDisabledDialogFactory.getDialog(this, getResources().getString(R.string.vvm_disabled_message));
	            if (dialog != null) {
	            	dialog.show();
	            } else {
	            	// This shouldn't be the case
	            	Log.d("MainActivity onCreate()", "Error - VVMDisabledDialogFactory.getDialog returned null");
	            }
			}
		}
    }

    /**
     * Spinner visibility serves as the sync flag: visible from syncStarted until syncCompleted.
     */
    public boolean isSyncing() {
        return mSyncSpinner.getVisibility() == View.VISIBLE;
    }

    /**
     * Ends a sync in the UI whether it succeeded, failed or timed out. A nonzero mLastSynced shows
     * the formatted time and clears only an INITIAL_INBOX_SYNC_ERROR activation error, leaving
     * other error names alone. A zero value records that error and toasts. Either way the timeout
     * is cancelled and the list fragment is told.
     */
    private void syncCompleted() {
        mSyncSpinner.setVisibility(View.GONE);
        if (mLastSynced != 0) {
            String lastSyncTime = FormatUtil.formatDateString(mLastSynced, this);
            String syncMessage = getString(R.string.status_refreshed, lastSyncTime);
            mSyncStatus.setText(syncMessage);

            // If we get a successful sync we need to clear the flag to take us out of error mode
            if (Preferences.getPreferences(this)
                    .getLatestActivationErrorName().equals(VVM.ErrorMessages.INITIAL_INBOX_SYNC_ERROR.name())) {
                Preferences.getPreferences(this).setLatestActivationErrorName(VVM.ErrorMessages.NO_ERROR);
            }
        } else {
            mSyncStatus.setText("");
            // No successful sync yet; record the error and warn the user
            Preferences.getPreferences(this).setLatestActivationErrorName(VVM.ErrorMessages.INITIAL_INBOX_SYNC_ERROR);
            Toast.makeText(this, R.string.sync_voicemails_failed, Toast.LENGTH_SHORT).show();
        }
        cancelRefreshTimeout();
        if (mListFragment != null) {
            mListFragment.syncCompleted();
        }
    }

	/**
	 * Updates the UI first, then asks MailService to sync; the backend's broadcasts reach
	 * mSyncReceiver and finish the cycle.
	 */
	private void startSync() {
        syncStarted();
        MailService.actionSyncInbox(this);
	}

	/**
	 * Shows the spinner and a status text ending in an ellipsis, then restarts the 90-second
	 * timeout.
	 */
	private void syncStarted() {
        mSyncSpinner.setVisibility(View.VISIBLE);
        mSyncStatus.setText(getString(R.string.status_refreshing) + "\u2026"); // ellipsis
        startRefreshTimeout();
        if (mListFragment != null) {
            mListFragment.syncStarted();
        }
	}

    private void checkTip() {
        // Show the tutorial tip if it hasn't been shown yet
        if (!TutorialActivity.isTipShown(this, 2)) {
            TutorialActivity.actionTutorial(this, 2);
        }
    }

    /**
     * The message notification is dismissed because the inbox is now visible.
     */
    @Override
    protected void onResume() {
    	super.onResume();
        Log.d(TAG, "OnResume");
        VVMNotification.actionDismissMessageNotification(this);
        // Mode and sort are reloaded only when no action mode is active, so returning during
        // delete or play-all keeps that screen instead of switching back to a list.
        if (mCurrentMode == null) {
            // Both keys live in the file that savePrefs writes.
            SharedPreferences mPrefs = getSharedPreferences("sortOrder", 0);
            //use date order
            mSortOrder = mPrefs.getInt("sortOrder", 0);
            // use default mode
            mMode = mPrefs.getInt("inboxMode", 0);
            Log.d(TAG, "Resume into mode " + mMode);

            applyInboxMode();
        }
        updateActionBar();
		// Registered on each resume and unregistered in onPause. The Bluetooth headset state is
		// taken from saved preferences.
		AudioController audioController = AudioController.getInstance(this);
		audioController.registerActivity(this);
		boolean isBtHeadsetConnected = Preferences.getPreferences(this).getBTHeadsetConnected();
		audioController.setBluetoothHeadsetConnected(isBtHeadsetConnected);
		// createWhatsNewDialog clears the flag, so later resumes skip this.
		if (Preferences.getPreferences(this).shouldShowWhatsNew()) {
			createWhatsNewDialog().show();
		}
    }

	/**
	 * Picks the bar by mode: the inbox bar when no mode is active, otherwise the bar for whichever
	 * fragment the mode shows. It runs on resume, on mode changes and when the speaker state
	 * changes.
	 */
	public void updateActionBar(){
		if(mCurrentMode==null){
			setUpInboxActionbar();
		} else if (mPlayerFragment.equals(mCurrentMode.viewFragment)){
			setUpPlayAllActionBar();
		} else if (mDeleteFragment.equals(mCurrentMode.viewFragment)){
			setUpDeleteMultipleActionbar();
		}
	}

	/**
	 * Rebuilds the inbox bar on every call; setOnClickListener replaces the earlier listeners
	 * instead of stacking them.
	 */
	private void setUpInboxActionbar(){
		Log.d(TAG,"setUpInboxActionbar");
		final ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.setupInboxActionBar();
        final View actionBarLayout  = actionBarHelper.getActionBar();
        if (actionBarLayout != null) {
	        View menuButton = actionBarLayout.findViewById(R.id.menuButton);
	        menuButton.setContentDescription(getString(R.string.menu_more));
	        // The menu button opens a new dialog on each tap, placed at the top with a transparent
	        // background and full width, which serves as the overflow menu.
	        menuButton.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
					final Dialog dialog = new Dialog(MainActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
				            new ColorDrawable(android.graphics.Color.TRANSPARENT));
		        	dialog.setContentView(R.layout.menu_inbox);
		        	final Window window = dialog.getWindow();
		        	WindowManager.LayoutParams wlp = window.getAttributes();
		        	wlp.gravity = Gravity.TOP;
		        	window.setAttributes(wlp);
		        	window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		        	// hide the option for the current sort order
		        	if(mSortOrder == 0){
		        		dialog.findViewById(R.id.menuSortDate).setVisibility(View.GONE);
		        		dialog.findViewById(R.id.sort_date_divider).setVisibility(View.GONE);
		        	}else{
		        		dialog.findViewById(R.id.menuSortDate).setVisibility(View.VISIBLE);
		        		dialog.findViewById(R.id.sort_date_divider).setVisibility(View.VISIBLE);
		        	}
		        	if(mSortOrder == 1){
		        		dialog.findViewById(R.id.menuSortAlphabetically).setVisibility(View.GONE);
		        		dialog.findViewById(R.id.sort_alpha_divider).setVisibility(View.GONE);
		        	}else{
		        		dialog.findViewById(R.id.menuSortAlphabetically).setVisibility(View.VISIBLE);
		        		dialog.findViewById(R.id.sort_alpha_divider).setVisibility(View.VISIBLE);
		        	}
		        	if(mSortOrder == 3){
		        		dialog.findViewById(R.id.menuSortUnview).setVisibility(View.GONE);
		        		dialog.findViewById(R.id.sort_unview_divider).setVisibility(View.GONE);
		        	}else{
		        		dialog.findViewById(R.id.menuSortUnview).setVisibility(View.VISIBLE);
		        		dialog.findViewById(R.id.sort_unview_divider).setVisibility(View.VISIBLE);
		        	}
		        	dialog.show();
		        	// Tapping the background outside the menu items closes the dialog.
		        	dialog.findViewById(R.id.dialogBackground).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
				        	dialog.dismiss();
						}
		        	});
		        	TextView menuRefresh = (TextView)dialog.findViewById(R.id.menuRefresh);
		        	menuRefresh.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
		        	menuRefresh.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
		                    dialog.dismiss();
		                    // Refresh starts a sync only when VVM is enabled; otherwise the
		                    // disabled dialog is shown.
		                    if(Preferences.getPreferences(MainActivity.this).isVVMEnabled()){
		                    	FlurryAgent.logEvent("Refresh menu option selected");
		                    	Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Refresh menu option selected");
		                    	startSync();
		                    } else {
		                        final Dialog dialog = VVMDisabledDialogFactory.getDialog(MainActivity.this, getResources().getString(R.string.vvm_disabled_message));
		                        if (dialog != null) {
		                        	dialog.show();
		                        } else {
		                        	// This shouldn't be the case
		                        	Log.d("MainActivity setUpInboxActionbar()", "Error - VVMDisabledDialogFactory.getDialog returned null");
		                        }
		                    }
						}
		        	});
		        	// Each sort entry dismisses the menu, logs an analytics event and calls
		        	// changeSort with its value: 1 alphabetical, 0 date, 3 unviewed.
		        	TextView sortAlpha = (TextView)dialog.findViewById(R.id.menuSortAlphabetically);
		        	sortAlpha.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
		        	sortAlpha.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
		                    dialog.dismiss();
		                    FlurryAgent.logEvent("Sort by Alphabet selected");
		                    Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Sort by Alphabet selected");
		                    changeSort(1);
						}
		        	});
		        	TextView sortDate = (TextView)dialog.findViewById(R.id.menuSortDate);
		        	sortDate.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
		        	sortDate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
		                    dialog.dismiss();
		                    FlurryAgent.logEvent("Sort by Date selected");
		                    Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Sort by Date selected");
		                    changeSort(0);
						}
		        	});
		        	TextView sortUnview = (TextView)dialog.findViewById(R.id.menuSortUnview);
		        	sortUnview.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
		        	sortUnview.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
		                    dialog.dismiss();
		                    FlurryAgent.logEvent("Sort by Unview selected");
		                    Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Sort by Unview selected");
		                    changeSort(3);
						}
		        	});
		        	TextView callVVM = (TextView)dialog.findViewById(R.id.menuCallVVM);
		        	callVVM.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
		        	callVVM.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
		                    dialog.dismiss();
		                    VoicemailsUtility.callVM(getApplicationContext());
						}
		        	});
		        	TextView settings = (TextView)dialog.findViewById(R.id.menuSettings);
		        	settings.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
		        	settings.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
		                    dialog.dismiss();
			                // open settings
			                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
			                startActivity(i);
						}
		        	});
				}
	        });
	        View deleteButton = actionBarLayout.findViewById(R.id.deleteButton);
	        // Delete and play-all are disabled when the flat list's adapter is empty. The count
	        // always comes from mListFragment, even while the grouped view is showing.
	        deleteButton.setEnabled(mListFragment.getListAdapter().getCount()!=0);
	        deleteButton.setContentDescription(getString(R.string.menu_delete_multiple));
	        deleteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FlurryAgent.logEvent("Multiple Delete Selected");
					Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Multiple Delete Selected");
					activateDeleteMode();
				}
	        });
	        View playAllButton = actionBarLayout.findViewById(R.id.playAllButton);
	        playAllButton.setEnabled(mListFragment.getListAdapter().getCount()==0?false:true);
	        playAllButton.setContentDescription(getString(R.string.menu_play_all_messages));
	        playAllButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Only the analytics event depends on mMode; play-all starts the same way in
					// both views.
					if (mMode == 0) {
						FlurryAgent.logEvent("Play All From All Message View");
						Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Play All From All Message View");
					} else if (mMode == 1) {
						FlurryAgent.logEvent("Play All From Group By Sender View");
						Log.d("VVM_Analytics", "MainActivity.java:onOptionsItemSelected Play All From Group By Sender View");
					}
					activatePlayMode();
				}
	        });
        }
	}

	/**
	 * The select-all icon and label reflect isAllSelected when the bar is built; a tap forwards
	 * the toggle to the delete fragment.
	 */
	private void setUpDeleteMultipleActionbar(){
		Log.d(TAG,"setUpDeleteMultipleActionbar");
		final ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.setUpInboxDeleteActionbar();
        final View actionBarLayout  = actionBarHelper.getActionBar();
        if (actionBarLayout != null) {
	        ImageButton selectAllButton = (ImageButton)actionBarLayout.findViewById(R.id.selectAllButton);
	        selectAllButton.setContentDescription(getString(R.string.select_all));
	        selectAllButton.setImageResource(mDeleteFragment.isAllSelected()?R.drawable.actionbar_select_all:R.drawable.actionbar_unselect_all);
	        selectAllButton.setContentDescription(mDeleteFragment.isAllSelected()?getString(R.string.unselect_all):getString(R.string.select_all));
	        selectAllButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDeleteFragment.selectAllToggle();
				}
	        });
        }
	}

	/**
	 * Unlike the other two builders, this one does not switch the helper's layout;
	 * activatePlayMode does that before startActionMode calls updateActionBar.
	 */
	private void setUpPlayAllActionBar(){
		Log.d(TAG,"setUpPlayAllActionBar");
		final ActionBarHelper actionBarHelper = getActionBarHelper();
		final View actionBarLayout  = actionBarHelper.getActionBar();
        if (actionBarLayout != null) {
	        View stopButton = actionBarLayout.findViewById(R.id.stopButton);
	        stopButton.setContentDescription(getString(R.string.stop));
	        stopButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	                Log.d(TAG, "Menu stop");
	                // Stopping fires the player listener set in onCreate, which ends the action
	                // mode.
	                mPlayerFragment.stopPlayer();
	            }
	        });

            ImageButton playPauseButton = (ImageButton) actionBarLayout.findViewById(R.id.playButton);
            playPauseButton.setContentDescription(getString(R.string.pause));
            // The icon reflects the playback state only when the bar is built; it changes again
            // only when updateActionBar runs.
            playPauseButton.setImageResource(mPlayerFragment.isPlaying() ? R.drawable.actionbar_pause : R.drawable.actionbar_play_all);
            playPauseButton.setContentDescription(mPlayerFragment.isPlaying() ? getString(R.string.pause) : getString(R.string.play));
            playPauseButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                	mPlayerFragment.togglePlayerState();
                }
            });

		    final ImageButton speakerButton = (ImageButton) actionBarLayout.findViewById(R.id.speakerButton);
		    final boolean isSpeakerOn =
		            AudioController.getInstance(getApplicationContext()).isSpeakerphoneOn();
		    speakerButton.setImageResource(
		            isSpeakerOn ? R.drawable.actionbar_speaker_on : R.drawable.actionbar_speaker_off);
		    speakerButton.setContentDescription(getString(R.string.player_speaker));
		    speakerButton.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		            Log.d(TAG, "Menu speaker");
		            // After the toggle, the icon is read back from the controller rather than
		            // flipped locally, so it follows the actual speakerphone state.
		            mPlayerFragment.toggleSpeakerPhone();
		            HashMap<String, String> params = new HashMap<String, String>();
		            params.put("where", "play all");
		            FlurryAgent.logEvent("Toggle speaker", params);
		            Log.d("VVM_Analytics", "ListPlayerFragment.java: reportEvent Toggle speaker" + " " +params);
		            speakerButton.setImageResource(AudioController.getInstance(MainActivity.this).isSpeakerphoneOn()
		                    ? R.drawable.actionbar_speaker_on
		                    : R.drawable.actionbar_speaker_off);
		        }
		    });
        }
	}

    /**
     * Reports this activity as the task root every time, whatever its real place in the task.
     */
    @Override
    public boolean isTaskRoot() {
        return true;
    }

    /**
     * commit writes synchronously; these keys are the ones onResume reads.
     */
    private void savePrefs() {
        SharedPreferences.Editor ed = getSharedPreferences("sortOrder", 0).edit();
        ed.putInt("sortOrder", mSortOrder);
        ed.putInt("inboxMode", mMode);
        ed.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "On pause");
        // Close out any pending deletion, if the user exits for any reason
        // (will be ignored if a deletion is not pending)
        UndoDialogFragment undoFragment = (UndoDialogFragment)getSupportFragmentManager()
                .findFragmentByTag("undo");
        if (undoFragment != null) {
            undoFragment.deleteAndGoAway();
        }
        // Saves mode and sort so the next onResume restores them, then releases the audio
        // controller registration made in onResume.
        savePrefs();
		AudioController.getInstance(this).unregisterActivity(this);
    }

	/**
	 * The item position becomes mMode directly, so navi_list must keep the flat list at position 0
	 * and the grouped list at 1.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, int itemId) {
		Log.d(TAG, "enter onNaviItemSelect, mode = " + itemPosition);
		mMode = itemPosition;
		applyInboxMode();
		Log.d(TAG, "exit onNaviItemSelect");
		return true;
	}

	/**
	 * Shows the flat or grouped fragment and hides the other three; any mode other than 1 shows
	 * the flat list. The player gets 2 in grouped mode and 0 otherwise. commitAllowingStateLoss
	 * lets the transaction go through after state has been saved, where commit would throw.
	 */
	private void applyInboxMode() {
		Log.d(TAG, "Enter applyInboxMode, mode = " + mMode + "," + (mMode == 1 ? "grouped" : "inbox"));
		Fragment toShow = (mMode == 1 ? mGroupSenderFragment : mListFragment);
		Fragment toHide = (mMode == 1 ? mListFragment : mGroupSenderFragment);
		Log.d(TAG,"To hide " +toHide +" to show " +toShow);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(toHide);
		ft.hide(mPlayerFragment);
		ft.hide(mDeleteFragment);
		ft.show(toShow);
		ft.commitAllowingStateLoss();
	    mPlayerFragment.setMode(mMode == 1 ? 2 : 0);
	    if (mStatusBar != null) {
	        mStatusBar.setVisibility(View.VISIBLE);
	    }
	    Log.d(TAG, "exit applyInboxMode");
	}

	/**
	 * Back press calls onStopActionMode, which ends the mode at once. The delete fragment's
	 * selection is reset only when the mode actually starts.
	 */
	private void activateDeleteMode(){
		ActionModeSupport s = new ActionModeSupport(){
			@Override
			public void onStopActionMode() {
				endActionMode();
			}
		};
		s.viewFragment = mDeleteFragment;
		s.titleId = com.gardeza.service.vvm.R.string.delete_label;
		s.subtitleId = com.gardeza.service.vvm.R.string.select_messages_to_delete;
		if(startActionMode(s)){
			mDeleteFragment.reset();
		}
	}

	/**
	 * Returns false if a mode is already active, so callers skip their start step. Otherwise
	 * mCurrentMode is set before updateActionBar so the mode's bar is chosen; the list is swapped
	 * for the mode's fragment, the title and subtitle are set and the status bar is hidden.
	 */
	private boolean startActionMode(ActionModeSupport s){
		boolean started = true;
		if(mCurrentMode!=null){
			Log.d(TAG, "Cannot start action mode when one is already active");
			started = false;
		} else {
			mCurrentMode = s;
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			// Hides the flat list when mMode is 0 and the grouped list otherwise.
			t.hide((mMode == 0?mListFragment:mGroupSenderFragment));
			t.show(s.viewFragment);
			t.commit();
			setTitle(s.titleId);
			setSubtitle(s.subtitleId);
		    if (mStatusBar != null) {
		        mStatusBar.setVisibility(View.GONE);
		    }
			updateActionBar();
		}
		return started;
	}

	/**
	 * applyInboxMode restores the list fragment and status bar and hides both mode fragments.
	 * mCurrentMode is cleared before updateActionBar so the inbox bar is rebuilt.
	 */
	public void endActionMode(){
		if(mCurrentMode==null){
			Log.d(TAG, "Cannot end action mode, none active");
		} else {
		    applyInboxMode();
			mCurrentMode = null;
			setTitle(com.gardeza.service.vvm.R.string.app_name);
			setSubtitle(null);
			Log.d(TAG,"endActionMode()");
			updateActionBar();
		}
	}

	/**
	 * The play-all layout is set on the helper before the mode starts. Back press stops the
	 * player, and the player's stop callback then ends the mode.
	 */
	private void activatePlayMode(){
	    Log.d(TAG, "activatePlayMode");
	    final ActionBarHelper actionBarHelper = getActionBarHelper();
	    if (actionBarHelper != null) {
	       actionBarHelper.setUpInboxPlayAllActionbar();
	    }
		ActionModeSupport s = new ActionModeSupport(){
			@Override
			public void onStopActionMode() {
				ListPlayerFragment f = (ListPlayerFragment)viewFragment;
				f.stopPlayer();
			}
		};
		s.viewFragment = mPlayerFragment;
		s.titleId = com.gardeza.service.vvm.R.string.app_name;
		s.subtitleId = com.gardeza.service.vvm.R.string.playing_all;
		if(startActionMode(s)){
			mPlayerFragment.play();
		}
	}

    // Register to detect speakerphone state changes
    private void registerSpeakerStateListener() {
        // The guard keeps one listener registered. onStart adds it and onStop removes it, so
        // speaker changes rebuild the bar only while the activity is started.
        if (mSpeakerStateListener == null) {
            mSpeakerStateListener = new AudioController.SpeakerphoneStateChangeListener() {
                @Override
                public void onSpeakerphoneStateChanged(boolean isOn) {
                    // Update the action bar
                    updateActionBar();
                }
            };
            AudioController.getInstance(this)
                    .addSpeakerphoneStateChangeListener(mSpeakerStateListener);
        }
    }

    // Unregister the listener
    private void unregisterSpeakerStateListener() {
        if (mSpeakerStateListener != null) {
            AudioController.getInstance(this)
                    .removeSpeakerphoneStateChangeListener(mSpeakerStateListener);
            mSpeakerStateListener = null;
        }
    }

	@Override
	public void onBackPressed() {
		// In a mode, back goes to that mode's stop handler instead of leaving the activity: delete
		// mode ends at once, and play-all stops the player first.
		if(mCurrentMode!=null){
			mCurrentMode.onStopActionMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Passes the new order to the three fragments that sort and persists it right away, so it
	 * survives even without an onPause.
	 */
	private void changeSort(int sort){
		mListFragment.setSortOrder(sort);
		mGroupSenderFragment.setSortOrder(sort);
		mPlayerFragment.setSortOrder(sort);
		mSortOrder = sort;
		savePrefs();
    }

	@Override
	public void onActionFinished() {
		Log.d(TAG, "Finish delete action");
		List<String> toDelete = mDeleteFragment.getSelectedMessageIds();
		prepareDelete(toDelete);
	}

	/**
	 * Builds an IN clause with one placeholder per id; for example, three ids give MSG_ID in
	 * (?,?,?) with the ids as arguments. Rows get DELETE_PENDING 1 instead of being removed, then
	 * the undo dialog opens and the mode ends.
	 */
	private void prepareDelete(List<String> toDelete) {
	    //Mark as deleting.
		StringBuilder sb = new StringBuilder();
		sb.append("MSG_ID in (");
		for (int i=0; i<toDelete.size(); i++){
			sb.append("?");
			if(i<(toDelete.size()-1)){
				sb.append(",");
			}
		}
		sb.append(")");
		Log.d(TAG,"Deletion: " +sb.toString());
		// A correctly sized array lets toArray fill it directly.
		String ids[] = new String[toDelete.size()];
		String selectedIds[] = toDelete.toArray(ids);
		Log.d(TAG,"Delete Array: " + selectedIds.length);
		ContentValues values = new ContentValues();
		values.put("DELETE_PENDING", 1);
		getContentResolver().update(MESSAGE_URI, values, sb.toString(), selectedIds);
		showUndoToast(selectedIds);
		endActionMode();
	}

	@Override
	public void onActionCanceled() {
		Log.d(TAG, "Cancel delete action");
		endActionMode();
		Log.d(TAG, "Exit cancel delete action");
	}

	/**
	 * The dialog is tagged undo so onPause can find it and finish the delete. Its handler either
	 * restores the rows through undoDelete or removes them through reallyDelete.
	 */
	private void showUndoToast(final String[] messageIds) {
	    UndoDialogFragment undoFragment = UndoDialogFragment.newInstance(messageIds,
	            new UndoDialogFragment.UndoHandler() {
                    @Override
                    public void undoDelete(String[] messageIds) {
                        MainActivity.this.undoDelete(messageIds);
                    }
                    @Override
                    public void doDelete(String[] messageIds) {
                        MainActivity.this.reallyDelete(messageIds);
                    }
	            });
	    undoFragment.show(getSupportFragmentManager(), "undo");
	}

	/**
	 * Resets DELETE_PENDING to 0 with the same placeholder clause, then refreshes both list
	 * fragments so the restored rows reappear.
	 */
	public void undoDelete(String[] ids) {
		Log.d(TAG,"Undo deletion of " + ids);
		ContentValues values = new ContentValues();
		values.put("DELETE_PENDING", 0);
		StringBuilder sb = new StringBuilder();
		sb.append("MSG_ID in (");
		for (int i =0; i<ids.length; i++){
			sb.append("?");
			if(i<(ids.length-1)){
				sb.append(",");
			}
		}
		sb.append(")");
		Log.d(TAG,"Undo delete: " +sb.toString());
		getContentResolver().update(MESSAGE_URI, values, sb.toString(), ids);
		mListFragment.refreshData();
		mGroupSenderFragment.refreshData();
	}

	/**
	 * Permanently removes the flagged rows with the same placeholder clause and resets the delete
	 * fragment's selection.
	 */
	public void reallyDelete(String[] ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("MSG_ID in (");
		for (int i =0; i<ids.length; i++){
			sb.append("?");
			if(i<(ids.length-1)){
				sb.append(",");
			}
		}
		sb.append(")");
		Log.d(TAG,"Really delete: " +sb.toString());
		getContentResolver().delete(MESSAGE_URI, sb.toString(), ids);
		mDeleteFragment.reset();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the same two values under the same keys that savePrefs uses.
	    outState.putInt("sortOrder", mSortOrder);
	    outState.putInt("inboxMode", mMode);
	}

    /**
     * Deletes every message from one sender except locked ones. It queries MSG_ID where SENDER
     * matches and LOCKED is not 1, then sends the ids through the same pending-delete and undo
     * path. A null cursor does nothing.
     */
    public void doPositiveClick(String from) {
        Cursor messages = getContentResolver().query(MESSAGE_URI, null,
                "SENDER" + " = ? AND "
                + "LOCKED" + " != ?",
                new String[] {from, "1" }, null);
        if (messages != null) {
            ArrayList<String> idList = new ArrayList<String>();
            int index = messages.getColumnIndex("MSG_ID");
            while (messages.moveToNext()) {
                idList.add(messages.getString(index));
            }
            prepareDelete(idList);
        }
        if (messages != null) {
            messages.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        unregisterReceiver(mSyncReceiver);
    	super.onDestroy();
    }
    @Override
    protected void onStart() {
    	// Trial status is refreshed at once because the receiver registered below was not
    	// listening while the activity was stopped. onStop undoes each registration.
    	super.onStart();
    	Log.d("VVM_Analytics", "MainActivity.java:onStart start session");
    	FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    	updateTrialStatus();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.valsaro.vvm.intent.action.TRIAL_DAYS_LEFT_CHANGED");
    	intentFilter.addAction("com.valsaro.vvm.intent.action.NEW_TRIAL_STARTED");
    	intentFilter.addAction("com.valsaro.vvm.intent.action.USER_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(getApplicationContext())
        		.registerReceiver(mUserStatusReceiver, intentFilter);
    	registerSpeakerStateListener();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// Clearing the flag keeps the New indicator from flashing again on the next start.
    	Preferences.getPreferences(this).setShowNewTrialIndicator(false);
    	Log.d("VVM_Analytics", "MainActivity.java:onStop end session");
    	FlurryAgent.onEndSession(this);
        LocalBroadcastManager.getInstance(getApplicationContext())
        		.unregisterReceiver(mUserStatusReceiver);
        unregisterSpeakerStateListener();
    }

    /**
     * Every key is first passed to the player. The menu key simulates a tap on the action bar's
     * menu button, found in the compat view below API 11 and in the native custom view otherwise.
     * The event always continues to super.
     */
    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
    	mPlayerFragment.onKeyEvent(keyCode);
    	if(keyCode == KeyEvent.KEYCODE_MENU){
			Log.d(TAG,"Device menu button pressed. Open custom options menu");
			ViewGroup actionbar;
			View menuButton = null;
			if (Build.VERSION.SDK_INT < 11) {
				actionbar = (ViewGroup) findViewById(R.id.actionbar_compat);
			} else {
				actionbar = (ViewGroup)getActionBar().getCustomView();
			}
			if(actionbar!=null){
				menuButton = actionbar.findViewById(R.id.menuButton);
			}
			if(menuButton!=null){
				menuButton.performClick();
			}
    	}
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * For an activated account in trial there are three outcomes. Positive days with the new-trial
	 * flag set show the New indicator; positive days without it show the plural count, for example
	 * 5 days gives the plural string with 5; negative days show the unknown text. Exactly 0 days
	 * changes nothing. Not activated or not in trial hides both views.
	 */
	private void updateTrialStatus() {
		Preferences preferences = Preferences.getPreferences(this);
		Account account = preferences.getDefaultAccount();
		boolean accountIsActivated =
		        account != null && account.isActivated();
		int trialDaysLeft = preferences.getTrialDaysLeft();
		Log.d(TAG, "updateTrialStatus: "
		        + preferences.isUserPaidTypeFree() + " " + preferences.isPVMSubscribed() + " " + trialDaysLeft);
		if (accountIsActivated && preferences.isUserInTrial()) {
		    if (trialDaysLeft > 0) {
                if (preferences.shouldShowNewTrialIndicator()) {
                    // Flash a New with timeout
                    mNewTrialIndicator.setVisibility(View.VISIBLE);
                    mTrialDaysLeftStatus.setVisibility(View.GONE);
                    // After 30 seconds the flag is cleared and this method runs again, now
                    // reaching the day-count branch. The analytics event is logged each time this
                    // branch runs.
                    mNewTrialIndicator.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Preferences.getPreferences(MainActivity.this).setShowNewTrialIndicator(false);
                            updateTrialStatus();
                        }
                    }, 30*1000);
                    Log.d("VVM_Analytics", "MainActivity.java: reportEvent Trial Successfully Started");
        			FlurryAgent.logEvent("Trial Successfully Started");
                } else {
                    // One or more days left in trial
                    if (mNewTrialIndicator.getVisibility() == View.VISIBLE) {
                        mNewTrialIndicator.setVisibility(View.GONE);
                    }
                    if (mTrialDaysLeftStatus.getVisibility() != View.VISIBLE) {
                        mTrialDaysLeftStatus.setVisibility(View.VISIBLE);
                    }
		            // getQuantityString picks the plural form from trialDaysLeft and also fills in
		            // the number.
		            String trialDaysLeftStatus = getResources().getQuantityString(
		                    R.plurals.status_free_trial_days_left, trialDaysLeft, trialDaysLeft);
		            mTrialDaysLeftStatus.setText(trialDaysLeftStatus);
                }
		    } else if (trialDaysLeft < 0) {
                // Error state
                if (mNewTrialIndicator.getVisibility() == View.VISIBLE) {
                    mNewTrialIndicator.setVisibility(View.GONE);
                }
                if (mTrialDaysLeftStatus.getVisibility() != View.VISIBLE) {
                    mTrialDaysLeftStatus.setVisibility(View.VISIBLE);
                }
                mTrialDaysLeftStatus.setText(getResources().getString(
                        R.string.status_trial_unknown));
		    }
		} else {
		    // We are not activated or not in a trial
		    if (mNewTrialIndicator.getVisibility() == View.VISIBLE
		            || mTrialDaysLeftStatus.getVisibility() == View.VISIBLE) {
		        mNewTrialIndicator.setVisibility(View.GONE);
		        mTrialDaysLeftStatus.setVisibility(View.GONE);
		    }
		}
	}
	/**
	 * Removes every non-null fragment the manager holds. The list can be null or contain null
	 * entries, so both cases are checked; commitAllowingStateLoss keeps the commit from throwing
	 * after state has been saved.
	 */
	private void clearFragments() {
		List<Fragment> frgs = getSupportFragmentManager().getFragments();
		Fragment f;
		if(frgs!=null){
    		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    		for(int i = 0;i<frgs.size();i++){
    			f = frgs.get(i);
    			if(f!=null){
    				fragmentTransaction.remove(f);
    			}
    		}
    		fragmentTransaction.commitAllowingStateLoss();
		}
	}
}

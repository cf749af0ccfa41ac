/*
 * Shows the voicemail greetings list: a fixed default entry built in code, plus rows loaded from
 * the provider's Greetings table by a CursorLoader and bound by GreetingsAdapter. Tapping any
 * entry opens GreetingViewActivity. Renaming from the long-press menu and recording from the
 * action bar's add button both require VVM to be enabled. After each load the default entry's tick
 * is shown only when no loaded row is active. Uploads started via saveGreeting show a progress
 * dialog that NetworkOperationHandler closes when the MessagingController listener reports a
 * result, or after 90 seconds.
 */
package com.gardeza.service.vvm.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.audio.AudioController;
import com.gardeza.service.vvm.service.MailService;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the loader callback for the greetings cursor and as the list's click listener; the
 * default entry is a separate view outside the list with its own click handler.
 */
public class GreetingsActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	static protected final String TAG = GreetingsActivity.class
			.getSimpleName();

	/**
	 * Queried by the loader for greeting rows.
	 */
	private static final Uri GREETING_URI = Uri.withAppendedPath(
			VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Greetings");
	/**
	 * Queried once in onCreate to read LAST_SYNC_TIME and decide whether an initial greeting sync
	 * is needed.
	 */
	private static final Uri SYNC_STATUS_URI = Uri.withAppendedPath(
			VVMConstants.SYNC_STATUS_PROVIDER_URI, "Greetings");

	private GreetingsAdapter mAdapter;
	/**
	 * Row view captured when the context menu is built and read later in onContextItemSelected to
	 * find which greeting to rename.
	 */
	private View mSelected;
	private BroadcastReceiver mSyncReceiver;
	/**
	 * True when any loaded row has a non-zero ACTIVE value; recomputed on every load.
	 */
	private boolean mCustomActive;
	/**
	 * View for the default greeting entry; its tick image shows whether the default is in effect.
	 */
	private ViewGroup mDefaultItem;
	// default greeting is hard coded, it is not in db
	private GreetingInfo defaultGreetingInfo;

	// To track greeting upload operations
	private final NetworkOperationHandler mHandler = new NetworkOperationHandler();
	/**
	 * Forwards MessagingController results to mHandler; it is added in onCreate and removed in
	 * onDestroy.
	 */
	private final NetworkOperationListener mMsgListener = new NetworkOperationListener();
	private MessagingController msgController = null;

	// Greeting data read from a cursor row
	public static class GreetingInfo {
		public String contentUri;
		public String greetingId;
		public String label;
		public boolean isDriveSmart;
		public boolean isActive;

		public int id_;

		/**
		 * Reads the row at the cursor's current position by column name; isActive is true only
		 * when ACTIVE equals exactly 1.
		 */
		public static GreetingInfo fromCursor(Cursor cursor) {
			GreetingInfo res = new GreetingInfo();
			int greetingLabelColumnIndex = cursor
					.getColumnIndex("LABEL");
			int contentURIColumnIndex = cursor
					.getColumnIndex("CONTENT_URI");
			int activeColumnIndex = cursor
					.getColumnIndex("ACTIVE");
			int uidColumnIndex = cursor
					.getColumnIndex("MSG_ID");
			res.contentUri = cursor.getString(contentURIColumnIndex);
			res.greetingId = cursor.getString(uidColumnIndex);
			res.label = cursor.getString(greetingLabelColumnIndex);
			res.isActive = cursor.getShort(activeColumnIndex) == 1;
			return res;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greeting_activity);
		VoicemailsHandler voicemailsHandler = new VoicemailsHandler(this);
		ListView list = (ListView) findViewById(android.R.id.list);
		// Starts with no cursor; onLoadFinished swaps the loaded one in.
		mAdapter = new GreetingsAdapter(this, null, 0);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemsCanFocus(true);

		// Loader id 0; the callbacks below create the CursorLoader and pass its results to the
		// adapter.
		getSupportLoaderManager().initLoader(0, null, this);
		setTitle(R.string.greetings_title);

		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.default_greeting_item);
		TextView textViewTitle = (TextView) viewGroup
				.findViewById(R.id.greeting_item_title);
		textViewTitle.setText(R.string.greetings_label);
		// The default greeting has no database row, so its info is built here with greetingId "0"
		// and no content URI; isActive is updated by markDefaultGreetingActive after each load.
		defaultGreetingInfo = new GreetingInfo();
		viewGroup.setTag(defaultGreetingInfo);
		mDefaultItem = viewGroup;
		defaultGreetingInfo.contentUri = null;
		defaultGreetingInfo.greetingId = "0";
		defaultGreetingInfo.id_ = 0;
		defaultGreetingInfo.label = getResources().getString(
				R.string.greetings_label);
		defaultGreetingInfo.isDriveSmart = false;
		defaultGreetingInfo.isActive = false;
		viewGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGreetingViewActivity(defaultGreetingInfo);
			}
		});

		// Long presses on list rows build the rename menu in onCreateContextMenu; the default item
		// sits outside the list and gets no menu.
		registerForContextMenu(list);

		IntentFilter f = new IntentFilter();
		f.addAction("com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS");
		// Only failures are shown to the user; a broadcast without the SUCCESSFUL extra counts as
		// a failure.
		mSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean successful = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
				if (!successful) {
					Toast.makeText(GreetingsActivity.this,
							R.string.greeting_sync_failed_toast,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		// Unregistered in onDestroy.
		registerReceiver(mSyncReceiver, f);

		Cursor ssCursor = null;
		try {
			ssCursor = this.getContentResolver().query(SYNC_STATUS_URI, null,
					null, null, null);
			// A null or empty result starts no sync.
			if (ssCursor != null && ssCursor.moveToFirst()) {
				// The value is read from the first row of the cursor. A value of 0 means
				// greetings were never
				// synced, and only then is a sync started.
				long lastSyncTime = ssCursor.getLong(ssCursor
						.getColumnIndex("LAST_SYNC_TIME"));
				if (lastSyncTime == 0) {
					MailService.actionSyncGreetings(this);
				}
			}
		} finally {
			// Closed in finally so the cursor is released even if reading the column throws.
			if (ssCursor != null) {
				ssCursor.close();
			}
		}

		// Registers mMsgListener with the shared controller so upload results reach mHandler.
		msgController = MessagingController.getInstance(getApplicationContext());
		msgController.addListener(mMsgListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each row carries its GreetingInfo as the view tag, set by GreetingsAdapter.bindView.
		GreetingInfo info = (GreetingInfo) view.getTag();
		Log.d(TAG, "Show greeting " + info.label + "; id " + info.greetingId);
		launchGreetingViewActivity(info);
	}

	private void launchGreetingViewActivity(GreetingInfo greetingInfo) {
		GreetingViewActivity.actionViewGreeting(this, greetingInfo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches from the shared controller and the receiver, then dismisses any progress dialog
		// and drops the pending timeout so nothing fires after the activity is gone.
		msgController.removeListener(mMsgListener);
		if (mSyncReceiver != null) {
			unregisterReceiver(mSyncReceiver);
		}
		mHandler.clean();
	}

	/**
	 * Invoked from the action bar's add button wired in setUpGreetingActionbar.
	 */
	private void newGreeting() {
		Log.v(TAG, "new greeting pressed");
		// check vvm enable status
		if (!Preferences.getPreferences(this).isVVMEnabled()) {
			// pop up the VVM disabled dialog
			Dialog dialog = VVMDisabledDialogFactory
					.getDialog(
							this,
							getResources().getString(
									R.string.vvm_disabled_record_new_greeting));
			if (dialog != null) {
				dialog.show();
			} else {
				Log.d("GreetingsActivity newGreeting()",
						"Error - VVMDisabledDialogFactory.getDialog returned null");
			}
		} else {
			// VVM is enabled

			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			// A recorder fragment already shown is removed in the same transaction, so at most one
			// recorder dialog is present.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"recorder");
			if (prev != null) {
				t.remove(prev);
			}
			t.addToBackStack(null);
			// Create and show the dialog.
			RecorderDialogFragment newFragment = RecorderDialogFragment
					.getInstance();
			// set can cancelable to false, to disable cancel behavior,i.e.
			// press
			// backkey/touchoutside
			newFragment.setCancelable(false);
			newFragment.show(t, "recorder");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Only list rows, which supply AdapterContextMenuInfo, get the menu; the row view is
			// kept until an item is picked.
			mSelected = info.targetView;
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
					R.string.renameGreeting_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Without a captured row the item is passed to the superclass.
		if (mSelected == null) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getItemId()) {
			case Menu.FIRST:
				// check vvm enable status
				if (!Preferences.getPreferences(this).isVVMEnabled()) {
					// pop up the VVM disabled dialog
					Dialog dialog = VVMDisabledDialogFactory
							.getDialog(
									this,
									getResources()
											.getString(
													R.string.vvm_disabled_rename_greeting));
					if (dialog != null) {
						dialog.show();
					} else {
						Log.d("GreetingViewActivity markGreetingActive()",
								"Error - VVMDisabledDialogFactory.getDialog returned null");
					}
				} else {
					renameGreeting((GreetingInfo) mSelected.getTag());
				}
				// The rename item counts as handled whether or not VVM is enabled.
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Called after every load; rebuilds the greetings action bar and wires its add button to
	 * newGreeting.
	 */
	public void setUpGreetingActionbar() {
		Log.d(TAG, "setUpGreetingActionbar");
		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.setUpGreetingsActionbar();
		View actionBarLayout = actionBarHelper.getActionBar();

		if (actionBarLayout != null) {
			View actionAddNewView = actionBarLayout
					.findViewById(R.id.addNewButton);
			actionAddNewView.setContentDescription(getString(R.string.add_a_greeting_title));
			actionAddNewView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GreetingsActivity.this.newGreeting();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AudioController audioController = AudioController
				.getInstance(this);
		// Paired with registerActivity in onResume, so the audio controller tracks this activity
		// only while it is in the foreground.
		audioController.unregisterActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AudioController audioController = AudioController
				.getInstance(this);
		audioController.registerActivity(this);
		// sync with saved bluetooth headset state
		boolean isBtHeadsetConnected = Preferences
				.getPreferences(this).getBTHeadsetConnected();
		// Pushes the headset state saved in preferences into the controller on each resume.
		audioController.setBluetoothHeadsetConnected(isBtHeadsetConnected);

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("VVM_Analytics",
				"GreetingsActivity.java:onStop end session");
		// Ends the analytics session begun in onStart.
		FlurryAgent.onEndSession(this);
	}

	public void startUpload(GreetingInfo msgInfo) {
		saveGreeting(msgInfo);
	}

	/**
	 * A null info does nothing. The handler is told first, so its progress dialog and timeout are
	 * in place before MailService receives the upload request. MailService reads the recording
	 * from the temporary audio file.
	 */
	public void saveGreeting(GreetingInfo msgInfo) {

		if (msgInfo != null) {

			// Before start, let's tell network handler this is about to start
			mHandler.uploadGreetingOperationStarted();

			MailService.actionUploadGreeting(this.getApplicationContext(),
					AudioRecorder.getTempAudioFileName(this), msgInfo.label,
					msgInfo.isDriveSmart, false);

		}

	}

	public void renameGreeting(GreetingInfo greetingInfo) {
		Log.d(TAG, "renameGreeting " + greetingInfo.label);
		RenameGreetingActivity.actionRenameGreeting(this, greetingInfo.greetingId,
				greetingInfo.label);
	}

	/** Loader Manager Callbacks for greeting cursor **/

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Rows come back sorted by LABEL.
		return new CursorLoader(this, GREETING_URI, null, null, null,
				"LABEL ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// Scans rows until one has a non-zero ACTIVE. Example: values 0, 1, 0 stop at the second
		// row, set mCustomActive and hide the default tick. All zeros or an empty cursor leave it
		// false and show the tick.
		mCustomActive = false;
		if (cursor != null) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				short activeColumnValue = cursor.getShort(cursor
						.getColumnIndex("ACTIVE"));
				if (activeColumnValue != 0) {
					mCustomActive = true;
					break;
				}
			}
			markDefaultGreetingActive(!mCustomActive);
			// The scan leaves the cursor partway through, so it is moved back to the first row
			// before the adapter takes it.
			cursor.moveToFirst();
			mAdapter.swapCursor(cursor);
		}
		// Runs even when the cursor is null.
		setUpGreetingActionbar();
	}

	/**
	 * Keeps defaultGreetingInfo.isActive in step with the tick, so a later tap on the default
	 * entry passes the current state to GreetingViewActivity.
	 */
	private void markDefaultGreetingActive(boolean active) {
		if (mDefaultItem != null) {
			ImageView tickImage = (ImageView) mDefaultItem
					.findViewById(R.id.greeting_tickimage);
			if (tickImage != null) {
				if (active) {
					tickImage.setVisibility(View.VISIBLE);
					tickImage
							.setImageResource(R.drawable.list_item_tick_on_selector);
				} else {
					tickImage.setVisibility(View.GONE);
				}
			}
			defaultGreetingInfo.isActive = active;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor so the reset one is no longer read.
		mAdapter.swapCursor(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("VVM_Analytics",
				"GreetingsActivity.java:onStart start session");// $NON-NLS-1$
		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}

	/**
	 * Results are posted through mHandler rather than touching the UI here, so the dialog work
	 * runs on the thread that created mHandler.
	 */
	private class NetworkOperationListener extends MessagingListener {
		@Override
		public void setActiveGreetingCompleted(Account account) {
			mHandler.uploadGreetingOperationCompleted(true);
		}

		@Override
		public void setActiveGreetingFailed(Account account) {
			mHandler.uploadGreetingOperationCompleted(false);
		}
	}

	/**
	 * Tracks one pending operation in mCurrentNetworkOpType. A start posts a delayed timeout and
	 * shows the progress dialog. Whichever comes first, result or timeout, ends the operation, and
	 * a later arrival no longer changes the dialog.
	 */
	private class NetworkOperationHandler extends Handler {
		private final String TAG = NetworkOperationHandler.class
				.getSimpleName();

		private static final int UPLOAD_GREETING_MSG = 1;
		/**
		 * Message code for the timeout; its arg1 holds the operation type that was pending when it
		 * was posted.
		 */
		private static final int DATA_CONNECT_TIMOUT_MSG = -1;

		private static final int UNKNOWN_OPERATION = 0;
		private static final int UPLOAD_GREETING_OPERATION = 1;

		// Timeout after which a pending upload is treated as failed
		private static final int PROGRESS_DIALOG_TIMEOUT_MS = 90 * 1000;

		// The progress dialog
		private ProgressDialog mProgressDialog;

		private int mCurrentNetworkOpType = UNKNOWN_OPERATION;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_CONNECT_TIMOUT_MSG:
				// A timeout posted for an earlier operation carries that type and is dropped if it
				// no longer matches.
				int opType = msg.arg1;
				onNetworkOperationTimeout(opType);
				break;

			case UPLOAD_GREETING_MSG:
				// arg1 is 1 for success and 0 for failure, as set in
				// uploadGreetingOperationCompleted.
				onUploadGreetingOperationCompleted(msg.arg1 != 0);
				break;

			default:
				Log.w(TAG, "Unknown message received: " + msg.what);
				break;
			}
		}

		/**
		 * Notifies handler that uploading greeting was started. Will show
		 * relevant ProgressDialog.
		 */
		public void uploadGreetingOperationStarted() {
			Log.d(TAG, "uploadGreetingOperationStarted");
			// Remove any other existing timeout message
			removeMessages(DATA_CONNECT_TIMOUT_MSG);

			// Set timeout handler, to make sure dialog gets dismissed.
			Message msg = obtainMessage(DATA_CONNECT_TIMOUT_MSG);
			mCurrentNetworkOpType = UPLOAD_GREETING_OPERATION;
			msg.arg1 = mCurrentNetworkOpType;
			// 90 * 1000 = 90000 ms before the upload is treated as failed.
			sendMessageDelayed(msg, PROGRESS_DIALOG_TIMEOUT_MS);

			// Display progress dialog
			showDialog(getString(R.string.rerecording));
		}

		/**
		 * Notifies handler that uploading greeting was completed.
		 * 
		 * @param success
		 *            if uploading succeeded.
		 */
		public void uploadGreetingOperationCompleted(boolean success) {
			// May be called from any thread; the result is handled later in handleMessage.
			Message msg = obtainMessage(UPLOAD_GREETING_MSG);
			// Successful is stored as arg1, == 0 means failure.
			msg.arg1 = success ? 1 : 0;
			sendMessage(msg);
		}

		private void onUploadGreetingOperationCompleted(boolean successful) {
			Log.d(TAG, "onUploadGreetingOperationCompleted: " + successful);
			// Acts only while an upload is pending, so a result arriving after the timeout, or a
			// second result, leaves the dialog alone; removing the timeout stops it from firing
			// later.
			if (mCurrentNetworkOpType == UPLOAD_GREETING_OPERATION) {
				removeMessages(DATA_CONNECT_TIMOUT_MSG);
				mCurrentNetworkOpType = UNKNOWN_OPERATION;
				if (successful) {
					onNetworkOperationSuccess(R.string.rerecording);
				} else {
					onNetworkOperationFail(R.string.rerecording_failed);
				}
			}

			// Flurry event tracking for Update
			Map<String, String> logParams = new HashMap<String, String>();
			logParams.put("action", "Upload");
			logParams.put(
					"result",
					successful ? "Success"
							: "Fail");
			FlurryAgent.logEvent("Update greeting",
					logParams);
			Log.d("VVM_Analytics",
					"GreetingsActivity.java: setActiveGreetingCompleted "
							+ "Update greeting" + " "
							+ logParams);// $NON-NLS-1$

		}

		private void onNetworkOperationTimeout(int networkOpType) {
			Log.d(TAG, "onNetworkOperationTimeout");
			// The stored type no longer matches once the operation has ended or a different one is
			// pending.
			if (mCurrentNetworkOpType != networkOpType) {
				Log.d(TAG, "Ignoring. Network operation type received: "
						+ networkOpType + " current: " + mCurrentNetworkOpType);
			} else {
				switch (networkOpType) {
				case UPLOAD_GREETING_OPERATION:
					onUploadGreetingOperationCompleted(false);
					break;

				default:
					Log.d(TAG,
							"DATA_CONNECT_TIMEOUT_MSG received with unknown type="
									+ networkOpType);
				}
				// Reset here as well so an unknown type also ends the pending state.
				mCurrentNetworkOpType = UNKNOWN_OPERATION;
			}
		}

		private void onNetworkOperationSuccess(int msgResId) {
			// Does nothing once the dialog is gone; the toast appends the "complete" string to the
			// operation's label.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						getString(msgResId) + " " + getString(R.string.complete), //$NON-NLS-1$
						Toast.LENGTH_LONG).show();
				mProgressDialog = null;
			}
		}

		private void onNetworkOperationFail(int msgResId) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getString(msgResId),
						Toast.LENGTH_LONG).show();
				mProgressDialog = null;
			}
		}

		private void showDialog(CharSequence message) {
			// Appends an ellipsis; any dialog already showing is dismissed first, so only one
			// exists.
			StringBuilder sb = new StringBuilder(message).append("\u2026");
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Indeterminate and not cancelable, so only a result, the timeout or clean closes it.
			mProgressDialog = ProgressDialog.show(GreetingsActivity.this, "", //$NON-NLS-1$
					sb.toString(), true, false, null);
		}

		/**
		 * Called from onDestroy.
		 */
		private void clean() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mCurrentNetworkOpType = UNKNOWN_OPERATION;
			removeMessages(DATA_CONNECT_TIMOUT_MSG);
		}
	}
}

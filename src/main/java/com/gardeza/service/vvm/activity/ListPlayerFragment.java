/*
 * Lists voicemail messages from the voicemail content provider and plays them one after another in
 * a single VoicemailsPlayer. The mode taken from the fragment arguments picks the list adapter and
 * the query: inbox (0), one sender (1) or grouped by sender (2). Query results come through a
 * CursorLoader into onLoadFinished, which swaps the cursor into the adapter and starts the player
 * at mCurrentPlayingIndex when the playback flags ask for it. Player callbacks move to the next
 * row through a posted playNextMessage, and playback stops past the last row. The shared fields
 * mPlaying, explicitlyPaused, mAfterDelete and mCurrentPlayingIndex connect user toggles,
 * deletions and reloads, while a proximity sensor and a wake lock follow the playback state.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.proximity.ProximitySensor;

/**
 * Holds one list adapter and at most one VoicemailsPlayer at a time; mCurrentPlayingIndex is the
 * adapter position of the message being played or queued.
 */
@SuppressWarnings("deprecation")
public class ListPlayerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Callback for the host; stopPlayer invokes it after the last row finishes, after the last row
	 * is deleted, or when a visible load returns no rows.
	 */
	public interface PlayerListener
	{
		public void onPlayerStopped();
	}

	/**
	 * Used both as the shared preferences file name and as the int key inside it; a missing value
	 * reads as 0.
	 */
	private String SORT_ORDER_KEY = "sortOrder";

	/**
	 * Queried directly in modes 0 and 1, and once per sender row in mode 2.
	 */
	private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");

	/**
	 * Null when no message is loaded; createNewPlayer replaces it for each message and
	 * releasePlayer clears it.
	 */
	private VoicemailsPlayer mVoiceMailsPlayer = null;

	private MessageInfo mMessageInfo = null;
	/**
	 * Intended playback state: set by user actions, cleared by the pause callback, onPause, reset
	 * and mode changes.
	 */
	private boolean mPlaying;
	private int mCurrentPlayingIndex;
	private AbstractListPlayerAdapter mAdapter;
	private ProximitySensor mProximitySensor;
	private Dialog mScreenLockDialog;
	/**
	 * True only while releasePlayer runs; a posted playNextMessage does nothing if it sees this
	 * set.
	 */
	private boolean mSettingUp;
	private int mSortOrder;

	/**
	 * 0 is inbox, 1 is messages from mNumber, 2 is messages grouped by sender; onCreateLoader and
	 * updateMode branch on it.
	 */
	private int mMode;
	private String mNumber;

	private PlayerListener mListener;

	/**
	 * Set when a message other than the last row is deleted, so the next onLoadFinished loads the
	 * player even while paused.
	 */
	private boolean mAfterDelete = false;
	
	/**
	 * True after the user pauses or the fragment pauses; it stops startPlayer and the delete
	 * dialog's cancel handler from resuming playback.
	 */
	boolean explicitlyPaused = false;

	/**
	 * Sets the player listener
	 * 
	 * @param listener player listener
	 */
    public void setPlayerListener(PlayerListener listener)
    {
        this.mListener = listener;
    }

	/**
	 * Mode 0 shows the whole inbox.
	 */
	public static ListPlayerFragment getInboxInstance()
	{
		ListPlayerFragment f = new ListPlayerFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("mode", 0);
		f.setArguments(args);

		return f;
	}

	/**
	 * Mode 1; the number becomes the SENDER selection argument in onCreateLoader.
	 */
	public static ListPlayerFragment getContactInstance(String number)
	{
		ListPlayerFragment f = new ListPlayerFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("mode", 1);
		args.putString("number", number);
		f.setArguments(args);
		return f;
	}

    /**
     * Called when activity is created
     * @param savedInstanceState saved instance state
     */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Read before the loader is created, so the first query already uses the stored sort
		// order.
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(SORT_ORDER_KEY, Context.MODE_PRIVATE);
		mSortOrder = prefs.getInt(SORT_ORDER_KEY, 0);

		Log.d("ListPlayerFragment", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// Falls back to inbox mode when no arguments were supplied.
		mMode = 0;

		if (args != null)
		{
			mMode = args.getInt("mode");

			if (mMode == 1)
			{
				mNumber = args.getString("number");
			}
		}

        // setMode builds the adapter and restarts loader 0, so the initLoader call below finds
        // that loader and reuses it.
        setMode(mMode);
		initProximitySensor();

        // The loader callbacks are this fragment, so results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Sets the sort order for the list
	 * 
	 * @param newOrder sort order
	 */
	public void setSortOrder(int newOrder)
	{
		// The new order is not written to preferences here; restartLoader makes onCreateLoader
		// build a query with it.
		mSortOrder = newOrder;
		Log.d("ListPlayerFragment", "restart loader");
		getLoaderManager().restartLoader(0, null, this);
	}

	private void updateMode()
	{
		// Playback is stopped and the player released before the adapter is replaced; an unknown
		// mode keeps the previous adapter.
		mPlaying = false;
		releasePlayer();

		switch (mMode)
		{
		case 0:
			mAdapter = new ListPlayerAdapter(getActivity(), this, null);
			break;
		case 1:
			mAdapter = new ContactListPlayerAdapter(getActivity(), this, null);
			break;
		case 2:
			mAdapter = new GroupPlayerAdapter(getActivity(), this, null);
			break;
		default:
			break;
		}

		setListAdapter(mAdapter);
		mCurrentPlayingIndex = 0;
	}

	private void initProximitySensor()
	{
		// The lock dialog appears only when the sensor activates during playback; deactivation
		// always hides it.
		mProximitySensor = new ProximitySensor(getActivity(), new ProximitySensor.Callback()
		{
			@Override
			public void sensorActivated()
			{
				if (!isPlaying())
				{
					return;
				}
				showScreenLockDialog();
			}

			@Override
			public void sensorDeactivated()
			{
				hideScreenLockDialog();
			}
		});
	}

	private void hideScreenLockDialog()
	{
		if (mScreenLockDialog != null)
		{
			if (mScreenLockDialog.isShowing())
			{
				Log.d("ListPlayerFragment", "Dismiss block dialog");
				mScreenLockDialog.dismiss();
			}
		}
		// Cleared even when the dialog was not showing, so the next showScreenLockDialog can
		// create a fresh one.
		mScreenLockDialog = null;
	}

	private void showScreenLockDialog()
	{
		Log.d("ListPlayerFragment", "Create dialog to block keys");
		// Prevents stacking a second dialog when the sensor activates again.
		if (mScreenLockDialog != null)
		{
			Log.e("ListPlayerFragment", "mPlaybackInProximityDialog not null, skipping!");
			return;
		}
		// The dialog is not cancelable, so the back key does not dismiss it; only
		// hideScreenLockDialog removes it.
		mScreenLockDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).create();
		mScreenLockDialog.setOwnerActivity(getActivity());

		mScreenLockDialog.show();

		Log.d("ListPlayerFragment", "Dialog shown");
	}

	/**
	 * Sets the folder mode which can be inbox, contact or group
	 * 
	 * @param newMode folder mode
	 */
	public void setMode(int newMode)
	{
		mMode = newMode;
        updateMode();
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Deletes current message
	 */
	public void deleteCurrentMessage()
	{
		// Playback pauses while the confirmation is open; explicitlyPaused is left unchanged so
		// cancelling can resume.
		if (isPlaying())
		{
			mPlaying = false;
			playOrPausePlayer();
		}
		// The current panel's tag holds its MessageInfo; with no panel, no dialog is shown.
		View v = mAdapter.getCurrentPlayerPanel();

		if (v != null)
		{
			final MessageInfo i = (MessageInfo) v.getTag();
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			View dialogView = inflater.inflate(R.layout.dialog_view, null);

			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();

			((TextView) dialogView.findViewById(R.id.title)).setText(R.string.deleteVoicemailDialog_title);
			((TextView) dialogView.findViewById(R.id.message)).setText(R.string.deleteVoicemailDialog_text);

			Button okButton = ((Button) dialogView.findViewById(R.id.ok_button));
			okButton.setText(R.string.okay_action);
			okButton.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{

					dialog.dismiss();
					// The row is deleted by MSG_ID, which the content provider matches against the
					// message UID.
					Uri uri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
					getActivity().getContentResolver().delete(uri, "MSG_ID = ?", new String[] { i.messageUid });

					// Deleting the last row stops playback; for example, with 3 rows and index 2
					// the player stops instead of reloading.
					if (mCurrentPlayingIndex == (mAdapter.getCount() - 1))
					{

						stopPlayer();
					} else
					{
						// For any other row the loader is restarted, and onLoadFinished starts the
						// message now at the same index; mPlaying resumes unless the user had
						// paused.
						mAfterDelete = true;
						mPlaying = !explicitlyPaused;
						// When playback was not paused and the player reports completion, the
						// index steps back one before the reload, for example from 3 to 2.
						if (mCurrentPlayingIndex != 0 && (!explicitlyPaused) && mVoiceMailsPlayer.isCompleted())
						{
							mCurrentPlayingIndex--;
						}
						getLoaderManager().restartLoader(0, null, ListPlayerFragment.this);
					}
					

				}
			});
			Button settingsButton = ((Button) dialogView.findViewById(R.id.cancel_button));
			settingsButton.setText(R.string.cancel_label);
			settingsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.cancel();
				}
			});
			// Cancel covers both the cancel button and the back key, and resumes playback unless
			// the user had paused.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (!explicitlyPaused)
					{
						mPlaying = true;
						playOrPausePlayer();
					}

				}
			});
			// Runs after both confirm and cancel, because cancelling a dialog also dismisses it,
			// so the panel's delete button is always re-enabled.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					((ImageButton) v.findViewById(R.id.deleteButton)).setEnabled(true);
				}
			});
			dialog.show();

		}
	}

	/**
	 * Stops the player
	 */
	public void stopPlayer()
	{
		// Disables the sensor, notifies the host, then resets the index, player and highlight.
		if (mProximitySensor != null)
		{
			mProximitySensor.disable();
		}

		if (mListener != null)
        {
            mListener.onPlayerStopped();
        }
        reset();
	}

	/**
	 * Returns whether the player is currently playing
	 * 
	 * @return true if playing
	 */
	public boolean isPlaying()
	{
		return mPlaying;
	}

	/**
	 * Toggles the player state from playing to pause and back
	 */
	public void togglePlayerState()
	{
		Log.d("ListPlayerFragment", "Menu play or pause");
		// explicitlyPaused always mirrors a user pause, so a reload or deletion does not restart
		// playback the user stopped.
		mPlaying = !mPlaying;
		explicitlyPaused = !mPlaying;
		playOrPausePlayer();
	}

	/**
	 * Callers set mPlaying first; this updates the list and sensor for that state, then hands off
	 * to the player's playOrPause, or to startPlayer when no player exists.
	 */
	private void playOrPausePlayer()
	{
		if (mPlaying)
		{
			setContentDescription(false);
		} else
		{
			// The sensor is disabled on pause so the lock dialog cannot appear; onPlayStart
			// enables it again.
			if (mProximitySensor != null)
			{
				mProximitySensor.disable();
			}
			setContentDescription(true);
		}

		if (mVoiceMailsPlayer != null)
		{
			mVoiceMailsPlayer.playOrPause();
		} else
		{
			startPlayer();
		}
        ((MainActivity) getActivity()).updateActionBar();
	}

	/**
	 * Toggles the speaker phone ON and OFF
	 */
	public void toggleSpeakerPhone()
	{
		if (mVoiceMailsPlayer != null)
		{
			mVoiceMailsPlayer.toggleSpeakerPhone();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.d("ListPlayerFragment", "Clicked list item " + position);
		// A click on the row already loaded into a player only logs the analytics event; any other
		// row starts playing, even while paused.
		if (position != mCurrentPlayingIndex || mVoiceMailsPlayer == null)
		{
			if (!mPlaying)
			{
				mPlaying = true;
				explicitlyPaused = false;
			}

			setContentDescription(false);

			v.setSelected(true);
			v.setEnabled(true);
			releasePlayer();
			mCurrentPlayingIndex = position;
			startPlayer();
	        ((MainActivity) getActivity()).updateActionBar();
		}
		Log.d("VVM_Analytics","ListPlayerFragment.java: reportEvent Play all list item click");
		FlurryAgent.logEvent("Play all list item click");
	}

	/**
	 * Starts media player
	 */
	public void play()
	{
		// Playback is not started directly: restarting the loader makes onLoadFinished see
		// mPlaying and call startPlayer at mCurrentPlayingIndex.
		mPlaying = true;
		explicitlyPaused = false;
		getLoaderManager().restartLoader(0, null, this);
        ((MainActivity) getActivity()).updateActionBar();
	}

	/**
	 * Enables or disables describing of child views in the listview
	 * 
	 * @param playing true to enable, false to disable
	 */
	public void setContentDescription(boolean playing)
	{
		// Callers pass false while playback runs and true when paused, so every visible row gets
		// one of two description strings.
		String str = "\u00A0";
		if (playing)
		{
			str = "";
		}

		ListView listView = getListView();
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			View v = listView.getChildAt(i);
			v.setContentDescription(str);
		}
	}

	private void reset()
	{
		mCurrentPlayingIndex = 0;
		releasePlayer();
		mPlaying = false;
		// Clears the adapter's highlighted message once the player is released.
		mAdapter.setCurrentPlayingMessage(null);

	}

	/**
	 * Starts playing the message at the current index; fax and welcome
	 * messages are skipped
	 */
	public void startPlayer()
	{
		// Scrolling happens before the message is read, so the row comes into view even when it is
		// skipped.
		scrollListView();
		currentMessageInfo = (MessageInfo) getAdapterMessageInfo(mCurrentPlayingIndex);
		if (currentMessageInfo != null)
		{
			// Fax and welcome rows are not played; playNextMessage advances the index past them.
			if (currentMessageInfo.type != MessageInfo.Type.FAX_MESSAGE && !currentMessageInfo.isWelcomeMessage())
			{
				Log.d("ListPlayerFragment", "Get messageid:" + currentMessageInfo.messageUid + " column MSG_ID");
				createNewPlayer(getActivity());
				mVoiceMailsPlayer.setMessagePlayerInfo(currentMessageInfo);
				mAdapter.setCurrentPlayingMessage(currentMessageInfo.messageUid);
				// When the user had paused, the player is created and bound to the message but not
				// started.
				if (!explicitlyPaused)
				{
					playOrPausePlayer();
				}
			} else
			{
				// if the current message is fax message then auto play to next
				// message
				Log.d("ListPlayerFragment", "fax or T-Mobile Welcome message -> play next message");
				playNextMessage();
			}
		}

	}
    /**
     * Kept so the player's onPlayStart callback can mark this message read.
     */
    private MessageInfo currentMessageInfo;

	/**
	 * The parameter hides the field of the same name; the result is null when the adapter item is
	 * null or the cursor is empty.
	 */
	private MessageInfo getAdapterMessageInfo(int mCurrentPlayingIndex)
	{
		Cursor c = (Cursor) mAdapter.getItem(mCurrentPlayingIndex);
		MessageInfo msgInfo = null;
		if (c != null && c.getCount() > 0)
		{
			msgInfo = MessageInfo.fromCursor(c, getActivity());
		}
		return msgInfo;
	}

	private void scrollListView()
	{

		ListView listView = getListView();

		// Scrolls so one neighbouring row stays in view: first visible 5, index 4 scrolls to 3;
		// last visible 8, index 9 of 20 scrolls to 10; index 0 and the last row scroll to
		// themselves.
		if (listView.getFirstVisiblePosition() >= mCurrentPlayingIndex)
		{
			listView.smoothScrollToPosition(mCurrentPlayingIndex == 0 ? mCurrentPlayingIndex : mCurrentPlayingIndex - 1);

		} else if (listView.getLastVisiblePosition() <= mCurrentPlayingIndex)
		{
			listView.smoothScrollToPosition(mCurrentPlayingIndex == listView.getAdapter().getCount() - 1 ? mCurrentPlayingIndex
					: mCurrentPlayingIndex + 1);

		}

	}

	/**
	 * When player view is ready this function is called
	 */
	public void onPlayerViewReady()
	{

		Log.d("ListPlayerFragment", "Enter onPlayerViewReady");
		// Binds the current panel view to the player, so a player must already exist whenever a
		// panel is present.
		ViewGroup v = mAdapter.getCurrentPlayerPanel();

		MessageInfo msgInfo = null;
		if (v != null)
		{
			msgInfo = (MessageInfo) v.getTag();
			Log.d("ListPlayerFragment", "startPlayer Got message info " + msgInfo.messageUid);
			
			mVoiceMailsPlayer.setMessagePlayerPanel(v);

		}
		Log.d("ListPlayerFragment", "Exit onPlayerViewReady");
	}

	private void playNextMessage()
	{
		Log.d("ListPlayerFragment", "playNextMessage");
		// The advance is posted to the calling thread's looper, so it runs after the current
		// player callback has returned.
		Handler handler = new Handler();
		handler.post(new Runnable()
		{

			public void run()
			{
				// The advance is skipped while releasePlayer is in progress.
				if (mSettingUp == false)
				{
					Log.d("ListPlayerFragment", "Playing completed, start new");

					mCurrentPlayingIndex += 1;
					Log.d("ListPlayerFragment", "playing item index >" + mCurrentPlayingIndex + "<");
					// Moving past the end stops playback: with 3 rows, index 2 becomes 3 and
					// stopPlayer runs.
					if (mCurrentPlayingIndex >= mAdapter.getCount())
					{
						stopPlayer();
					} else
					{
						// While not playing, the next message is highlighted and loaded into a new
						// player without starting it.
						if (mPlaying)
						{
							startPlayer();
						} else
						{
							currentMessageInfo = getAdapterMessageInfo(mCurrentPlayingIndex);
							if(currentMessageInfo != null) {
							mAdapter.setCurrentPlayingMessage(currentMessageInfo.messageUid);
							}
							createNewPlayer(getActivity());

							mVoiceMailsPlayer.setMessagePlayerInfo(currentMessageInfo);
						}
					}

				}
			}
		});

	}

	private void createNewPlayer(Context context)
	{
		Log.d("ListPlayerFragment", "createNewPlayer");
		// Releasing first keeps at most one player alive.
		releasePlayer();
		mVoiceMailsPlayer = new VoicemailsPlayer(context);

		mVoiceMailsPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener()
		{

			@Override
			public void onPlayStart()
			{
				if (mProximitySensor != null)
				{
					mProximitySensor.enable();
				}
				// The wake lock is taken on each start and released on pause and in releasePlayer.
				if (wakeLock != null && !wakeLock.isHeld())
				{
					wakeLock.acquire();
				}

				// Marking read happens only when playback was requested, and the adapter records
				// it so the row can update before the cursor reloads.
				if (currentMessageInfo.unread && mPlaying)
				{

					Log.d("ListPlayerFragment", "Marking message " + currentMessageInfo.messageUid+":"+mCurrentPlayingIndex + " read");
					VoicemailsUtility.markMessageRead(getActivity(), currentMessageInfo);
					mAdapter.addMarkReadMessage(currentMessageInfo.messageUid);
				}

			}

			@Override
			public void onPlayStop()
			{

			}

			@Override
			public void onPlayPause()
			{
				if (wakeLock != null && wakeLock.isHeld())
				{
					wakeLock.release();
				}
				// A pause reported by the player clears mPlaying, so list reloads do not restart
				// playback.
				mPlaying = false;
                ((MainActivity) getActivity()).updateActionBar();
			}

			@Override
			public void onPlayCompleted()
			{
				Log.d("ListPlayerFragment", "nPlayCompleted. Play Next Message, mPlaying:" + mPlaying);
				// Both completion and failure advance to the next row.
				playNextMessage();

			}

			@Override
			public void onPlayFailed()
			{
				playNextMessage();

			}

		});
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

		// Keeps the screen bright while held; ON_AFTER_RELEASE keeps it on a little longer after
		// release.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
	}

	private PowerManager.WakeLock wakeLock = null;
	private boolean scrollToCurrentlyPlaying;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Autoscroll is on until the user drags the list, and comes back once the playing row is
		// visible again.
		scrollToCurrentlyPlaying = true;
		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
			private boolean manualScroll;

			@Override
			public void onScrollStateChanged(AbsListView aView, int scrollState)
			{
				switch (scrollState)
				{
				case SCROLL_STATE_TOUCH_SCROLL:
					manualScroll = true;
					scrollToCurrentlyPlaying = false;
					break;

				case SCROLL_STATE_IDLE:
					// After a drag ends, autoscroll is re-enabled only if the playing row is on
					// screen.
					if (manualScroll && !scrollToCurrentlyPlaying)
					{
						manualScroll = false;
						tryEnableAutoscroll(aView);
					}
					break;

				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount)
			{
				if (!manualScroll && !scrollToCurrentlyPlaying)
				{
					tryEnableAutoscroll(aView);
				}
			}

			private void tryEnableAutoscroll(AbsListView aView)
			{
				// Both bounds are inclusive, so a playing row only partly visible at either edge
				// still counts.
				if (aView.getFirstVisiblePosition() <= mCurrentPlayingIndex && mCurrentPlayingIndex <= aView.getLastVisiblePosition())
				{
					scrollToCurrentlyPlaying = true;
				}
			}

		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mVoiceMailsPlayer != null)
		{
			// Restores the player state kept by preservedRelease in onPause.
			mVoiceMailsPlayer.restore();
		}

		if (mProximitySensor != null)
		{
			mProximitySensor.registerListener();
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mProximitySensor != null)
		{
			mProximitySensor.unregisterListener();
		}

		if (mVoiceMailsPlayer != null)
		{
			mVoiceMailsPlayer.preservedRelease();
		}
		// Leaving the screen counts as an explicit pause, so returning does not restart playback
		// on its own.
		mPlaying = false;
		explicitlyPaused = true;

		Log.d("ListPlayerFragment", "onPause()");
        ((MainActivity) getActivity()).updateActionBar();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if (hidden)
		{
			Log.d("ListPlayerFragment", "Fragment is now hidden. Continue to update in background");
			// Restarted while hidden so the list keeps receiving updates; onLoadFinished skips
			// stopLoading and the player logic while hidden.
			getLoaderManager().restartLoader(0, null, this);
		}

	}
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("ListPlayerFragment", "create loader");
        String selection = null;
        String selectionArgs[] = null;
        // Modes 0 and 1 share the message sort; mode 1 adds a SENDER filter.
        String sortOrder = Utility.getQuerySortOrder(mSortOrder);
        CursorLoader loader;
        if (mMode != 2) {
            if (mMode == 1) {
                selection = "SENDER= ?";
                selectionArgs = new String[]{mNumber};
            }

            loader = new CursorLoader(getActivity(), MESSAGE_URI, null, selection, selectionArgs, sortOrder);
        } else {
            // Mode 2 first loads the group rows with the group sort; their messages are queried in
            // onLoadFinished.
            sortOrder = Utility.getGroupSortOrder(mSortOrder);
            loader = new CursorLoader(getActivity(), VVMConstants.USER_GROUP_URI, null, null, null, sortOrder);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null) {
            Log.d("ListPlayerFragment", "cursor is null");
            return;
        }
        Log.d("ListPlayerFragment", "Cursor load finished, " + cursor.getCount() + " items");
        Log.d("ListPlayerFragment", "onLoadFinished: mplaying = " + mPlaying + " | explicityPaused = " + explicitlyPaused + " | mAfterDelete = " + mAfterDelete);
        if (!isHidden()) {
            // stopLoading stops the loader from delivering further changes, so a visible list
            // refreshes only through restartLoader.
            loader.stopLoading();
        }

        if (mMode != 2) {
            mAdapter.swapCursor(cursor);
            if (!isHidden()) {
                if (cursor.getCount() == 0) {
                    // Cursor is empty; stopPlayer stops the player and calls 'reset', so it is posted

                    Handler h = new Handler();
                    // stopPlayer is posted instead of called here, so the reset runs after this
                    // callback returns.
                    h.post(new Runnable() {
                        public void run() {
                            stopPlayer();
                        }
                    });
                    return;
                } else if (mPlaying || explicitlyPaused) {
                    // Only start player if it's already playing
                    // explicitPaused is put here for after delete case

                    Log.d("ListPlayerFragment", "Starting player, we're playing");
                    Log.d("ListPlayerFragment", "OR condition: mplaying = " + mPlaying + " | explicityPaused = " + explicitlyPaused + " | mAfterDelete = " + mAfterDelete);


                    // When paused after a deletion, startPlayer still runs; because
                    // explicitlyPaused is true it loads the message without playing it.
                    if (mPlaying)
                    {
                        startPlayer();
                        mAfterDelete = false;
                    } else if (mAfterDelete)
                    {
                        startPlayer();
                        mAfterDelete = false;
                    }

                }
            }
        } else {
            if (cursor.getCount() == 0) {
                return;
            }
            // One query per sender row, merged in group order; for example, senders with 3 and 1
            // messages give a 4-row list that mCurrentPlayingIndex indexes.
            Cursor[] cursors = new Cursor[cursor.getCount()];
            String selection = "SENDER= ?";
            String selectionArgs[];

            int i = 0;
            while (cursor.moveToNext()) {
                selectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("SENDER"))};

                cursors[i] = getActivity().getContentResolver().query(MESSAGE_URI, null, selection, selectionArgs, Utility.getQuerySortOrder(mSortOrder));
                Log.d("ListPlayerFragment", "ListPlayerFragment.java:onLoadFinished " + cursors[i].getCount());
                i++;
            }

            MergeCursor mergeCursor = new MergeCursor(cursors);
            Cursor oldCursor = mAdapter.swapCursor(mergeCursor);
            // The previous merged cursor is closed after the swap.
            if (oldCursor != null) {
                oldCursor.close();
            }

            if (mPlaying) {
                Log.d("ListPlayerFragment", "Starting player, we're playing");
                startPlayer();
            }
        }


        Log.d("ListPlayerFragment", "at the end: mplaying = " + mPlaying + " | explicityPaused = " + explicitlyPaused + " | mAfterDelete = " + mAfterDelete);

    }

	@Override
	public void onDestroy()
	{
		// Cleared before releasing the player so no later callback treats the fragment as playing.
		mPlaying = false;
		super.onDestroy();
		releasePlayer();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		Log.d("ListPlayerFragment", "Reset loader");

		// Detaches the cursor so the adapter no longer reads the loader's data.
		mAdapter.swapCursor(null);
	}

	private void releasePlayer()
	{

		Log.d("ListPlayerFragment", "releasePlayer");
		// Marks the release window checked by the posted playNextMessage.
		mSettingUp = true;
		if (mVoiceMailsPlayer != null)
		{
			mVoiceMailsPlayer.release();
			mVoiceMailsPlayer = null;
		}
		mSettingUp = false;
		// The wake lock is dropped with the player so the screen is not kept on once nothing is
		// loaded.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	/**
	 * Reports the key event while a message is playing
	 * 
	 * @param keyCode key code
	 */
	public void onKeyEvent(int keyCode)
	{
		// Key events are reported only while the player says it is playing.
		if (mVoiceMailsPlayer != null && mVoiceMailsPlayer.isPlaying())
		{
			VoicemailsUtility.reportKeyEvent(keyCode);
		}
	}
}

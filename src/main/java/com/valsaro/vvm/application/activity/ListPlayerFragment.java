/*
 * Plays a list of voicemail messages one after another, loading rows through a LoaderManager
 * CursorLoader and giving them to one of three adapters chosen by the mode. Each finished load
 * swaps the cursor into the adapter. Depending on mPlaying, explicitlyPaused and mAfterDelete, it
 * then starts a player for the row at mCurrentPlayingIndex. When a message completes or fails,
 * playNextMessage advances the index on the main-thread handler and starts the next row, stopping
 * after the last one. Group mode merges one query per sender into a single MergeCursor. The
 * proximity sensor, a screen wake lock and the delete dialog follow the player, and lifecycle
 * callbacks pause, preserve and restore it.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Paint;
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.util.ArrayUtils;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ScreenLockDialogManager;
import com.valsaro.vvm.application.proximity.ProximitySensor;

/**
 * List fragment that plays voicemails one after another, either all of them,
 * those of a single contact or grouped by sender.
 */
public class ListPlayerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // Display modes: all voicemails, voicemails of one contact, voicemails grouped by sender
    public static final int MODE_ALL = 0;
    /**
     * Selects ContactListPlayerAdapter and adds a SENDER filter that uses the number passed in the
     * arguments.
     */
    public static final int MODE_CONTACT = 1;
    /**
     * Loads senders from the group URI and merges one message query per sender; neither factory
     * method sets this mode, so it is reached through setMode.
     */
    public static final int MODE_GROUP = 2;

    private static final String TAG = "vvm:ListPlayerFragment";
    private static final String MODE_TAG = "mode";
    private static final String NUMBER_TAG = "number";
    /**
     * Used both as the SharedPreferences file name and as the key inside it; the stored int goes
     * to the Utility sort helpers and defaults to 0.
     */
    private String SORT_ORDER_KEY="sortOrder";


    // callback for when the player is stopped
    public static interface PlayerListener {
        /**
         * Fired from stopPlayer: after the last message, when the last row is deleted, when a load
         * comes back empty, or when the adapter cannot supply a row.
         */
        public void onPlayerStopped();
    }

    /**
     * Every non-group load and each per-sender query in group mode reads from this URI.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,"Inbox");

    /**
     * Adapter position of the message being played or queued; updateMode and reset set it to 0,
     * playNextMessage increments it and list clicks set it directly.
     */
    private int mCurrentPlayingIndex;
    /**
     * True only while releasePlayer runs; a playNextMessage post that runs during that window does
     * nothing.
     */
    private boolean mSettingUp;
    /**
     * Whether playback should be running, not the player's own state. Pause callbacks, onPause and
     * reset clear it, and onLoadFinished reads it to decide whether to start the player.
     */
    private boolean mPlaying;
    private int mMode;
    private String mNumber;
    private int mSortOrder;


    private AbstractListPlayerAdapter mAdapter;
    private VoicemailsPlayer mVoiceMailsPlayer = null;
    private ProximitySensor mProximitySensor;
    private ScreenLockDialogManager screenLockDialog = new ScreenLockDialogManager();
    private AlertDialog deleteVoicemailDialog;
    /**
     * Set by a confirmed delete of any row but the last, so the next onLoadFinished starts a
     * player for the current index even when playback was explicitly paused.
     */
    private boolean mAfterDelete = false;
    private MessagingListener onDeleteListener;
    /**
     * Cleared when the user starts a touch scroll and set again once the playing row is back on
     * screen; see the scroll listener in onViewCreated.
     */
    private boolean scrollToCurrentlyPlaying;
    private PlayerListener mListener;


    public void setPlayerListener(PlayerListener listener) {
        this.mListener = listener;
    }

    /**
     * Builds an instance in MODE_ALL; onActivityCreated reads the mode back from the arguments.
     */
    public static ListPlayerFragment getInboxInstance() {
        ListPlayerFragment frag = new ListPlayerFragment();
        Bundle b = new Bundle();
        b.putInt(MODE_TAG, MODE_ALL);
        frag.setArguments(b);
        return frag;
    }

    /**
     * Builds an instance in MODE_CONTACT; onCreateLoader binds the number as the extra SENDER
     * argument.
     */
    public static ListPlayerFragment getContactInstance(String number) {
        ListPlayerFragment frag = new ListPlayerFragment();
        Bundle b = new Bundle();
        b.putInt(MODE_TAG, MODE_CONTACT);
        b.putString(NUMBER_TAG, number);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The saved order is read first so the loader that setMode restarts already uses it.
        SharedPreferences sortSettings = getActivity()
                .getApplicationContext().getSharedPreferences(SORT_ORDER_KEY, Context.MODE_PRIVATE);
        mSortOrder = sortSettings.getInt(SORT_ORDER_KEY, 0);

        VVMLog.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // Defaults to all voicemails when no arguments exist; Bundle.getInt also returns 0, which
        // is MODE_ALL, for a missing key.
        mMode = MODE_ALL;


        if (arguments != null) {
            mMode = arguments.getInt(MODE_TAG);
            if (mMode == MODE_CONTACT) {
                mNumber = arguments.getString(NUMBER_TAG);
            }
        }

        // setMode builds the adapter and restarts loader 0; initLoader with the same id then keeps
        // that existing loader instead of making another.
        setMode(mMode);
        initProximitySensor();
        getLoaderManager().initLoader(0, null, this);
    }

    //Sets sort order based on the users settings
    public void setSortOrder(int sortOrder) {
        // Restarting the loader makes onCreateLoader rebuild the query with the new order; the
        // preference itself is not written here.
        this.mSortOrder = sortOrder;
        VVMLog.d(TAG, "restart loader");
        getLoaderManager().restartLoader(0, null, this);
    }


    /**
     * Replaces the adapter, with no cursor until the loader delivers one, and rewinds to the first
     * row. An existing player is released.
     */
    private void updateMode() {
        // With mPlaying false, the load that follows a mode change does not start playback on its
        // own.
        mPlaying = false;
        releasePlayer();
        // Any other mode value leaves the previous adapter in place.
        switch (mMode) {
            case MODE_CONTACT:
                mAdapter = new ContactListPlayerAdapter(getActivity(), this, null);
                break;
            case MODE_ALL:
                mAdapter = new ListPlayerAdapter(getActivity(), this, null);
                break;
            case MODE_GROUP:
                mAdapter = new GroupPlayerAdapter(getActivity(), this, null);
                break;
        }
        setListAdapter(mAdapter);
        // Positions from the old adapter have no meaning in the new one, so playback restarts from
        // the top.
        mCurrentPlayingIndex = 0;
    }

    private void initProximitySensor() {
        // The lock dialog appears only while playing; uncovering the sensor always hides it.
        mProximitySensor = new ProximitySensor(getActivity(), new ProximitySensor.Callback() {
            @Override
            public void sensorActivated() {
                if (isPlaying()) {
                    screenLockDialog.showScreenLockDialog(getActivity());
                }
            }

            @Override
            public void sensorDeactivated() {
                screenLockDialog.hideScreenLockDialog();
            }
        });
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Public switch: drops the player, builds the matching adapter and reloads with the new query.
     */
    public void setMode(int mode) {
        mMode = mode;
        updateMode();
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Pauses if playing, then asks for confirmation. The OK handler does the delete and index
     * adjustment, and the cancel listener resumes playback unless the user had paused on purpose.
     */
    public void deleteCurrentMessage() {
        // Clearing mPlaying first makes playOrPausePlayer take its pause branch, which disables
        // the proximity sensor before the player toggles.
        if (isPlaying()) {
            mPlaying = false;
            playOrPausePlayer();
        }
        final View v = mAdapter.getCurrentPlayerPanel();

        // Without a current panel no message is selected, so there is nothing to delete.
        if (v == null)
            return;

        final MessageInfo info = (MessageInfo) v.getTag();

        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_view, null);

        deleteVoicemailDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.deleteVoicemailDialog_title);

        // Imported (restored) messages get different warning text.
        if (info.isImported) {
            ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.deleteVoicemailDialog_text_restored);
        } else {
            ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.deleteVoicemailDialog_text);
        }

        Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
        okButton.setText(R.string.okay_action);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteVoicemailDialog.dismiss();
                deleteVoicemailDialog = null;

                Uri messageUri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
                // Deletes by message UID; the reload that follows is where mAfterDelete takes
                // effect in onLoadFinished.
                getActivity().getContentResolver().delete(messageUri, "MSG_ID = ?", new String[]{info.messageUid});

                // Deleting the last row ends playback: with 3 rows and index 2, 2 == 3-1, so
                // stopPlayer runs and resets the index to 0.
                if (mCurrentPlayingIndex == mAdapter.getCount() - 1) {
                    stopPlayer();
                } else {
                    // Otherwise the reload restarts at the same index, which now holds the next
                    // message. With rows A, B, C and B deleted at index 1, C moves to index 1 and
                    // is started.
                    mAfterDelete = true;
                    mPlaying = !explicitlyPaused;
                    // When the current message had played to its end and playback was not
                    // explicitly paused, the index steps back one, for example from 2 to 1, before
                    // the reload; index 0 is never decremented.
                    if (mCurrentPlayingIndex != 0 && !explicitlyPaused && mVoiceMailsPlayer.isCompleted())
                        --mCurrentPlayingIndex;
                }
            }
        });

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setText(R.string.cancel_label);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVoicemailDialog.cancel();
            }
        });

        deleteVoicemailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel resumes playback unless the user paused it themselves; setting mPlaying
                // true makes playOrPausePlayer take its play branch.
                if (!explicitlyPaused) {
                    mPlaying = true;
                    playOrPausePlayer();
                }
            }
        });

        deleteVoicemailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after either OK or cancel, because cancel also dismisses, and re-enables
                // the delete button on the panel that was current when the dialog opened.
                v.findViewById(R.id.deleteButton).setEnabled(true);
            }

        });

        deleteVoicemailDialog.show();
    }

    /**
     * The loader restart is posted to actionsHandler, which onCreate created on the main thread,
     * so the loader is touched there whatever thread reports the delete. The listener is
     * registered in onStart and removed in onStop.
     */
    private MessagingListener createOnDeleteListener() {
        return new MessagingListener() {
            @Override
            public void deleteLocalMessage(Account accountId, String uid) {
                actionsHandler.post(new Runnable() {
                    public void run() {
                        getLoaderManager().restartLoader(0, null, ListPlayerFragment.this);
                    }
                });
            }
        };
    }

    /**
     * Disables the sensor and notifies the listener, then reset drops the player, wake lock, index
     * and highlighted message.
     */
    public void stopPlayer() {
        if (mProximitySensor != null)
            mProximitySensor.disable();
        if (mListener != null) {
            mListener.onPlayerStopped();
        }
        reset();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Each new player in createNewPlayer comes through here, so a subclass can supply a different
     * VoicemailsPlayer.
     */
    protected VoicemailsPlayer createPlayer(Context context) {
        return new VoicemailsPlayer(context);
    }

    /**
     * User toggle: explicitlyPaused becomes the opposite of the new mPlaying, so it is true after
     * a pause here and false after a play.
     */
    public void togglePlayerState() {
        VVMLog.d(TAG, "Menu play or pause");

        mPlaying = !mPlaying;
        explicitlyPaused = !mPlaying;
        playOrPausePlayer();
    }

    /**
     * mPlaying must already hold the wanted state; this method does not flip it. With no player
     * yet, startPlayer creates one for the current index and calls back here once the player
     * exists, unless explicitly paused.
     */
    private void playOrPausePlayer() {
        if (mPlaying) {
            setContentDescription(false);
        } else {
            if (mProximitySensor != null)
                mProximitySensor.disable();
            setContentDescription(true);
        }

        if (mVoiceMailsPlayer != null) {
            mVoiceMailsPlayer.playOrPause();
        } else {
            startPlayer();
        }

        ((MainActivity) getActivity()).updateActionBar();
    }
    
    /**
     * Does nothing when no player exists.
     */
    public void toggleSpeakerPhone() {
        if (mVoiceMailsPlayer != null) {
            mVoiceMailsPlayer.toggleSpeakerPhone();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        VVMLog.d(TAG, "Clicked list item " + position);

        // Clicking the row that is already playing does nothing while a player exists. Any other
        // row, or any row when there is no player, starts playback there and clears an explicit
        // pause.
        if (position != mCurrentPlayingIndex || mVoiceMailsPlayer == null) {
            if (!mPlaying) {
                mPlaying = true;
                explicitlyPaused = false;
            }
            setContentDescription(false);
            v.setSelected(true);
            v.setEnabled(true);
            // The old player is released before the index moves and the new one is started.
            releasePlayer();
            mCurrentPlayingIndex = position;
            startPlayer();
            ((MainActivity) getActivity()).updateActionBar();
        }

        VVMLog.d("VVM_Analytics", "ListPlayerFragment.java: reportEvent Play all list item click");
        ExternalLogger.logEvent("Play all list item click");
    }

    /**
     * Playback begins on the next load: the restart leads to onLoadFinished, which calls
     * startPlayer because mPlaying is true.
     */
    public void play() {
        mPlaying = true;
        explicitlyPaused = false;
        getLoaderManager().restartLoader(0, null, this);
        ((MainActivity) getActivity()).updateActionBar();
    }

    /**
     * Passing true sets an empty description and false a non-breaking space; playing paths pass
     * false. Only child views attached at the time are changed.
     */
    public void setContentDescription(boolean isPlaying) {
        String contenDescription = isPlaying ? "" : "\u00a0";
        final ListView listView = getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.setContentDescription(contenDescription);
        }
    }

    /**
     * Mode, adapter and explicitlyPaused are left as they are.
     */
    private void reset() {
        mCurrentPlayingIndex = 0;
        releasePlayer();
        mPlaying = false;
        mAdapter.setCurrentPlayingMessage(null);
    }

    private MessageInfo currentMessageInfo;

    /**
     * Scrolls first, then reads the row at the current index. Rows that are not playable are
     * skipped through playNextMessage. When explicitlyPaused is set, the player is created and
     * bound to the message but not started.
     */
    public void startPlayer() {

        scrollListView();
        currentMessageInfo = getAdapterMessageInfo(mCurrentPlayingIndex);

        // Null when the adapter has no rows or could not supply one; in the second case the player
        // has already been stopped.
        if (currentMessageInfo == null)
            return;

        if (currentMessageInfo != null) {

            //Play only playable voicemails, skip the T-Mobile Welcome message and fax messages
            if (!currentMessageInfo.isPlayableMessage()) {
                VVMLog.d(TAG, "fax or T-Mobile Welcome message -> play next message");
                // The skip goes through the handler, so a run of unplayable rows advances one post
                // at a time until a playable row or the end of the list.
                playNextMessage();

            } else {
                VVMLog.d(TAG, "Get messageid:" + currentMessageInfo.messageUid + " column MSG_ID");
                createNewPlayer(getActivity());
                mVoiceMailsPlayer.setMessagePlayerInfo(currentMessageInfo);
                // Marks the row the adapter shows as current; onPlayerViewReady later gives that
                // row's panel to the player.
                mAdapter.setCurrentPlayingMessage(currentMessageInfo.messageUid);

                if (!explicitlyPaused) {
                    playOrPausePlayer();
                }
            }
        }
    }

    /**
     * Reads the adapter item as a Cursor and builds a MessageInfo from it. An empty cursor returns
     * null without stopping, while any exception stops the player and returns null.
     */
    private MessageInfo getAdapterMessageInfo(int position) {
        MessageInfo currentMessageInfo = null;
        try {
            Cursor c = ((Cursor) mAdapter.getItem(position));
            if (c != null && c.getCount() > 0) {
                currentMessageInfo = MessageInfo.fromCursor(c, getActivity());
            }
        } catch (Exception e) {
            VVMLog.d(TAG, "getAdapterMessageInfo adapter not in proper state");
            stopPlayer();
        }
        return currentMessageInfo;
    }

    /**
     * Keeps one extra row in view. If the current row is at or above the first visible row, it
     * scrolls to the row before it; if at or below the last visible row, to the row after it.
     * Example: first visible 5 and index 3 scrolls to 2; last visible 8 and index 10 of 20 scrolls
     * to 11; index 19 of 20 scrolls to 19.
     */
    private void scrollListView() {
        ListView listView = getListView();
        int firstVisibleChildView = listView.getFirstVisiblePosition();

        //If currently playing message is at or before first visible message in screen.
        if (firstVisibleChildView >= mCurrentPlayingIndex) {
            int mCurrentPlayingIndexTemp = mCurrentPlayingIndex;
            // Index 0 has no row before it.
            if (mCurrentPlayingIndex != 0) {
                mCurrentPlayingIndexTemp = mCurrentPlayingIndex-1;
            }
            listView.smoothScrollToPosition(mCurrentPlayingIndexTemp);
        } else {
            //If currently playing message is at or after last visible message in screen.
            if (listView.getLastVisiblePosition() <= mCurrentPlayingIndex) {

                int mCurrentPlayingIndexTemp = mCurrentPlayingIndex;
                //If the currently playing message is the last one in the list scroll to it,
                //otherwise scroll to the one after it
                if (mCurrentPlayingIndex != (listView.getAdapter().getCount() - 1)) {
                    mCurrentPlayingIndexTemp = mCurrentPlayingIndex + 1;
                }
                listView.smoothScrollToPosition(mCurrentPlayingIndexTemp);
            }
        }
    }

    /**
     * Gives the current row's panel view, taken from the adapter, to the active player; nothing
     * happens when no panel is current.
     */
    public void onPlayerViewReady() {
        VVMLog.d(TAG, "Enter onPlayerViewReady");
        ViewGroup playerPanel = mAdapter.getCurrentPlayerPanel();
        if (playerPanel != null) {
            MessageInfo info = (MessageInfo) playerPanel.getTag();
            VVMLog.d(TAG, "startPlayer Got message info " + info.messageUid);
            mVoiceMailsPlayer.setMessagePlayerPanel(playerPanel);
        }
        VVMLog.d(TAG, "Exit onPlayerViewReady");
    }

    /**
     * Created in onCreate. Advancing to the next message, reloading after a delete and stopping on
     * an empty load all run through it, and onStop drops every pending post.
     */
    private Handler actionsHandler;

    private void playNextMessage() {
        VVMLog.d(TAG, "playNextMessage");

        actionsHandler.post(new Runnable() {
            public void run() {
                // Skips the advance if a player release is in progress when the post runs.
                if (mSettingUp)
                    return;

                VVMLog.d(TAG, "Playing completed, start new");
                mCurrentPlayingIndex++;
                VVMLog.d(TAG, "playing item index >" + mCurrentPlayingIndex + "<");
                // Past the end, playback stops: with 4 rows, index 3 becomes 4, 4 >= 4, so
                // stopPlayer runs.
                if (mCurrentPlayingIndex >= mAdapter.getCount()) {
                    stopPlayer();
                } else if (mPlaying) {
                    startPlayer();
                } else {

                    // While paused, the next row is still selected and bound to a new player so a
                    // later play starts there, but nothing plays now.
                    currentMessageInfo = getAdapterMessageInfo(mCurrentPlayingIndex);
                    if (currentMessageInfo == null)
                        return;

                    mAdapter.setCurrentPlayingMessage(currentMessageInfo.messageUid);
                    createNewPlayer(getActivity());
                    mVoiceMailsPlayer.setMessagePlayerInfo(currentMessageInfo);
                }
            }
        });

    }

    /**
     * The previous player is released first. The new player's callbacks tie the proximity sensor,
     * wake lock, read state and advancing to its playback events.
     */
    private void createNewPlayer(Context c) {
        VVMLog.d(TAG, "createNewPlayer");
        releasePlayer();
        mVoiceMailsPlayer = createPlayer(c);
        mVoiceMailsPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener() {

            @Override
            public void onPlayStart() {
                if (mProximitySensor != null)
                    mProximitySensor.enable();

                // Acquired only if not already held; pause and releasePlayer release it.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }

                //If currently playing message is not already read,
                //then only Mark as read
                if (currentMessageInfo != null
                        && currentMessageInfo.unread
                        && mPlaying) {
                    VVMLog.d(TAG, "Marking message " + currentMessageInfo.messageUid + ":" + mCurrentPlayingIndex + " read");
                    VoicemailsUtility.markMessageRead(getActivity(), currentMessageInfo);
                    mAdapter.addMarkReadMessage(currentMessageInfo.messageUid);
                }
            }

            @Override
            public void onPlayStop() {
            }

            @Override
            public void onPlayPause() {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // A pause reported by the player clears mPlaying but not explicitlyPaused.
                mPlaying = false;
                ((MainActivity) getActivity()).updateActionBar();

            }

            @Override
            public void onPlayCompleted() {
                VVMLog.d(TAG, "PlayCompleted. Play Next Message, mPlaying:" + mPlaying);
                // Completion and failure both advance, so a message that fails to play is skipped
                // instead of stopping the list.
                playNextMessage();
            }

            @Override
            public void onPlayFailed() {
                playNextMessage();
            }
        });
    }

    /**
     * Screen-bright wake lock created in onCreate; ON_AFTER_RELEASE keeps the screen on briefly
     * after release.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

        onDeleteListener = createOnDeleteListener();
        // Bound to the main thread's looper, since onCreate runs there.
        actionsHandler = new Handler();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Autoscroll starts enabled for each new view.
        scrollToCurrentlyPlaying = true;
        ListView listView = getListView();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean manualScroll;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // A drag turns autoscroll off. When the list settles after a drag, autoscroll
                    // returns only if the playing row is visible.
                    case SCROLL_STATE_TOUCH_SCROLL:
                        manualScroll = true;
                        scrollToCurrentlyPlaying = false;
                        break;
                    case SCROLL_STATE_IDLE:
                        if (manualScroll && !scrollToCurrentlyPlaying) {
                            manualScroll = false;
                            tryEnableAutoscroll(view);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolls with no drag in progress, such as smoothScrollToPosition, also turn
                // autoscroll back on once the playing row is visible.
                if (!manualScroll && !scrollToCurrentlyPlaying)
                    tryEnableAutoscroll(view);
            }

            private void tryEnableAutoscroll(AbsListView view) {
                // Example: visible rows 4 to 9 and index 6 turns autoscroll on; index 12 leaves it
                // off.
                if (view.getFirstVisiblePosition() <= mCurrentPlayingIndex && mCurrentPlayingIndex <= view.getLastVisiblePosition())
                    scrollToCurrentlyPlaying = true;
            }
        });
        listView.setBackgroundResource(R.drawable.main_messages_background);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume. Since onPause left mPlaying false and explicitlyPaused true,
        // this load starts a player only when a delete is pending.
        getLoaderManager().restartLoader(0, null, this);
        if (mVoiceMailsPlayer != null)
            mVoiceMailsPlayer.restore();

        if (mProximitySensor != null)
            mProximitySensor.registerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProximitySensor != null)
            mProximitySensor.unregisterListener();

        if (mVoiceMailsPlayer != null) {
            // Paired with restore in onResume.
            mVoiceMailsPlayer.preservedRelease();
        }
        mPlaying = false;
        // Marks the pause as explicit, so later loads and a dialog cancel do not resume playback
        // by themselves.
        explicitlyPaused = true;
        VVMLog.d(TAG, "onPause()");
        ((MainActivity) getActivity()).updateActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Delete notifications reach this fragment only between onStart and onStop.
        MessagingControllerListeners.addListener(onDeleteListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MessagingControllerListeners.removeListener(onDeleteListener);
        // Drops every pending post, including queued advances and stops, so none runs while the
        // fragment is stopped.
        actionsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A hidden fragment keeps its loader active: onLoadFinished skips stopLoading and the
        // playback decisions while hidden, so the adapter still receives fresh cursors.
        if (hidden) {
            VVMLog.d(TAG, "Fragment is now hidden. Continue to update in background");
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Selection arguments come from the activity's current inbox mode and bind to the placeholders
     * in order, so contact mode appends the number last to match SENDER= ?. Group mode queries the
     * group URI with the group sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        VVMLog.d(TAG, "create loader");
        String[] selectionArgs = VoiceMailInboxHelper.getSelectionArguments(((MainActivity) getActivity()).getCurrentInboxMode());
        String sortOrder = Utility.getQuerySortOrder(mSortOrder);

        if (mMode == MODE_GROUP) {
            sortOrder=Utility.getGroupSortOrder(mSortOrder);
            return new CursorLoader(getActivity(), VVMConstants.USER_GROUP_URI, null, "IMPORTED = ?", selectionArgs, sortOrder);
        } else {
            String selection = "IMPORTED = ?";
            if (mMode == MODE_CONTACT) {
                selection = selection + " AND SENDER= ?";
                selectionArgs = ArrayUtils.appendToArray(selectionArgs, mNumber);
            }
            return new CursorLoader(getActivity(), MESSAGE_URI, null, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // A null or closed cursor is only logged.
        if (data != null && !data.isClosed()) {
            VVMLog.d(TAG, "Cursor load finished, " + data.getCount() + " items");
            VVMLog.d(TAG, "onLoadFinished: mplaying = " + mPlaying + " | explicityPaused = " + explicitlyPaused + " | mAfterDelete = " + mAfterDelete);
            if (!isHidden()) {
                // While visible, the loader is stopped after each delivery, so new data arrives
                // only on the next restart.
                loader.stopLoading();
            }
            if (mMode != MODE_GROUP) {
                mAdapter.swapCursor(data);

                if (!isHidden()) {
                    // An empty list stops the player through a post, after this callback returns.
                    if (data.getCount() == 0) {
                        actionsHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                stopPlayer();
                            }
                        });
                        return;
                    }

                    // mPlaying true starts the current index. With mPlaying false,
                    // explicitlyPaused and mAfterDelete, startPlayer runs and leaves the new
                    // player paused. Otherwise nothing starts. mAfterDelete is cleared once used.
                    if (mPlaying || explicitlyPaused) {
                        VVMLog.d(TAG, "Starting player, we're playing");
                        VVMLog.d(TAG, "OR condition: mplaying = " + mPlaying + " | explicityPaused = " + explicitlyPaused + " | mAfterDelete = " + mAfterDelete);
                        if (mPlaying) {
                            startPlayer();
                            mAfterDelete = false;
                        } else if (mAfterDelete) {
                            startPlayer();
                            mAfterDelete = false;
                        }

                    }
                }
            } else {
                //Merge the message cursors of every sender in the group into one cursor for the adapter.
                if (data.getCount() == 0) {
                    // An empty group result clears the adapter and closes the previous merged
                    // cursor.
                    Cursor oldCursor = mAdapter.swapCursor(null);
                    if (oldCursor != null)
                        oldCursor.close();
                    return;
                } else {
                    // Runs one message query per sender row, in the group cursor's order, on the
                    // thread running onLoadFinished. Messages are therefore grouped by sender in
                    // that order, each group sorted by the message sort.
                    Cursor[] cursors = new Cursor[data.getCount()];
                    int i = 0;
                    while (data.moveToNext()) {
                        String sender = data.getString(data.getColumnIndex("SENDER"));
                        String[] param = ArrayUtils.appendToArray(VoiceMailInboxHelper.getSelectionArguments(((MainActivity) getActivity()).getCurrentInboxMode()), sender);
                        cursors[i] = getActivity().getContentResolver().query(MESSAGE_URI, null, "IMPORTED = ? AND SENDER= ?",
                                param, Utility.getQuerySortOrder(mSortOrder));
                        VVMLog.d(TAG, "ListPlayerFragment.java:onLoadFinished " + cursors[i].getCount());
                        i++;
                    }

                    MergeCursor newCursor = new MergeCursor(cursors);
                    // The replaced merged cursor is closed here because this method built it.
                    Cursor oldCursor = mAdapter.swapCursor(newCursor);
                    if (oldCursor != null)
                        oldCursor.close();
                    // In group mode only mPlaying starts playback; there is no delete handling.
                    if (mPlaying) {
                        VVMLog.d(TAG, "Starting player, we're playing");
                        startPlayer();
                    }
                }
            }
            VVMLog.d(TAG, "at the end: mplaying = " + mPlaying + " | explicityPaused = " + explicitlyPaused + " | mAfterDelete = " + mAfterDelete);
        } else {
            VVMLog.w(TAG, "cursor is null or closed");
        }
    }

    @Override
    public void onDestroy() {
        // Clears mPlaying, releases the player and wake lock, hides both dialogs and destroys
        // loader 0 so no further load callbacks arrive.
        mPlaying = false;
        super.onDestroy();
        releasePlayer();
        screenLockDialog.hideScreenLockDialog();
        if (deleteVoicemailDialog != null) {
            deleteVoicemailDialog.dismiss();
            deleteVoicemailDialog = null;
        }
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        VVMLog.d(TAG, "Reset loader");
        // The adapter drops its cursor; nothing is closed here.
        mAdapter.swapCursor(null);
    }

    /**
     * mSettingUp surrounds the release, and the wake lock is released even when no player exists.
     */
    private void releasePlayer() {
        VVMLog.d(TAG, "releasePlayer");
        mSettingUp = true;
        if (mVoiceMailsPlayer != null) {
            mVoiceMailsPlayer.release();
            mVoiceMailsPlayer = null;
        }
        mSettingUp = false;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Key events are reported only while a player exists and says it is playing.
     */
    public void onKeyEvent(int keyCode) {
        if (mVoiceMailsPlayer != null && mVoiceMailsPlayer.isPlaying()) {
            VoicemailsUtility.reportKeyEvent(keyCode);
        }
    }

    /**
     * Set true by a user pause through togglePlayerState and by onPause; cleared by play, list
     * clicks and toggling to play. It decides whether startPlayer plays at once and whether a
     * dialog cancel resumes playback.
     */
    boolean explicitlyPaused = false;
}

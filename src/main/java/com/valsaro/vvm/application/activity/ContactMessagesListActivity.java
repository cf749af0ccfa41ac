/*
 * Shows every voicemail from one phone number, passed in the intent, using a list fragment and a
 * player fragment that share one container. Only one is visible at a time: mPlaying picks which,
 * and applyMode swaps them and updates the subtitle and action items. stopPlaying is the path back
 * to the list, reached from the player's stop callback, from Back and from onPause. Between
 * onStart and onStop the activity holds an analytics session and a speakerphone listener that
 * refreshes the action items.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.audio.AudioController;

public class ContactMessagesListActivity extends BaseVVMServiceProfileRetryActivity {
    private final static String TAG = "ConctactMessagesListActivity";

    public static final String EXTRA_CONTACT_NUMBER = "com.valsaro.vvm.intent.extra.CONTACT_NUMBER";

    private static final String LIST_FRAGMENT_TAG = "contact_messages_list";
    private static final String PLAYER_FRAGMENT_TAG = "contact_messages_player";

    private boolean mPlaying;

    private ContactMessagesListFragment mListFragment;
    private ListPlayerFragment mPlayerFragment;
    private AudioController.SpeakerphoneStateChangeListener mSpeakerStateListener = null;

    private AlertDialog deleteConfirmationDialog;
    private String mNumber;

    /**
     * Entry point for other screens; the number is the only extra, and onCreate reads it back.
     */
    static public void actionViewContactMessages(Context context, String number) {
        VVMLog.d(TAG, "Action, view messages from " + number);
        Intent intent = new Intent(context, ContactMessagesListActivity.class);
        intent.putExtra(ContactMessagesListActivity.EXTRA_CONTACT_NUMBER, number);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the intent lacks the extra; it is passed unchecked to both fragments.
        mNumber = getIntent().getStringExtra(EXTRA_CONTACT_NUMBER);
        VVMLog.d(TAG, "Create activity, view messages from " + mNumber);


        mListFragment = ContactMessagesListFragment.newInstance(
                    mNumber, VVMConstants.SortType.SORT_BY_DATE_IDX.getValue());

        mPlayerFragment = ListPlayerFragment.getContactInstance(mNumber);
        // The mPlaying check keeps a stop reported by the player from re-running the swap when the
        // list is already showing.
        mPlayerFragment.setPlayerListener(new ListPlayerFragment.PlayerListener() {
            @Override
            public void onPlayerStopped() {
                if (mPlaying) {
                    stopPlaying();
                }
            }
        });

        setContentView(R.layout.contact_messages_view);

        // Fragments restored after recreation are replaced by the new instances below.
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the old fragments under these tags;
            // removing them keeps the new instances added below from being stacked on top of
            // duplicates.
            ContactMessagesListFragment oldList = (ContactMessagesListFragment) getSupportFragmentManager()
                    .findFragmentByTag(LIST_FRAGMENT_TAG);
            if (oldList != null) {
                getSupportFragmentManager().beginTransaction().remove(oldList).commit();
            }
            ListPlayerFragment oldPlayer = (ListPlayerFragment) getSupportFragmentManager()
                    .findFragmentByTag(PLAYER_FRAGMENT_TAG);
            if (oldPlayer != null) {
                getSupportFragmentManager().beginTransaction().remove(oldPlayer).commit();
            }
        }

        // Both fragments are added at once and the player is only hidden, so switching modes later
        // needs just show and hide.
        getSupportFragmentManager()
                .beginTransaction()
                    .add(R.id.contact_messages_container, mListFragment, LIST_FRAGMENT_TAG)
                    .add(R.id.contact_messages_container, mPlayerFragment, PLAYER_FRAGMENT_TAG)
                    .show(mListFragment)
                    .hide(mPlayerFragment)
                    .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (deleteConfirmationDialog != null) {
            deleteConfirmationDialog.dismiss();
            deleteConfirmationDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        VVMLog.d("VVM_Analytics", "ContactMessagesListActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
        // Pairs with registerSpeakerStateListener in onStart, so the listener exists only while
        // the activity is started.
        unregisterSpeakerStateListener();
    }

    private void applyMode() {
        getSupportFragmentManager()
            .beginTransaction()
                .hide(mPlaying ? mListFragment : mPlayerFragment)
                .show(mPlaying ? mPlayerFragment : mListFragment)
                .commit();
        // The subtitle and action items follow the mode; refreshActionsItems is also what the
        // speakerphone listener calls.
        if (mPlaying) {
            setSubtitle(R.string.playing_all);
        } else {
            setSubtitle(null);
        }
        refreshActionsItems();
    }

    private void stopPlaying() {
        mPlaying = false;
        // mPlaying is cleared before the player is stopped. If stopPlayer reports back through
        // onPlayerStopped, the check there sees false and does not call stopPlaying again.
        mPlayerFragment.stopPlayer();
        applyMode();
    }

    private void registerSpeakerStateListener() {
        // The null check keeps a repeated onStart from adding a second listener; unregister resets
        // the field to null so the next onStart registers again.
        if (mSpeakerStateListener == null) {
            mSpeakerStateListener = new AudioController.SpeakerphoneStateChangeListener() {

                @Override
                public void onSpeakerphoneStateChanged(boolean speakerphoneActive) {
                    refreshActionsItems();
                }
            };
            AudioController
                    .getInstance(ContactMessagesListActivity.this)
                    .addSpeakerphoneStateChangeListener(mSpeakerStateListener);
        }
    }
    
    private void unregisterSpeakerStateListener() {
        if (mSpeakerStateListener != null) {
            AudioController
                    .getInstance(ContactMessagesListActivity.this)
                    .removeSpeakerphoneStateChangeListener(mSpeakerStateListener);
            mSpeakerStateListener = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback mode is left whenever the activity is paused.
        if (mPlaying) {
            stopPlaying();
        }
    }

    @Override
    public void onBackPressed() {
        // While playing, Back returns to the list instead of closing the activity.
        if (mPlaying) {
            stopPlaying();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        VVMLog.d("VVM_Analytics", "ContactMessagesListActivity.java:onStart start session");
        // The session starts before super.onStart and ends in onStop, giving one pair per started
        // period.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
        super.onStart();
        registerSpeakerStateListener();
    }
}

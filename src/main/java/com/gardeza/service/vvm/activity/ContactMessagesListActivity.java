/*
 * Shows all messages from one sender by switching a single container between a message list
 * fragment and a player fragment. The sender number arrives as an intent extra and is handed to
 * both fragments. mPlaying decides which fragment is visible, and applyMode flips them and
 * refreshes the action bar. Playback stops on pause, on back, and when the player reports that it
 * stopped. Between onStart and onStop an analytics session is open and a speakerphone listener
 * keeps the action items current.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.audio.AudioController;

public class ContactMessagesListActivity extends ActionBarActivity{
	
	/**
	 * Launches this screen for one sender; the number travels under the same extra key that
	 * onCreate reads.
	 */
	public static void actionViewContactMessages(Context context, String contactNumber) {
		Log.d("ConctactMessagesListActivity","Action, view messages from "+contactNumber);
		Intent i = new Intent(context, ContactMessagesListActivity.class);
		i.putExtra("com.valsaro.vvm.intent.extra.CONTACT_NUMBER", contactNumber);
		context.startActivity(i);				
	}
	
	
	private Uri MESSAGE_URI=Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
	private ContactMessagesListFragment mListFragment;
	private ListPlayerFragment mPlayerFragment;
	/**
	 * True while the player fragment is shown in place of the list.
	 */
	private boolean mPlaying;
	private Handler mHandler = new Handler();
	private String mNumber;
	private ContextMenuHelper mContextMenuHelper;
	private AudioController.SpeakerphoneStateChangeListener mSpeakerStateListener =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNumber=getIntent().getStringExtra("com.valsaro.vvm.intent.extra.CONTACT_NUMBER");
		
		Log.d("ConctactMessagesListActivity","Create activity, view messages from "+mNumber);
    
	    // After recreation the fragment manager has already re-added the fragments, so they are
	    // found by tag instead of being created again.
	    if (savedInstanceState != null) {
	    	mListFragment = (ContactMessagesListFragment) getSupportFragmentManager().findFragmentByTag("list");
	    	mPlayerFragment = (ListPlayerFragment) getSupportFragmentManager().findFragmentByTag("player");
	    }
	    // If either one is missing, both are made fresh, so the list and the player always come
	    // from the same creation.
	    boolean addFragments = mListFragment == null || mPlayerFragment == null;
	    if (addFragments) {
	    	mListFragment= ContactMessagesListFragment.newInstance(mNumber,0);
	    	mPlayerFragment=ListPlayerFragment.getContactInstance(mNumber);
	    }
	    
	    // The listener is set on every create, including for restored fragments, so the current
	    // activity instance receives the callback.
	    mPlayerFragment.setPlayerListener (new ListPlayerFragment.PlayerListener() {
			@Override
			public void onPlayerStopped() {
				if (mPlaying) {
					stopPlaying();
				}
			}
	    });
		
	    // The layout is set before the transaction so the container id exists when the fragments
	    // attach.
	    setContentView(R.layout.contact_messages_view);
	
	    if (addFragments) {
	    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
	    // Both fragments share one container and only visibility decides which is seen; the list
	    // is shown first.
	    t.add(R.id.contact_messages_container, mListFragment, "list")
	    .add(R.id.contact_messages_container,mPlayerFragment, "player")
	    .show (mListFragment)
	    .hide(mPlayerFragment)
	    .commit();
	    }
	    
	    mContextMenuHelper = new ContextMenuHelper(this);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("VVM_Analytics","ContactMessagesListActivity.java:onStop end session");
		FlurryAgent.onEndSession(this);
		unregisterSpeakerStateListener();
	}
	
	
	private void applyMode() {
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
	    // With mPlaying true the list is hidden and the player shown; false does the reverse.
	    t.hide(mPlaying ? mListFragment : mPlayerFragment)
	    .show(mPlaying ? mPlayerFragment : mListFragment)
	    .commit();
	    
	    if (mPlaying) {
			setSubtitle(R.string.playing_all);
		}
		else {
			setSubtitle(null);
		}
	    
	    refreshActionsItems();
	}
	
	private void stopPlaying() {
		// The flag is cleared before applyMode so that the list is shown again.
		mPlaying=false;
		mPlayerFragment.stopPlayer();
		applyMode();
		
	}
	

	private void registerSpeakerStateListener() {
		// The null check keeps a second listener from being added if onStart runs twice without
		// onStop.
		if (mSpeakerStateListener == null) {
			mSpeakerStateListener = new AudioController.SpeakerphoneStateChangeListener() {
				@Override
				public void onSpeakerphoneStateChanged(boolean isSpeakerphoneOn) {
					refreshActionsItems();
				}
			};
		
			AudioController.getInstance(this).addSpeakerphoneStateChangeListener(mSpeakerStateListener);		 
		}
	}
	
	 private void unregisterSpeakerStateListener() {
		 if (mSpeakerStateListener!=null) {
			 AudioController.getInstance(this).removeSpeakerphoneStateChangeListener(mSpeakerStateListener);
			 // Nulling the field lets the next onStart register a new listener.
			 mSpeakerStateListener=null;
		 }
	 }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback does not continue once the screen leaves the foreground.
		if (mPlaying) {
			stopPlaying();
		}
	}
	
	@Override
	public void onBackPressed() {
		// While playing, back returns to the list instead of leaving the screen.
		if (mPlaying) {
			stopPlaying();
		} else {
			super.onBackPressed();
		}
	}
	

	@Override
	protected void onStart() {
		 Log.d("VVM_Analytics","ContactMessagesListActivity.java:onStart start session");
		 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		super.onStart();
		registerSpeakerStateListener();
	}
	

}

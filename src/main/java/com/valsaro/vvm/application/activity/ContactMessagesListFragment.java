/*
 * Lists one sender's voicemails through a loader and plays the tapped message in an inline player
 * panel. The sender number and sort code come in the arguments bundle and set the loader's
 * selection and order; the loaded cursor is swapped into the adapter. A click releases any current
 * player, then toggles which row is expanded, and expanding creates a player for that message,
 * starts it and may mark the message read. The player is suspended in onPause, restored in
 * onResume and released for good in onDestroy.
 */
package com.valsaro.vvm.application.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;

public class ContactMessagesListFragment extends ListFragment
			implements LoaderManager.LoaderCallbacks<Cursor> {
	private Uri MESSAGE_URI=Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
	private String mNumber;
	private int mSortOrder;
	private ContactMessagesAdapter mAdapter;
	/**
	 * Panel that hosts the playback controls; hidden until a message is expanded.
	 */
	private View mPlayer;
	private ContactMessagesListActivity mActivity;
	private ContextMenuHelper mMenuHelper;
	private MessageInfo mSelectedInfo;
	/**
	 * Player for the expanded message, or null when none is active.
	 */
	private VoicemailsPlayer mVoiceMailsPlayer = null;
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		VVMLog.d("ContactListFragment", "Item clicked");
		
		// The adapter sets each row's MessageInfo as the view tag during bindView.
		MessageInfo info = (MessageInfo) v.getTag();
		mSelectedInfo = info;
		mActivity.refreshActionsItems();
		String current = mAdapter.getCurrentExpandedItem();
		
		//release any current player before toggling the expanded item
		releasePlayer();
		
		// With no row expanded, the tapped one expands. Otherwise a tap on the expanded row
		// collapses it and hides the panel, and a tap on another row moves the expansion there.
		// Example: with row A expanded, tapping A leaves no player, while tapping B plays B and
		// marks it read.
		if (current == null) {
			mAdapter.setCurrentExpandedItem(info.messageUid);
			mPlayer.setVisibility(View.VISIBLE);
			mVoiceMailsPlayer = new VoicemailsPlayer(getActivity(), info, mPlayer);
			mVoiceMailsPlayer.playOrPause();	
			markCurrentRead(info);
		}
		else {
			mAdapter.setCurrentExpandedItem(current.equals(info.messageUid) ? null : info.messageUid);
			mPlayer.setVisibility(current.equals(info.messageUid) ? View.GONE : View.VISIBLE);
			
			if (!current.equals(info.messageUid)) {
				markCurrentRead(info);
			}
		  
			if (!current.equals(info.messageUid)) {
			   mVoiceMailsPlayer = new VoicemailsPlayer(getActivity(), info, mPlayer);
			   mVoiceMailsPlayer.playOrPause();
			}
		}

	}
	
	
	/**
	 * Marks a message read only when it has a uid, is still unread and has transcribed text
	 * available; any other message is left as it is.
	 */
	private void markCurrentRead(MessageInfo msgInfo) {
	        
		//Mark able message as read when possible
		if (msgInfo.messageUid != null && msgInfo.unread && msgInfo.transcribedTextAvailable) {
			VVMLog.d("ContactListFragment", "Mark current read, messageId = "+msgInfo.messageUid);       	        	
			VoicemailsUtility.markMessageRead(mActivity, msgInfo);      	        	
		}
	}
	
	
	/**
	 * Number and sort code go into the arguments so they survive fragment recreation; onCreate
	 * reads them back.
	 */
	static ContactMessagesListFragment newInstance(String number, int sortOrder) {
		ContactMessagesListFragment f = new ContactMessagesListFragment();


		Bundle args = new Bundle();
		args.putString("number", number);
		args.putInt("sort", sortOrder);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only loader here; onCreateLoader builds it from mNumber and the sort
		// order.
		getLoaderManager().initLoader(0, null, this);
		registerForContextMenu(getListView());
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VVMLog.d("ContactListFragment", "OnCreate");
		Bundle args = getArguments();
		mNumber = args.getString("number");
		mSortOrder = args.getInt("sort");
		// The host activity must be ContactMessagesListActivity, as this cast requires.
		mActivity = (ContactMessagesListActivity) this.getActivity();


		ContactUtility.ContactInfo info = ContactUtility.getInstance().loadContactInfo(mActivity, mNumber);
	    
		// A contact with a non-empty name gets the name as title and its number as subtitle;
		// otherwise the raw sender number becomes the title.
		if (info!=null&&!TextUtils.isEmpty(info.mDisplayName)) {
			mActivity.setTitle(info.mDisplayName);
			mActivity.setSubtitle(info.mPhoneNumber);
		}
		else {
			mActivity.setTitle(mNumber);
		}
		
		// Created with no cursor; rows appear once onLoadFinished swaps one in.
		mAdapter = new ContactMessagesAdapter(getActivity(), null);
		setListAdapter(mAdapter);

		mMenuHelper = new ContextMenuHelper (this.getActivity());
	}

	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		VVMLog.d("ContactListFragment", "Create loader");
		String sortOrder = getQuerySortOrder();
		// Selects only rows whose SENDER equals the number, which is bound as an argument instead
		// of being written into the SQL.
		return new CursorLoader(this.getActivity(), MESSAGE_URI, null,
				"SENDER = ?"    ,
				new String[] {mNumber}, 
				sortOrder);
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		VVMLog.d("ContactListFragment", "Loader finished with "+arg1.getCount()+" items");
		// swapCursor does not close the old cursor; the loader manages the cursors it delivers.
		mAdapter.swapCursor(arg1);		
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		if (mAdapter != null) {
			// The cursor is dropped before the loader closes it, so the list stops reading from
			// it.
			mAdapter.swapCursor(null);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_messages_list, null, false);
		
		mPlayer = v.findViewById(R.id.player_panel);
		// Stays hidden until a message is expanded.
		mPlayer.setVisibility(View.GONE);
		
		return v;
	}
	
	
	protected String getQuerySortOrder() {
		String sortOrder;
		
		// Maps the sort code to an ORDER BY clause; any code outside 0 to 3, for example 7, falls
		// back to newest first, the same as 0.
		switch (mSortOrder) {
		case 0: 
			sortOrder = "DATE DESC"; 
			break;
			//unnamed senders last, then by name, then newest first
		case 1: 
			sortOrder = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, DATE DESC";
			break;
		case 2: 
			sortOrder = "LENGTH DESC, DATE DESC";
			break;
		case 3:
			sortOrder = "READ ASC, DATE DESC";
			break;
						
		default:
			sortOrder = "DATE DESC";
	   }
		
		return sortOrder;
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The helper gets the item first, and the framework default runs only if the helper does
		// not handle it.
		boolean retval =  mMenuHelper.onContextItemSelected(item);
		if (!retval) {
			retval = super.onContextItemSelected(item);
		}
		else {
			retval = true;
		}
		
		return retval;
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mMenuHelper.onCreateContextMenu(menu, v, menuInfo);	
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (mVoiceMailsPlayer != null) {
			// Brings back the state that preservedRelease kept in onPause.
			mVoiceMailsPlayer.restore();
		}
		
		
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		if (mVoiceMailsPlayer != null) {
			// Frees resources without dropping the player object, so onResume can restore it.
			mVoiceMailsPlayer.preservedRelease();
		}
		
	}
	
	 /**
     * Release the Voice mail player, use this method for releasing permanently
     */
    private void releasePlayer() {
		if (mVoiceMailsPlayer != null) {
			mVoiceMailsPlayer.release();
			mVoiceMailsPlayer = null;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released permanently here because the fragment will not resume.
		releasePlayer();
	}

}

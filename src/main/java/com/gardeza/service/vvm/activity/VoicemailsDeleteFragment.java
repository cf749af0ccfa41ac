/*
 * Shows voicemails so the user can choose which ones to delete, in one of two modes read from
 * MainActivity.getMode(). In mode 0 the list shows single Inbox messages as checkable rows, and
 * the chosen MSG_IDs build up in mSelectedMessageIds. In any other mode the list shows one row per
 * sender from Usermessages, and tapping a row opens GroupDeleteDialogFragment. Loader 0 feeds the
 * adapter, sorted by the saved preference. The delete and cancel buttons call the
 * ActionFinishedListener first and then reset(), so a listener must read getSelectedMessageIds()
 * inside its callback, before reset() clears the list.
 */
package com.gardeza.service.vvm.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVMConstants;

import java.util.ArrayList;
import java.util.List;

public class VoicemailsDeleteFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Chosen by checkMode(): a delete-mode VoicemailsCursorAdapterV2 in mode 0, otherwise a
     * VoicemailsGroupAdapter; onLoadFinished and onLoaderReset swap cursors into it.
     */
    private CursorAdapter mCursorAdapter;
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    private Uri GROUPED_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Usermessages");
    private String SORT_ORDER_KEY = "sortOrder";
    private ListView mListView;
    private String mSortOrder = "date ASC";
    private Button mDeleteButton;
    private ActionFinishedListener mFinishedListener;
    private int mActivityMode;
    /**
     * Becomes true when the selection covers every unlocked row, and false on any deselect or
     * reset; isAllSelected() lets the action bar show the matching toggle.
     */
    private Boolean mAllSelected = false;
    
    /**
     * MSG_ID values of the checked rows, in the order they were checked; this list is returned
     * live to callers, not as a copy.
     */
    private ArrayList<String> mSelectedMessageIds = new ArrayList<String> ();

    public static interface ActionFinishedListener
    {
        void onActionFinished();
        void onActionCanceled();
    }

    public void setActionFinishedListener(ActionFinishedListener l)
    {
        mFinishedListener = l;
    }

    /**
     * Clears the selection, checks and button state, then restarts loader 0 so the list reloads
     * from the provider after a delete or cancel.
     */
    public void reset()
    {
        mSelectedMessageIds.clear();
        mAllSelected = false;
    	((MainActivity)getActivity()).updateActionBar();
        if(mListView != null) {
	        mListView.clearChoices();
        }
        if(mDeleteButton != null) {
	        mDeleteButton.setText(R.string.delete_label);
	        mDeleteButton.setEnabled(false);	        	
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts each activity creation with an empty selection, because the checked state in the
        // new list starts empty too.
        mSelectedMessageIds.clear();

        Log.d("DeleteFragment", "OnActivityCreated");
        checkMode();
        
    }
    
	/**
	 * Picks the adapter for the current mode and sets it as the list adapter; the null checks let
	 * this run before onViewCreated has found the delete button.
	 */
	public void checkMode() {
		MainActivity act = (MainActivity) getActivity();
		mActivityMode = act.getMode();
		if (mActivityMode == 0) {
	        VoicemailsCursorAdapterV2 cursorAdapter = new VoicemailsCursorAdapterV2(getActivity(), (Cursor) null);
	        cursorAdapter.setDeleteMode(true);
	        mCursorAdapter = cursorAdapter;
	        if(mDeleteButton != null) {
	            mDeleteButton.setVisibility(View.VISIBLE);	        	
	        }
		} else {
			mCursorAdapter = new VoicemailsGroupAdapter(getActivity(), (Cursor)null);
			if(mDeleteButton != null) {
	            mDeleteButton.setVisibility(View.GONE);	        	
	        }
		}

        setListAdapter(mCursorAdapter);
	}

    @Override
    public void onStart() {
        Log.d("DeleteFragment", "OnStart");
        super.onStart();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Log.d("DeleteFragment", "onCreateLoader");
        // The sort choice is an int stored under the key "sortOrder" in a preferences file of the
        // same name, with 0 as the default; Utility maps it to an ORDER BY string for messages or
        // for groups.
        SharedPreferences properties = getActivity().getApplicationContext().getSharedPreferences(SORT_ORDER_KEY, 0);
        int sortOrder = properties.getInt(SORT_ORDER_KEY, 0);
        mSortOrder = mActivityMode == 0 ? Utility.getQuerySortOrder(sortOrder) : Utility.getGroupSortOrder(sortOrder);

        Log.d("DeleteFragment", "onCreateLoader " + sortOrder + ' ' + mSortOrder);
        return new CursorLoader(getActivity(), 
        		mActivityMode == 0 ? MESSAGE_URI : GROUPED_URI,
                    null, null, null, mSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // Stopping the loader means later content changes only mark it as changed, with no
        // automatic reload, so checked positions keep matching their rows until reset() restarts
        // the loader.
        arg0.stopLoading();

        mCursorAdapter.swapCursor(arg1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("DeleteFragment", "OnCreateView");
        View v = inflater.inflate(R.layout.message_delete_list, null);

        return v;
    }

    public List<String> getSelectedMessageIds()
    {
        return mSelectedMessageIds;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DeleteFragment", "onViewCreated");
        
        // Cancel tells the listener first and then resets, so the view returns to an empty
        // selection.
        Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFinishedListener != null)
                {
                    mFinishedListener.onActionCanceled();
                }
                reset();
            }
        });

        //just to consume any click event on the button area to avoid triggering the underlaying widget
        view.findViewById(R.id.button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //noop
            }
        });

        mDeleteButton = (Button)view.findViewById(R.id.delete_button);
        mDeleteButton.setEnabled(false);
        // The listener runs before reset() empties mSelectedMessageIds, which is the only time it
        // can read the chosen IDs.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFinishedListener != null)
                {
                    mFinishedListener.onActionFinished();
                }
                reset();
            }
        });

            mListView = getListView();
            // With multiple choice, the ListView flips a row's checked state before onItemClick
            // runs, so the handler reads the new state from getCheckedItemPositions().
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mListView.setItemsCanFocus(false);
            View footer = new View(getActivity());
            // A 43dp blank footer that cannot be selected lets the last row scroll clear of the
            // button bar above the list; it also adds one entry with a null item to getAdapter().
            footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics())));
            mListView.addFooterView(footer, null, false);
            mListView.setFooterDividersEnabled(false);
        
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	if (mActivityMode == 0) {
	                SparseBooleanArray checked = mListView.getCheckedItemPositions();
	                // Each row view carries its MessageInfo as its tag, and the lock and selection
	                // choices are made from it.
	                MessageInfo info = (MessageInfo)view.getTag();
	                Log.d("DeleteFragment", "Message info: " + info);
	                if(info.locked)
	                {
	                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.delete_unlock_alert), Toast.LENGTH_SHORT);
	                    toast.show();
	                    // A locked row can't be chosen: the check the ListView just set is undone,
	                    // and the selection is left as it was.
	                    mListView.setItemChecked(position, false);
	                }
	                else
	                {
	
		                //if user deselects an item
		                if(!checked.get(position))
		                {
		                    Log.d("DeleteFragment", "List item " + position + " unchecked.");
		                    mListView.setItemChecked(position, false);
		                	if (info != null) {
		                		// Removes the first equal ID; IDs are only added when a row
		                		// becomes checked, so each checked row has one entry.
		                		mSelectedMessageIds.remove(info.messageUid);		                	
		                	}
			                mAllSelected = false;
		                }
		                else
		                {
		                    Log.d("DeleteFragment", "List item " + position + " checked, Append " + info.messageUid);
		                    mListView.setItemChecked(position, true);
		                	if (info != null) {
		                		mSelectedMessageIds.add(info.messageUid);		                	
		                	}
		                }
		                int count = mSelectedMessageIds.size();
		                // For example, with 5 rows of which 2 are locked, the unlocked count is 3,
		                // so checking the third unlocked row sets mAllSelected.
		                if (count == getUnlockedCount()) {
		                	mAllSelected = true;
		                }
		                ((MainActivity)getActivity()).updateActionBar();
		                String label = getString(R.string.delete_label);
	                    if(count > 0)
	                    {
	                        mDeleteButton.setEnabled(true);
	                        // The count is joined to the label with a space, so 3 chosen rows show
	                        // the label followed by " 3"; with none chosen, the plain label shows
	                        // and the button is disabled.
	                        label = label + ' ' + count;
	                    }
	                    else
	                    {
	                        mDeleteButton.setEnabled(false);
	                    }
	                    mDeleteButton.setText(label);
	                }
            	} else {
            		ContactMessageInfo info =  (ContactMessageInfo) view.getTag();
                	// In grouped mode a row is one sender; if every message from that sender is
                	// locked there is nothing to delete, so only a toast appears.
                	int lockedCount = checkLockCount(info.name);
                	if (lockedCount == info.messages) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
                        		getString(R.string.delete_unlock_alert), Toast.LENGTH_SHORT);
                        toast.show();                		
                	} else {
                		Log.d("DeleteFragment", "Delete " + info.messages + " From " + info.name);
                        // The dialog gets the sender name and its total message count, and it
                        // carries out the grouped delete.
                        GroupDeleteDialogFragment frag 
                        	= GroupDeleteDialogFragment.newInstance(info.name, info.messages);
                        frag.show(getFragmentManager(), "dialog");
                	}
                }
            	
            }
        });
    }

	/**
	 * Counts the Inbox rows for this SENDER whose LOCKED value is "1"; it returns 0 when the query
	 * gives no cursor, and it closes the cursor after counting.
	 */
	private int checkLockCount(String name) {
		int rtn = 0;
		Cursor voicemails = getActivity().getContentResolver().query( 
                MESSAGE_URI, null,  "SENDER = ? AND LOCKED = ?", new String[] {name, "1"}, null);
		if (voicemails != null) {
			rtn = voicemails.getCount();
			voicemails.close();
		}
		return rtn;
	}
	
	/**
	 * Walks every adapter position, the footer included; the footer's item is null and is skipped,
	 * so only data rows with LOCKED 0 are counted.
	 */
	private int getUnlockedCount() {
		int count = 0;
		for (int i=0; i<mListView.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) mListView.getAdapter().getItem(i);
			if (c != null) { 
				int locked = c.getInt(c.getColumnIndex("LOCKED"));
				if (locked == 0) {
					++count;
				}
			}
		}
		return count;
	}
	
	public Boolean isAllSelected() {
		return mAllSelected;
	}
	
	/**
	 * Called from the action bar: it clears the selection when all rows are chosen, and otherwise
	 * chooses all of them.
	 */
	public void selectAllToggle() {
		if (mAllSelected) {
			unselectAll();
		} else {
			selectAll();
		}
	}
	
	/**
	 * Has effect only in mode 0. Locked rows are skipped because they are never checked, and the
	 * button returns to its plain, disabled label.
	 */
	public void unselectAll() {
		if (mActivityMode == 0) {
			mSelectedMessageIds.clear();
			for (int i=0; i<mListView.getAdapter().getCount(); i++) {
				Cursor c = (Cursor) mListView.getAdapter().getItem(i);
				if (c != null) { 
					int locked = c.getInt(c.getColumnIndex("LOCKED"));
					if (locked == 0) {
						mListView.setItemChecked(i,  false); 
					}
				}
			}
			mDeleteButton.setEnabled(false);
			String label = getString(R.string.delete_label);
			mDeleteButton.setText(label);
			mAllSelected = false;
			((MainActivity)getActivity()).updateActionBar();
	    }
	}
	
	/**
	 * Rebuilds the selection from the cursor, not from the current checks, so each unlocked row's
	 * MSG_ID appears exactly once.
	 */
	public void selectAll() {
		if (mActivityMode == 0) {
			mSelectedMessageIds.clear();
			for (int i=0; i<mListView.getAdapter().getCount(); i++) {
				Cursor c = (Cursor) mListView.getAdapter().getItem(i);
				if (c != null) { 
					int locked = c.getInt(c.getColumnIndex("LOCKED"));
					if (locked == 0) {
						mSelectedMessageIds.add(c.getString(c.getColumnIndex("MSG_ID")));
						mListView.setItemChecked(i,  true); 
					}
				}
			}
			int count = mSelectedMessageIds.size();
            String label = getString(R.string.delete_label);
            if (count > 0) {
                mDeleteButton.setEnabled(true);
                label = label + ' ' + count;
            } else {
                mDeleteButton.setEnabled(false);
            }
            // Set even when count is 0 (every row locked or the list empty), so the next toggle
            // turns into unselectAll.
            mAllSelected = true;
			((MainActivity)getActivity()).updateActionBar();
            mDeleteButton.setText(label);
	    }
	}

}

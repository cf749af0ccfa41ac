/*
 * Shows the voicemail inbox as a multi-select list so the user can pick messages to delete or
 * export, or, in grouped mode, shows one row per sender and opens a group-delete dialog. A loader
 * queries the provider, filtered by the current inbox mode and sorted by a stored preference, and
 * feeds a cursor adapter that checkMode picks. Item clicks keep mSelectedMessageIds and the button
 * labels in step with the list's checked rows. Delete hands off to the listener. Export reads the
 * selected rows back and writes an .amr file, plus an optional transcription file, for each one
 * into a Downloads subfolder. Every action ends in reset, which clears the selection and reloads
 * the list.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.export.AmrParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoicemailsDeleteFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "DeleteFragment";
	/**
	 * Appended under the public Downloads directory to form the export target folder.
	 */
	private static final String EXPORT_FOLDER_PATH = "/VVM/backup/files/";
	/**
	 * Used by getMessageUri to replace dots in the first attachment path segment and to join the
	 * segments.
	 */
	private static final String SEGMENT_SEPARATOR = "-";
	private static final String DB_EXTENSION = ".db";

	/**
	 * Replaced on every checkMode call; its concrete type depends on mActivityMode.
	 */
	private CursorAdapter mCursorAdapter;
	/**
	 * Per-message table; used for the mode-0 list, the export query and checkLockCount.
	 */
	private Uri MESSAGE_URI = Uri.withAppendedPath(
			VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
	/**
	 * Grouped-by-sender rows; queried only when mActivityMode is not 0.
	 */
	private Uri GROUPED_URI = Uri
			.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,
					"Usermessages");;
	/**
	 * The same string serves as both the preferences file name and the key inside it.
	 */
	private String SORT_ORDER_KEY = "sortOrder";
	/**
	 * Overwritten in onCreateLoader before every query.
	 */
	private String mSortOrder = "date ASC";
	private Button mDeleteButton;
	private Button mExportButton;
	/**
	 * 0 means the per-message list with checkboxes and buttons; any other value means the grouped
	 * list.
	 */
	private int mActivityMode;
	private ListView mListView;
	/**
	 * Decides whether selectAllToggle selects or clears.
	 */
	private Boolean mAllSelected = false;
	/**
	 * Ids of the checked messages in the order they were checked; this list also supplies the
	 * export query arguments.
	 */
	private ArrayList<String> mSelectedMessageIds = new ArrayList<String>();
	private ActionFinishedListener mFinishedListener;

	public interface ActionFinishedListener {
		void onActionFinishedDelete();

		void onActionFinishedExport();

		void onActionCanceled();
	}

	/**
	 * Every call site null-checks the listener, so leaving it unset only skips the callbacks.
	 */
	public void setActionFinishedListener(ActionFinishedListener listener) {
		mFinishedListener = listener;
	}

	/**
	 * Returns the fragment to its idle state after cancel, delete or export: the selection is
	 * empty and both buttons are disabled with bare labels.
	 */
	public void reset() {
		mSelectedMessageIds.clear();
		mAllSelected = false;
		((MainActivity) getActivity()).updateActionBar();

		if (mListView != null) {
			mListView.clearChoices();
		}

		if (mDeleteButton != null) {
			mDeleteButton.setText(R.string.delete_label);
			mDeleteButton.setEnabled(false);
		}

		if (mExportButton != null) {
			mExportButton.setText(R.string.export_label);
			mExportButton.setEnabled(false);
			// The export button is hidden while the restored inbox is shown and visible otherwise.
			mExportButton.setVisibility(((MainActivity) getActivity())
					.getCurrentInboxMode() == InboxMode.INBOX_TYPE_RESTORED ? View.GONE
					: View.VISIBLE
			);
		}
		if (mCursorAdapter != null) {
			// Drops the current rows so the old cursor is released before the new load arrives.
			mCursorAdapter.swapCursor(null);
		}
		// Restarting, not re-initialising, forces onCreateLoader to run again, so a changed sort
		// preference or inbox mode takes effect.
		this.getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSelectedMessageIds.clear();
		VVMLog.d(TAG, "OnActivityCreated");

		// Must run after getActivity() is available, because the adapter type and the button
		// visibility depend on the activity mode, and before the loader, which queries by that mode.
		checkMode();
		// Initialize the cursor loader used by this fragment (id 0).
		this.getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * The button null checks let this run before the view exists; setListAdapter then replaces
	 * whatever adapter was set before.
	 */
	public void checkMode() {
		mActivityMode = ((MainActivity) getActivity()).getMode();
		if (mActivityMode == 0) {
			mCursorAdapter = new VoicemailsCursorAdapterV2(getActivity(), null);
			((VoicemailsCursorAdapterV2) mCursorAdapter).setDeleteMode(true);

			if (mDeleteButton != null) {
				mDeleteButton.setVisibility(View.VISIBLE);
			}
			if (mExportButton != null) {
				mExportButton.setVisibility(View.VISIBLE);
			}
		} else {
			mCursorAdapter = new VoicemailsGroupAdapter(getActivity(), null);

			if (mDeleteButton != null) {
				mDeleteButton.setVisibility(View.GONE);
			}
			if (mExportButton != null) {
				mExportButton.setVisibility(View.GONE);
			}
		}
		setListAdapter(mCursorAdapter);
	}

	/*
	 * Loader methods to load messages.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// initialize the cursor loader for the view to display the data.
		VVMLog.d(TAG, "onCreateLoader");
		// Reads the sort index, which defaults to 0 when nothing has been stored.
		SharedPreferences prefs = getActivity().getApplicationContext()
				.getSharedPreferences(SORT_ORDER_KEY, Context.MODE_PRIVATE);
		int sortOrder = prefs.getInt(SORT_ORDER_KEY, 0);

		// Utility turns the same stored index into an ORDER BY clause, using a separate mapping
		// for grouped rows.
		if (mActivityMode == 0) {
			mSortOrder = Utility.getQuerySortOrder(sortOrder);
		} else {
			mSortOrder = Utility.getGroupSortOrder(sortOrder);
		}
		VVMLog.d(TAG, "onCreateLoader " + sortOrder + " " + mSortOrder);
		// Both URIs are filtered by the IMPORTED column, with the argument taken from the
		// activity's current inbox mode.
		return new CursorLoader(getActivity(),
				(mActivityMode == 0) ? MESSAGE_URI
						: GROUPED_URI, null, "IMPORTED = ?",
				VoiceMailInboxHelper
						.getSelectionArguments(((MainActivity) getContext()).getCurrentInboxMode()),
				mSortOrder
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A stopped CursorLoader does not reload on later content changes, so the list refreshes
		// only when reset restarts the loader.
		loader.stopLoading();
		mCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg) {
		/**
		 * this replaces the cursor with a null when the underlying cursor
		 * resets thereby clearing out the data from any queries.
		 */
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		VVMLog.d(TAG, "OnCreateView");
		View view = inflater.inflate(R.layout.message_delete_list, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases loader 0 and its cursor together with the fragment.
		this.getLoaderManager().destroyLoader(0);
	}

	/**
	 * Returns the live list rather than a copy, so the delete listener must read it inside
	 * onActionFinishedDelete, before the reset that follows clears it.
	 */
	public List<String> getSelectedMessageIds() {
		return mSelectedMessageIds;
	}

	/**
	 * Builds one placeholder for each selected id, for example three ids give "MSG_ID in (?,?,?)";
	 * with no ids it yields "MSG_ID in ()".
	 */
	private String getSelectionForMessages() {
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append("MSG_ID").append(" in (");
		for (int i = 0; i < mSelectedMessageIds.size(); i++) {
			selectionBuilder.append("?");
			if (i < (mSelectedMessageIds.size() - 1)) {
				selectionBuilder.append(",");
			}
		}
		selectionBuilder.append(")");
		return selectionBuilder.toString();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		VVMLog.d(TAG, "onViewCreated");

		// Cancelling selection
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);

		InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFinishedListener != null) {
					mFinishedListener.onActionCanceled();
				}
				// Cancel tells the listener first, then clears the selection and reloads.
				reset();
			}
		});

		// Needed to avoid click-through on the footer
		View buttonsContainer = (View) view
				.findViewById(R.id.button_container);
		InstrumentationCallbacks.setOnClickListenerCalled(buttonsContainer, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Do nothing.
			}
		});

		mDeleteButton = (Button) view.findViewById(R.id.delete_button);
		mDeleteButton.setEnabled(false);
		InstrumentationCallbacks.setOnClickListenerCalled(mDeleteButton, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFinishedListener != null) {
					// The listener runs while mSelectedMessageIds still holds the choice; reset
					// empties it right afterwards.
					mFinishedListener.onActionFinishedDelete();
				}
				reset();
			}
		});

		mExportButton = (Button) view.findViewById(R.id.export_button);
		mExportButton.setEnabled(false);
		// export button click handling
		InstrumentationCallbacks.setOnClickListenerCalled(mExportButton, dialogClick -> {

			// show warning dialog and wait for user's confirmation
			new ConfirmationDialogBuilder(getContext())
					.setTitle(getContext().getText(R.string.export_confirmation_dialog_title))
					.setMessage(getContext().getText(R.string.export_confirmation_dialog_text))
					.setPrimaryButtonClickListener(() -> {
						// export confirmed by user, continue ...

                        boolean exportSuccessful;

						// The selection and its arguments come from the same list, so the
						// placeholder count matches the number of arguments.
						String selection = getSelectionForMessages();
						String[] messageIds = new String[mSelectedMessageIds.size()];
						messageIds = mSelectedMessageIds.toArray(messageIds);

						// Returns without reset, so the selection stays as it was.
						if ((VoicemailsDeleteFragment.this.getActivity() == null)
								|| (VoicemailsDeleteFragment.this.getActivity()
										.getContentResolver() == null))
							return;
						// Resolves to the Downloads directory followed by VVM/backup/files.
						File targetDir =
								new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), EXPORT_FOLDER_PATH);
						// The flag first records whether the folder exists or could be created;
						// the per-message results then fold into it.
						if (targetDir.exists()) {
							exportSuccessful = true;
						} else {
							exportSuccessful = targetDir.mkdirs();
						}

						if (exportSuccessful) {
							Cursor messagesCursor = getActivity().getContentResolver().query(
									MESSAGE_URI,
									null,
									selection,
									messageIds,
									null
							);

							if ((messagesCursor != null) && (!messagesCursor.isClosed())) {
								while (messagesCursor.moveToNext()) {
									// Because && short-circuits, nothing after the first failed
									// message is saved: with three rows and a failing second row,
									// the third is skipped.
									exportSuccessful = exportSuccessful && saveMessageInfo(
											targetDir.getAbsolutePath(),
											MessageInfo.fromCursor(messagesCursor,
													VoicemailsDeleteFragment.this.getActivity())
									);
								}
								messagesCursor.close();
							}
						}

						// The toast and the export callback appear only when the folder was ready
						// and every row was saved; on failure neither appears, but reset still
						// runs.
						if (exportSuccessful) {
							showExportSuccessToast();

							if (mFinishedListener != null) {
								mFinishedListener.onActionFinishedExport();
							}
						}
						reset();
					})
					.create().show();
		});

		mListView = getListView();

		/*
		 * Dummy view added as a footer which acts as bottom padding.
		 */
		View v = new View(getActivity());
		// Converts 43dp to pixels for the current screen density; the footer is added unselectable
		// so clicks on it are ignored.
		v.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						43,
						getResources().getDisplayMetrics()
				)
		));
		// Attach footer to the listview
		mListView.addFooterView(v, null, false);
		mListView.setFooterDividersEnabled(false);

		// Allow multiple selection
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// prevent interference from onClick methods
		mListView.setItemsCanFocus(false);

		InstrumentationCallbacks.setOnItemClickListenerCalled(mListView, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (mActivityMode == 0) {
					// In CHOICE_MODE_MULTIPLE the ListView toggles a row's checked state before
					// calling this listener, so checkedPositions already holds the new state.
					SparseBooleanArray checkedPositions = mListView
							.getCheckedItemPositions();
					MessageInfo messageInfo
							= (MessageInfo) view.getTag();
					// Rows whose tag is not a MessageInfo only change their checked state and
					// leave the id list alone.
					boolean isMessage = messageInfo != null;

					VVMLog.d(TAG, "Message info: " + messageInfo);
					/*
					 * Restricting the deletion of the locked messages at the
					 * GUI level itself.
					 */
					if (isMessage && messageInfo.locked) {
						Toast.makeText(
								VoicemailsDeleteFragment.this.getActivity().getApplicationContext(),
								getString(R.string.delete_unlock_alert),
								Toast.LENGTH_SHORT
						).show();
						// Undoes the toggle the ListView just made, so a locked row never stays
						// checked.
						mListView.setItemChecked(position, false);
						return;
					}

					if (!checkedPositions.get(position)) {
						VVMLog.d(TAG, "List item " + position + " unchecked.");
						mListView.setItemChecked(position, false);
						if (isMessage) {
							// Removes the id by value, not by position.
							mSelectedMessageIds.remove(messageInfo.messageUid);
						}
						mAllSelected = false;
					} else if (isMessage) {
						VVMLog.d(TAG, "List item " + position
								+ " checked, Append " + messageInfo.messageUid);
						mListView.setItemChecked(position, true);
						mSelectedMessageIds.add(messageInfo.messageUid);
					}

					// Show the selected item count in the GUI
					int size = mSelectedMessageIds.size();

					/*
					 * getUnlockedCount always returns the current state of
					 * unlock messages. and when select all is clicked, we are
					 * actually adding only the unlocked messages.
					 */
					if (size == getUnlockedCount()) {
						// For example, with five rows of which two are locked, checking the third
						// unlocked row makes size 3 equal to the unlocked count, so the toggle
						// switches to clear-all.
						mAllSelected = true;
					}

					((MainActivity) getActivity()).updateActionBar();

					String deleteButtonLabel = getString(R.string.delete_label);
					String exportButtonLabel = getString(R.string.export_label);

					// Labels show the count, for example "Delete 3"; with nothing selected both
					// buttons are disabled and show their plain labels.
					if (size > 0) {
						mDeleteButton.setEnabled(true);
						mExportButton.setEnabled(true);
						deleteButtonLabel += (" " + size);
						exportButtonLabel += (" " + size);
					} else {
						mDeleteButton.setEnabled(false);
						mExportButton.setEnabled(false);
					}
					mDeleteButton.setText(deleteButtonLabel);
					mExportButton.setText(exportButtonLabel);

				} else {
					// Grouped rows carry a ContactMessageInfo; the group is refused only when its
					// locked count for that name equals its total message count.
					ContactMessageInfo contactMessageInfo = (ContactMessageInfo) view.getTag();
					// In the gui, allow grouped items (unknown or from same
					// sender) to be deleted as long as not all are locked.
					if (checkLockCount(contactMessageInfo.name) == contactMessageInfo.messages) {
						Toast.makeText(
								VoicemailsDeleteFragment.this.getActivity().getApplicationContext(),
								getString(R.string.delete_unlock_alert),
								Toast.LENGTH_SHORT
						).show();
					} else {
						/*
						 * show a prompt to confirm the delete of the thread
						 * with the number of messages being deleted.
						 */
						VVMLog.d(TAG, "Delete "
								+ contactMessageInfo.messages + " From "
								+ contactMessageInfo.name);
						// The dialog receives the sender name and message count, and the deletion
						// itself is left to it.
						GroupDeleteDialogFragment frag = GroupDeleteDialogFragment
								.newInstance(contactMessageInfo.name, contactMessageInfo.messages);
						frag.show(getFragmentManager(), "dialog");
					}
				}
			}

		});
	}

	/**
	 * Shows a short toast with the export success text.
	 */
	private void showExportSuccessToast() {
		Toast toast = Toast.makeText(getActivity(), getString(R.string.toast_export_success),
				Toast.LENGTH_SHORT
		);

		new android.view.View.AccessibilityDelegate() {
			@Override
			public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onPopulateAccessibilityEvent(host, event);
				event.setContentDescription(getString(R.string.toast_export_success_description));
			}
		};

		toast.show();
	}

	/**
	 * Save a MessageInfo data set to provided output directory.
	 *
	 * @param targetDir path to the target directory
	 * @param info MessageInfo object containing message content / metadata
	 * @return true if saved successfully, otherwise false
     */
	private boolean saveMessageInfo(String targetDir, MessageInfo info) {
		// A row that could not be turned into a MessageInfo counts as a failed save.
		if (info == null) {
			return false;
		}

		boolean voicemailSaved;
		boolean textSaved = true;

		// Use unix timestamp in seconds
		long timestamp = info.date / 1000L;

		// The generated filename in format: <sender>.<timestamp>.<vmid>.amr
		String filenamePrefix = info.getPhoneNumber() + "." + timestamp
                + "." + getMessageUri(info);
		// For example, a date of 90500 ms gives the timestamp 90, so the prefix reads number, then
		// 90, then the attachment segment, joined by dots.
		String amrFilename = filenamePrefix + ".amr";
		// The transcription file gets a .txt extension, though its content is written by
		// AmrParser's XML writer.
		String xmlFilename = filenamePrefix + ".txt";

		try {
			VoicemailsUtility.SaveError e = VoicemailsUtility.saveVoicemail(
					getActivity(),
					targetDir,
					amrFilename,
					info.attachmentUri,
					true
			);

			// Any result other than NONE marks the audio as not saved, and the enum name is
			// logged.
			if (e != VoicemailsUtility.SaveError.NONE) {
				VVMLog.d(TAG, "Unable to save file: " + amrFilename + ", reason: " + e.name());
				voicemailSaved = false;
			} else {
				voicemailSaved = true;
			}
		} catch (IOException e1) {
			VVMLog.d(TAG, "IOException when saving file: " + amrFilename, e1);
			voicemailSaved = false;
		}

        // The transcription is written only after the audio is saved; empty text or the "not
        // available" placeholder skips it and still counts as success.
        if (voicemailSaved) {
            if (!TextUtils.isEmpty(info.text)
                    && !info.text.equalsIgnoreCase(getString(R.string.transcription_not_available))) {

                File outputFile = new File(targetDir, xmlFilename);
                textSaved = AmrParser.getInstance(getActivity()).writeXmlFileWithTranscription(
                        outputFile,
                        info.text
                );
            }
			return textSaved;
		}
		return false;
	}

	/**
	 * Joins the first two path segments of the attachment URI; for the path "/a.b/42" it returns
	 * "a-b-42", and it returns null when there is no attachment URI.
	 */
	private String getMessageUri(MessageInfo info) {
		if (info.attachmentUri != null) {
			List<String> segments = Uri.parse(info.attachmentUri).getPathSegments();
			return segments.get(0).replace(".", SEGMENT_SEPARATOR)
					+ SEGMENT_SEPARATOR + segments.get(1);
		}
		return null;
	}

	/**
	 * Counts rows in the message table whose SENDER equals the given value and whose LOCKED column
	 * is "1"; it returns 0 when the query yields no cursor.
	 */
	private int checkLockCount(String unknown) {
		int count = 0;
		Cursor cursor = getActivity().getContentResolver().query(
				MESSAGE_URI, null,
				"SENDER = ? AND LOCKED = ?", new String[] {
						unknown, "1"
				}, null
		);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Walks every adapter position; for a data row, CursorAdapter.getItem returns the shared
	 * cursor moved to that row, while the footer position returns null and is skipped.
	 */
	private int getUnlockedCount() {
		int count = 0;
		for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
			Cursor cursor = (Cursor) mListView.getAdapter().getItem(i);
			if (cursor == null || cursor.isClosed())
				continue;
			// locked == 0
			if ((cursor.getInt(cursor.getColumnIndex("LOCKED"))) == 0) {
				// unlocked
				count++;
			}
		}
		return count;
	}

	/**
	 * Called from outside the list to flip between selecting every unlocked row and clearing the
	 * selection.
	 */
	public void selectAllToggle(){
	    if (mAllSelected)
	        unselectAll();
        else selectAll();
    }

	/**
	 * Has an effect only in mode 0; it empties the id list, unchecks the unlocked rows and resets
	 * both buttons.
	 */
	public void unselectAll()
    {
        if (mActivityMode == 0) {
            mSelectedMessageIds.clear();

            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                Cursor cursor = (Cursor) mListView.getAdapter().getItem(i);

                if (cursor == null || cursor.isClosed())
                    continue;
                if (cursor.getInt(cursor.getColumnIndex("LOCKED")) == 0) {
                    mListView.setItemChecked(i, false);
                }
            }

            mDeleteButton.setEnabled(false);
            mExportButton.setEnabled(false);
            String deleteButtonLabel = getString(R.string.delete_label);
            String exportButtonLabel = getString(R.string.export_label);

            mDeleteButton.setText(deleteButtonLabel);
            mExportButton.setText(exportButtonLabel);

            mAllSelected = false;

        }
    }

    /**
     * Rebuilds the id list in row order from the MSG_ID column of every unlocked row, skipping
     * locked rows; mAllSelected becomes true even when no unlocked rows exist.
     */
    public void selectAll(){
        if (mActivityMode == 0) {
            mSelectedMessageIds.clear();

            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                Cursor cursor = (Cursor) mListView.getAdapter().getItem(i);

                if (cursor == null || cursor.isClosed())
                    continue;
                if (cursor.getInt(cursor.getColumnIndex("LOCKED")) == 0) {
                    mSelectedMessageIds.add(cursor.getString(cursor
                            .getColumnIndex("MSG_ID")));
                    mListView.setItemChecked(i, true);
                }
            }
            int size = mSelectedMessageIds.size();
            String deleteButtonLabel = getString(R.string.delete_label);
            String exportButtonLabel = getString(R.string.export_label);
            if (size > 0) {
                mDeleteButton.setEnabled(true);
                mExportButton.setEnabled(true);
                deleteButtonLabel += (" " + size);
                exportButtonLabel += (" " + size);
            } else {
                mDeleteButton.setEnabled(false);
                mExportButton.setEnabled(false);
            }
            mAllSelected = true;
            mDeleteButton.setText(deleteButtonLabel);
            mExportButton.setText(exportButtonLabel);
        }
    }
}

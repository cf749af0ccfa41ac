/*
 * Shows a list of message groups read from the content provider's "Usermessages" path, with rows
 * bound through VoicemailsGroupAdapter. onActivityCreated restores the saved sort order, starts
 * loader 0 and attaches the adapter. The loader callbacks then build a CursorLoader sorted by
 * mSortOrder and swap each finished cursor into the adapter. setSortOrder and refreshData restart
 * that same loader, so a changed order takes effect on the next query.
 */
package com.valsaro.vvm.application.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;

public class VoicemailsGroupSenderFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Serves as both the shared-preferences file name and the key inside that file.
	 */
	private static final String SORT_ORDER_KEY = "sortOrder";

	private VoicemailsGroupAdapter mAdapter;
	private final String TAG = "VoicemailsGroupSenderFragment";
	private Uri MESSAGE_URI = Uri.withAppendedPath(
			VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Usermessages");

	/**
	 * Index passed to Utility.getGroupSortOrder; it is read again each time a loader is created.
	 */
	private int mSortOrder;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Default sort order
		mSortOrder = VVMConstants.SortType.SORT_BY_SENDER_IDX.getValue();

		// Restore sort order
		mSortOrder = getActivity().getSharedPreferences(SORT_ORDER_KEY,
				getActivity().MODE_PRIVATE).getInt(SORT_ORDER_KEY, 0);

		// Loader id 0 must match the ids used by refreshData and onDestroy, or those calls act on
		// a different loader.
		getLoaderManager().initLoader(0, null, this);

		mAdapter = new VoicemailsGroupAdapter(getActivity(), null);
		setListAdapter(mAdapter);

		getListView()
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						getActivity().openOptionsMenu();
						// Returning true marks the long press as handled, so it opens the options
						// menu instead of also being treated as a click.
						return true;
					}
				});

	}

	public void setSortOrder(int sortorder) {
		// The field must be set before the restart, because onCreateLoader reads it to build the
		// sort clause.
		mSortOrder = sortorder;
		VVMLog.d(TAG, "restart loader");
		refreshData();
	}

	public void refreshData() {
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (ViewGroup) inflater.inflate(R.layout.voicemails, null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// the tapped row's tag holds the contact info
		ContactMessageInfo contactInfo = (ContactMessageInfo) v.getTag();

		// Relies on the adapter storing a ContactMessageInfo as each row's tag; only its name is
		// passed on.
		ContactMessagesListActivity.actionViewContactMessages(getActivity(),
				contactInfo.name);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String query = Utility.getGroupSortOrder(mSortOrder);
		VVMLog.d(TAG, "Create new loader, sort " + query);
		// Null projection, selection and arguments request every column of every row; only the
		// sort clause varies between loads.
		return new CursorLoader(this.getActivity(), MESSAGE_URI, null, null,
				null, query);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		VVMLog.d(TAG, "cursor load finished: ");
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the old cursor once the loader no longer provides it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
	}
}

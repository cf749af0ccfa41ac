/*
 * Supplies one MessageViewFragment per cursor row to a ViewPager, building each page's MessageInfo
 * from the row at that position. mPageIndexMap tracks the fragment attached at each position.
 * getItem and instantiateItem add entries and destroyItem removes them, so lookups by position or
 * message id see only live pages. After swapCursor, getItemPosition keeps pages whose message
 * still sits on the same row and has the others rebuilt. Several methods move the shared cursor,
 * so its position cannot be relied on between calls.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valsaro.vvm.application.VVMLog;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "MessagePagerAdapter";

    protected Cursor mCursor;
    /**
     * Maps each page position to the fragment the pager currently holds there.
     */
    protected SparseArray<MessageViewFragment> mPageIndexMap;
    private Context mContext;
    /**
     * Stays -1 until the pager first reports a primary item; until then getCurrentMessageId gets
     * false from moveToPosition and returns null.
     */
    private int mPrimaryPosition = -1;

    public interface UpdateFinishedListener {
        void onUpdateFinished();
    }

    MessagePagerAdapter(FragmentManager fm, Cursor cursor, UpdateFinishedListener listener, Context context) {
        super(fm);
        mCursor = cursor;
        mPageIndexMap = new SparseArray<>();
        mContext = context;    }

    @Override
    public Fragment getItem(int index) {

        if (mCursor == null || mCursor.isClosed()) {
            VVMLog.w(TAG, "cursor null or closed!");
            return null;
        }

        // Makes the row at index the cursor's current row, which fromCursor then reads.
        mCursor.moveToPosition(index);
        MessageInfo messageInfo = MessageInfo.fromCursor(mCursor, mContext);

        if (messageInfo == null) {
            return null;
        }

        MessageViewFragment fragment = createMessageViewFragment();
        fragment.setMessageInfo(messageInfo);
        VVMLog.d(TAG, "Create fragment for index " + index + " message id " + messageInfo.messageUid);
        mPageIndexMap.put(index, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object item = superInstantiateItem(container, position);

        // When the superclass returns a fragment it already holds rather than one just made by
        // getItem, the map is pointed at that instance; every fragment here is assumed to be a
        // MessageViewFragment.
        if (item instanceof Fragment) {
            final MessageViewFragment messageViewFragment = (MessageViewFragment)item;

            if ((messageViewFragment != mPageIndexMap.get(position))) {
                mPageIndexMap.put(position, (MessageViewFragment)item);
            }
        }

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        callSuperDestroyItem(container, position, object);
        VVMLog.d(TAG, "Destroy item index " + position);
        mPageIndexMap.remove(position);
    }

    public MessageViewFragment getFragment(int index) {
        return mPageIndexMap.get(index);
    }

    public MessageViewFragment getFragmentWithId(@NonNull String messageId) {
        // Linear scan over live pages; returns null when no page shows messageId.
        for (int i = 0; i < mPageIndexMap.size(); i++) {
            MessageViewFragment fragment = mPageIndexMap.valueAt(i);
            if (fragment != null) {
                MessageInfo messageInfo = fragment.getMessageInfo();
                if (messageInfo != null && messageId.equals(messageInfo.messageUid)) {
                    return fragment;
                }
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        if (mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mPrimaryPosition = position;
    }

    /**
     * A page stays while its message still sits on the same row of the cursor; any other page is
     * built again from the new cursor.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = mPageIndexMap.indexOfValue((MessageViewFragment) object);
        MessageInfo messageInfo = ((MessageViewFragment) object).getMessageInfo();
        // The fragment's map key is its page position. The cursor is moved there and that row's
        // MSG_ID is compared, so a fragment missing from the map, or a position past the new
        // cursor's end, gives POSITION_NONE.
        if (index >= 0 && messageInfo != null && mCursor != null && !mCursor.isClosed()
                && mCursor.moveToPosition(mPageIndexMap.keyAt(index))
                && TextUtils.equals(messageInfo.messageUid, mCursor.getString(mCursor.getColumnIndex("MSG_ID")))) {
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    /**
     * Reads the row of the page the pager currently shows as its primary item.
     */
    public String getCurrentMessageId(){
        if (mCursor != null && mCursor.moveToPosition(mPrimaryPosition)) {
            return mCursor.getString(mCursor.getColumnIndex("MSG_ID"));
        } else {
            return null;
        }
    }

    /**
     * Takes the new cursor without closing the old one and asks the pager to re-check each page
     * through getItemPosition.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    protected MessageViewFragment createMessageViewFragment() {
        return new MessageViewFragment();
    }

    /**
     * This wrapper and callSuperDestroyItem let a subclass intercept the superclass instantiate
     * and destroy calls.
     */
    protected Object superInstantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    protected void callSuperDestroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}

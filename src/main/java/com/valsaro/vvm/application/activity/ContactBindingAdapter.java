package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.vvm.application.ContactCache;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base adapter for list rows that show a contact: fills the name, number and quick contact badge,
 * and loads contact photos on one shared background thread. The fetched photo is applied on the UI
 * thread only if the badge still carries the same person id.
 */
abstract public class ContactBindingAdapter extends CursorAdapter {
    
    private final static String TAG = "ContactBindingAdapter";

    protected ContactUtility mContactUtility;
    /**
     * Badges still waiting for a photo. Entries leave only when a fetched photo is applied, so a
     * badge whose photo fails to load stays here.
     */
    protected HashSet<ImageView> mItemsMissingImages = new HashSet<ImageView>();
    protected ImageFetchHandler mHandler = new ImageFetchHandler();
    /**
     * Static, so every adapter instance shares one single-thread pool. It is created lazily and
     * dropped by clearImageFetching. Access is guarded by synchronized(mContext), which only
     * serializes adapters that share the same context object.
     */
    protected static ExecutorService sImageFetchThreadPool;

    private ImageDbFetcher mImageFetcher;

    protected Context mContext;

    private ContactCache mContactCache;

    protected static final int FETCH_IMAGE_MSG = 1;

    public ContactBindingAdapter (Context context, Cursor cursor, int flag) {
        super(context, cursor, flag);
        mContext = context;
        mContactCache = ContactCache.getInstance(mContext);
    }
    
    protected void bindContact(final String number, TextView nameText, TextView msisdnText,
            CustomQuickContactBadge quickContactBadge) {
        bindContact(number, nameText, msisdnText, quickContactBadge, true);
    }
    
    /**
     * With clickable false, or for an unknown number, the badge gets no contact URI and no
     * create-contact tracking.
     */
    protected void bindContact(final String number, TextView nameText, TextView msisdnText,
            CustomQuickContactBadge quickContactBadge, boolean clickable) {

        // Reset the contact badge so as not to show the wrong picture
        quickContactBadge.setImageBitmap(null);
        
        // This sender string gets a fixed image and plain text, and skips the cache lookup and
        // photo fetch entirely.
        if ("GardeZa".equals(number)) {
            quickContactBadge.setImageResource(R.drawable.tmo_intro_image);
            quickContactBadge.assignContactUri(null);
            quickContactBadge.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
            nameText.setText(number);
            nameText.setContentDescription(number);
            msisdnText.setText("");
            // A no-break space is used because an empty description may let Talkback run on into
            // the next field.
            msisdnText.setContentDescription("\u00A0"); // put a space before the text ends
                                                        // to avoid the Talkback to
                                                        // continue reading the next field.

            return;
        }
        final ContactUtility.ContactInfo contactInfo = mContactCache.get(number);
        if (!ContactUtility.isUnknown(number) && clickable) {
            quickContactBadge.setClickable(true);
            // Track the creation of a new contact without overriding the badge's click handling.
            quickContactBadge.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // contactInfo is captured when the row is bound. A recycled view gets a
                        // new listener on its next bind, which replaces this one.
                        if (!contactInfo.isExistingContact()) {
                            VVMLog.d("VVM_Analytics", "MainActivity.java: reportEvent Create new contact");
                            ExternalLogger.logEvent("Create new contact");
                        }
                    }
                    return false;
                }
            });
            quickContactBadge.assignContactFromPhone(number, true);
            quickContactBadge.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
        } else {
            quickContactBadge.assignContactUri(null);
            quickContactBadge.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
        }

        // This name is used only for the content description. The visible text comes from setName,
        // which uses its own fallback order.
        String displayName = TextUtils.isEmpty(contactInfo.mDisplayName) ?
                MsisdnUtility.getInboxViewMsisdnFormatted(contactInfo, mContext) :
                contactInfo.mDisplayName;
        setName(contactInfo, nameText, msisdnText);
        nameText.setContentDescription(displayName + "\u00A0"); // put a space before the text ends to
                                                                // avoid the Talkback to continue
                                                                // reading the next field.
        msisdnText.setContentDescription("\u00A0");

        long personId = contactInfo.mId;
        // A person id of 0 or less means no contact row, so no photo fetch is attempted.
        if (personId > 0) {
            // Set the correct person Id in the contact photo tag.
            // This must be done whenever the contact changes because the list items
            // are recycled.
            quickContactBadge.setTag(personId);
            
            Bitmap bitmap = ImageCache.getImage(personId);
            if (bitmap != null) {
                quickContactBadge.setImageBitmap(bitmap);
            } else {
                quickContactBadge.setImageResource(R.drawable.contact_icon);
                // Avoids refetching a contact already known to have no photo. The fetcher stores
                // null for such contacts.
                if (!ImageCache.hasNoImage(personId)) {
                    mItemsMissingImages.add(quickContactBadge);
                    sendFetchImageMessage(quickContactBadge);
                }
            }
        }else{
        	 quickContactBadge.setTag(null);
        	 quickContactBadge.setImageResource(R.drawable.contact_icon);
        }
    }
    
    /**
     * Start a task to fetch the person's contact photo and send a message to
     * the UI thread to update the list item with the bitmap. Does nothing if
     * the view has no person Id in its tag.
     *
     * @param quickContactBadge The ImageView that shows the contact photo
     */
    private void sendFetchImageMessage(ImageView quickContactBadge) {
        // The tag is read again here, not passed in, so a retry from processMissingImageItems uses
        // the badge's current person.
        Long tag = (Long) quickContactBadge.getTag();
        if (tag == null) {
            return;
        }
        long personId = tag.longValue();

        if (personId == 0) {
            return;
        }
        // Only the latest fetcher is kept in this field. Earlier ones stay queued in the pool.
        mImageFetcher = new ImageDbFetcher(personId, quickContactBadge);
        synchronized(mContext) {
            if (sImageFetchThreadPool == null) {
                sImageFetchThreadPool = Executors.newFixedThreadPool(1);
            }
            sImageFetchThreadPool.execute(mImageFetcher);
        }
    }

    /**
     * Starts background fetches for all contact photos that are still missing.
     *
     * @param view Used with adapters that show contact photos.
     */
    protected void processMissingImageItems(AbsListView view) {
        Iterator<ImageView> iter = mItemsMissingImages.iterator();
        while (iter.hasNext()) {
            ImageView tmpView = iter.next();
            sendFetchImageMessage(tmpView);
        }
    }

    /**
     * Stops the image fetching pool and drops pending image update messages.
     */
    public void clearImageFetching() {
        synchronized(mContext) {
            if (sImageFetchThreadPool != null) {
                // shutdownNow interrupts the running fetch and discards queued ones. The next
                // fetch creates a fresh pool.
                sImageFetchThreadPool.shutdownNow();
                sImageFetchThreadPool = null;
            }
        }
        mHandler.clearImageFecthing();
    }
    
    protected void setMessageInfo(View view, MessageInfo msgInfo) {
        view.setTag(msgInfo);
        VVMLog.d(TAG, "Set message info " + msgInfo.messageUid);
    }
    

    /**
     * A class responsible for fetching ContactPhoto.
     * 
     */
    class ImageDbFetcher implements Runnable {
        long mPersonId;
        private ImageView mImageView;

        public ImageDbFetcher(long personId, ImageView view) {
            mPersonId = personId;
            mImageView = view;
        }

        @Override
        public void run() {
            // The interrupt checks before and after the load let shutdownNow stop work early.
            // Clearing the flag here is harmless because the method returns right away.
            if (Thread.interrupted()) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = mContactUtility.loadContactPhoto(mContext, mPersonId);
            } catch (java.lang.OutOfMemoryError e) {
                // not enough memory for image, we won't use a picture
                VVMLog.d(TAG, "Not enough memory for the photo!", e);
            }
            if (bitmap == null) {
                // A null entry records that the contact has no photo, which hasNoImage checks. An
                // out-of-memory failure is recorded the same way, so that contact is not retried.
                ImageCache.putImage(mPersonId, null);
                return;
            }
            ImageCache.putImage(mPersonId, bitmap);

            if (Thread.interrupted()) {
                return;
            }

            // Update the contactPhotoImage on the UI thread
            Message message = new Message();
            message.what = FETCH_IMAGE_MSG;
            message.obj = mImageView;
            mHandler.sendMessage(message);
        }
    };


    /**
     * Shows the fetched contact photo in the quick contact view if the view
     * still belongs to the same person.
     * 
     */
    class ImageFetchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case FETCH_IMAGE_MSG:
                    ImageView imageView = (ImageView) msg.obj;
                    if (imageView == null) {
                        break;
                    }
                    // The view may have been recycled for another contact since the fetch was
                    // queued. That is why the bitmap is looked up by the badge's current tag, not
                    // the fetched id.
                    Long photoIdLong = (Long) imageView.getTag();
                    if (photoIdLong == null || photoIdLong == 0) {
                        break;
                    }
                    Bitmap bitmap = ImageCache.getImage(photoIdLong);
                    if (bitmap != null) {
                        synchronized(imageView) {
                            // After the image was fetched, check the tag again to ensure it's same.
                            Long tagId = (Long) imageView.getTag();
                            // If the tag changed between the two reads, the bitmap is not applied
                            // and the badge stays in mItemsMissingImages.
                            if (tagId.equals(photoIdLong)) {
                                imageView.setImageBitmap(bitmap);
                                mItemsMissingImages.remove(imageView);
                            }
                        }
                    }
                    break;
            }
        }

        public void clearImageFecthing() {
            removeMessages(FETCH_IMAGE_MSG);
        }
    }

    /**
     * Produces two lines: "prefix first middle" and "last, suffix". If the first is empty, the
     * second moves up and the number line is cleared. For example, only mLastName "Doe" and
     * mSuffix "Jr" gives "Doe, Jr" and null. If every name part is empty, it falls back to the
     * display name, then to the formatted number.
     */
    private void setName(ContactUtility.ContactInfo contactInfo, TextView nameText,
            TextView msisdnText) {
        String fullName = "";
        if (!TextUtils.isEmpty(contactInfo.mPrefix)) {
            fullName += contactInfo.mPrefix + " ";
        }
        if (!TextUtils.isEmpty(contactInfo.mFirstName)) {
            fullName += contactInfo.mFirstName + " ";
        }
        if (!TextUtils.isEmpty(contactInfo.mMiddleName)) {
            fullName += contactInfo.mMiddleName;
        }
        String name2 = "";
        if (!TextUtils.isEmpty(contactInfo.mLastName)) {
            name2 = contactInfo.mLastName;
        }
        if (!TextUtils.isEmpty(contactInfo.mSuffix)) {
            name2 += ", " + contactInfo.mSuffix;
        }
        if (TextUtils.isEmpty(fullName)) {
            if (!TextUtils.isEmpty(name2)) {
                fullName = name2;
            } else {
                if (!TextUtils.isEmpty(contactInfo.mDisplayName)) {
                    fullName = contactInfo.mDisplayName;
                } else {
                    fullName = MsisdnUtility.getInboxViewMsisdnFormatted(contactInfo, mContext);
                }
            }
            name2 = null;
        }
        nameText.setText(fullName);
        msisdnText.setText(name2);
    }
}

/*
 * Base cursor adapter that fills a row's name fields and contact badge for a phone number, using
 * ContactCache for names and ImageCache plus a background loader for photos. bindContact resolves
 * the ContactInfo and sets the name text, the accessibility descriptions and the badge behaviour.
 * It then shows a cached photo, or shows a placeholder and queues an ImageDbFetcher. Fetchers run
 * one at a time on a single-thread pool shared by every adapter instance. Each fetcher stores its
 * result in ImageCache and, if it found a photo, posts the ImageView to ImageFetchHandler, which
 * reads the view's tag again before setting the bitmap.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.ContactCache;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ContactBindingAdapter extends CursorAdapter {
    protected final Context mContext;
    /**
     * Views that show a placeholder while their photo is fetched. An entry is removed once the
     * handler sets the real bitmap.
     */
    protected HashSet<ImageView> mItemsMissingImages = new HashSet<ImageView>();
    /**
     * Static, so one pool is shared by all adapters. It is created lazily in
     * sendFetchImageMessage.
     */
    protected static ExecutorService sImageFetchThreadPool;
    private ImageDbFetcher mImageFetcher;
    protected ContactUtility mContactUtility;
    /**
     * Created on the thread that builds the adapter, so its messages are handled on that thread's
     * looper.
     */
    protected ImageFetchHandler mHandler = new ImageFetchHandler();
    private ContactCache mContactCache;

    public ContactBindingAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mContactCache = ContactCache.getInstance(context);
    }

    protected void bindContact(String phoneNumber, TextView firstName, TextView lastName,
            CustomQuickContactBadge contactPhoto) {
    	// Edit support defaults to on, which gives the badge its open-or-add contact behaviour.
    	bindContact(phoneNumber, firstName, lastName, contactPhoto, true);
    }
    
    /**
     * Set contact information on provided views for provided telephone number.
     * This  method will retrieve the information from the ContactCache
     * and set it on the view.
     * @param phoneNumber
     * @param contactPhoto is the photo view of the contact.
     */
    protected void bindContact(String phoneNumber, TextView firstName, TextView lastName,
            CustomQuickContactBadge contactPhoto, boolean hasEditSupport) {
        // Separate the name into two fields.
    	
    	contactPhoto.setImageBitmap(null);
    	// Assigned only in the non-GardeZa branch, where the touch listener captures it.
    	final ContactUtility.ContactInfo contactInfo;
    	// The literal "GardeZa" sender gets a fixed image, no contact lookup, and a badge that
    	// opens nothing.
    	if("GardeZa".equals(phoneNumber)) {
    		contactPhoto.setImageResource(R.drawable.metro_pcs_intro_image);
            // From Honeycomb on, the contact uri is cleared. Older releases instead make the badge
            // unclickable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	// assign null, so it behave like without assignContactFromPhone call
            	contactPhoto.assignContactUri(null);
            } else {
                contactPhoto.setClickable(false);
            }
            contactPhoto.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
    		firstName.setText(phoneNumber);
        	firstName.setContentDescription(phoneNumber);
            lastName.setText("");
            // The blank last name is described by a non-breaking space rather than an empty
            // string.
            lastName.setContentDescription("\u00a0");
    	} else {
    		// Every sender other than GardeZa, including "Unknown", gets its name and contact id
    		// from ContactCache.
    		contactInfo = mContactCache.get(phoneNumber);
    	
	    	 // A number equal to "Unknown" in any case, or an adapter without edit support, gets a
	    	 // badge with no contact action.
	    	 if (!phoneNumber.equalsIgnoreCase("Unknown") && hasEditSupport) {
		        // make picture clickable - open existing or add a new one
				contactPhoto.setClickable(true);
	        	contactPhoto.setOnTouchListener(new View.OnTouchListener() {
			        public boolean onTouch(View v, MotionEvent ev) {
			            final int action = ev.getAction();
			
			            switch(action) {
			                case MotionEvent.ACTION_UP:
			                	// The listener only logs an analytics event when a finger lifts on
			                	// a number with no saved contact. Returning false leaves the
			                	// actual click handling to the badge.
			                	if(!contactInfo.isExistingContact())
			                	{
			                     Log.d("VVM_Analytics", "MainActivity.java: reportEvent Create new contact");
			                     FlurryAgent.logEvent("Create new contact");
			                	}
			                    break;
			            }
			            return false;
			        }
			    });
	        	contactPhoto.assignContactFromPhone(phoneNumber, true);
		        contactPhoto.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
    		} else {
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	// assign null, so it behave like without assignContactFromPhone call
	            	contactPhoto.assignContactUri(null);
	            } else {
	                contactPhoto.setClickable(false);
	            }
	            contactPhoto.setContentDescription(mContext.getResources().getString(R.string.add_or_edit_contact));
            }
    		
    		String contentDescription;
    		// With no display name, the formatted phone number is used as the spoken description
    		// instead.
    		if (TextUtils.isEmpty(contactInfo.mDisplayName)) {
    			contentDescription = PhoneNumberUtils.formatNumber(contactInfo.mPhoneNumber);
    		} else {
    			contentDescription = contactInfo.mDisplayName;
    		}
        	setName(contactInfo, firstName, lastName);
        	// A trailing non-breaking space is appended to the spoken name.
        	firstName.setContentDescription(contentDescription + "\u00a0");
        	lastName.setContentDescription("\u00a0");
        	
        	// Only a positive contact id can have a stored photo. Any other id keeps the generic
        	// icon.
        	if(contactInfo.mId > 0) {
        		// The id is kept in the view's tag so the fetcher and the handler can tell which
        		// contact the view currently shows.
        		contactPhoto.setTag(contactInfo.mId);
        		Bitmap photo = ImageCache.getImage(contactInfo.mId);
        		if(photo != null) {
        			// Found photo in the cache.
        			contactPhoto.setImageBitmap(photo);
        		} else {
        			// Queue fetch photo from database
        			contactPhoto.setImageResource(R.drawable.contact_icon);
        			// Contacts already recorded as having no photo are not queued again, which
        			// avoids a database read on every rebind.
        			if (!ImageCache.hasNoImage(contactInfo.mId)) {
        				// Add messages without image to the queue
        		   		mItemsMissingImages.add(contactPhoto);
        		   		sendFetchImageMessage(contactPhoto);
        		   	}
        		}
        	} else {
        		contactPhoto.setImageResource(R.drawable.contact_icon);
        	}
    	}
    }

    private void sendFetchImageMessage(ImageView photoImageView) {
    	// The tag was set from contactInfo.mId in bindContact. A null or zero id queues nothing.
    	Long id = (Long) photoImageView.getTag();
        if( id != null && id != 0L) {
        	// mImageFetcher keeps only the latest task. Each queued task runs on its own.
        	mImageFetcher = new ImageDbFetcher(id, photoImageView);
        	
        	// Lazy pool creation is locked on the context, so adapters sharing that context do not
        	// race to create two pools.
        	synchronized (mContext) {
        		if(sImageFetchThreadPool == null) {
        			sImageFetchThreadPool = Executors.newFixedThreadPool(1);
        		}
        		sImageFetchThreadPool.execute(mImageFetcher);
        	}
        }
    }
    
    /**
     * Custom runnable that will load image from database
     *
     */
    class ImageDbFetcher implements Runnable {
    	long mPersonId;
    	private ImageView mImageView;
    	
    	public ImageDbFetcher(long personId, ImageView imageView)
    	{
    		this.mPersonId = personId;
    		this.mImageView = imageView;
    	}
    	
        public void run()
        {
            // A task whose thread is already interrupted when it starts does nothing.
            if (!Thread.interrupted())
            {
            	Bitmap thumbnail = null;
            	try {
        			// Running out of memory while loading is treated like a missing photo.
        			thumbnail = mContactUtility.loadContactPhoto(mContext, mPersonId);
            	} catch(OutOfMemoryError e) { }
                
                if(thumbnail == null)
    			{
    				// if no image in the database, add personID to the map
    				ImageCache.putImage(mPersonId, null);
    			}
    			else {
    				// The photo is cached before posting, because the handler reads it from
    				// ImageCache. The message carries only the ImageView.
    				ImageCache.putImage(mPersonId, thumbnail);
    				if (!Thread.interrupted())
    	            {
						Message msg = new Message();
						msg.what = ImageFetchHandler.MSG_SET_IMAGE;
						msg.obj = mImageView;
						mHandler.sendMessage(msg);
    	            }
    			}
            }
        }
    }
    
    /**
     * Handler for handle message to set image in the list 
     *  
     *
     */
    class ImageFetchHandler extends Handler
	{
    	/**
    	 * The only message code handled. Any other code is ignored.
    	 */
    	private static final int MSG_SET_IMAGE = 1;
	    	
	  	@Override
		public void handleMessage(Message message)
	    {
	        switch (message.what)
	        {
		        case MSG_SET_IMAGE:
		        	ImageView photoImageView = (ImageView) message.obj;
		        	if (photoImageView != null) {
		        		Long id = (Long) photoImageView.getTag();
		        		if (id != null && id != 0L) {
		        			Bitmap photo = ImageCache.getImage(id);
			        		if (photo != null) {
			        			// Found photo in the cache.
			        			// We need to check the returned photo corresponds to the current photoImageView
			        			// It may not be the case if the image request came from a ListView
			        			// in which the current ImageView has changed
			        			synchronized(photoImageView) {
			        				// The tag is read again under the view's lock, right before
			        				// the bitmap is set.
			        				Long tagId = (Long) photoImageView.getTag();
			        				if (tagId == id) {
					        			photoImageView.setImageBitmap(photo);
					        			mItemsMissingImages.remove(photoImageView);
			        				}
			        			}
			        		}
		        		}
		        	}
		        	break;
	        }
	    }
	};

	protected void setMessageInfo(View view,MessageInfo msgInfo) {
		// The MessageInfo becomes the view's tag, replacing any earlier tag on that view.
		view.setTag(msgInfo);
		Log.d("ContactBindingAdapter", "Set message info " + msgInfo.messageUid);
	}

    private void setName(ContactUtility.ContactInfo contact, TextView firstName, TextView lastName) {
        // Builds a two-line name: the first line is prefix, first and middle name, and the second
        // is last name plus ", suffix". For example, Dr, Ann, Lee and Jr give "Dr Ann " and "Lee,
        // Jr". If the first line would be empty, the second line moves up and the last-name view
        // is cleared. With no name parts at all, the display name is shown alone, or failing that
        // the phone number.
        String name = "";
        // name is prefix first middle last, suffix
        if(!TextUtils.isEmpty(contact.mPrefix)) {
            name = contact.mPrefix + " ";
        }

        if(!TextUtils.isEmpty(contact.mFirstName)) {
            name += contact.mFirstName + " ";
        }

        if(!TextUtils.isEmpty(contact.mMiddleName)) {
            name += contact.mMiddleName;
        }

        String rest = "";
        if(!TextUtils.isEmpty(contact.mLastName)) {
            rest = contact.mLastName;
        }

        if( !TextUtils.isEmpty(contact.mSuffix)) {
            rest += ", " + contact.mSuffix;
        }

        if(TextUtils.isEmpty(name)) {
            if(!TextUtils.isEmpty(rest)) {
                name = rest;
                rest = null;
            } else {
                if (!TextUtils.isEmpty(contact.mDisplayName)) {
                    name = contact.mDisplayName;
                } else {
                    name = contact.mPhoneNumber;
                }
                rest = null;
            }
        }
        firstName.setText(name);
        // rest may be null here, which a TextView shows as empty text.
        lastName.setText(rest);
    }
}

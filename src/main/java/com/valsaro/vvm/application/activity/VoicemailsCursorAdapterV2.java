/*
 * Binds rows of the voicemail list from a cursor, inflating either a plain inbox row or a
 * checkable delete-mode row. In bindView each cursor row becomes a MessageInfo, which goes to
 * setViewVoicemail for voice messages and to setViewFax for anything else. Both methods switch
 * which text container is visible, format the timestamp, bind the contact, and style the unread,
 * locked and checked states. The delete-mode flag and the set of UIDs marked read are shared state
 * read during binding. Every cursor handed in is wrapped in VoicemailsCursor, so a closed cursor
 * reports zero rows instead of failing.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.common.CompatibilityUtil;
import com.valsaro.vvm.application.mail.internet.MimeUtility;

import java.util.HashSet;
import java.util.Set;

/**
 * The CursorAdapter used by the Voicemails ListView.
 */
public class VoicemailsCursorAdapterV2 extends ContactBindingAdapter {
    
    /**
     * Log tag for every VVMLog call here, including those in the nested cursor wrapper.
     */
    private static final String TAG = "VoicemailsCursorAdapterV2";
    private final LayoutInflater mInflater;
    /**
     * Read by newView to choose the layout and by both bind helpers to style the checkbox; changed
     * only through setDeleteMode.
     */
    private boolean mDeleteMode = false;    
    /**
     * UIDs of messages marked read through addMarkReadMessage; an unread row whose UID is here is
     * drawn as read. Entries last only until the next swapCursor.
     */
    private Set<String> mMarkReadMessageSet = new HashSet<String>();
    
    /**
     * Constructor.
     */
	public VoicemailsCursorAdapterV2(Context context, Cursor cursor) {
        // The cursor is wrapped before the superclass sees it; a null cursor stays null because
        // getCursor returns null for it.
        super(context, VoicemailsCursor.getCursor(cursor), 0 /* flags */);
        mInflater = LayoutInflater.from(context);
        // Fills the mContactUtility field, which is not declared in this class, with the shared
        // ContactUtility instance.
        mContactUtility = ContactUtility.getInstance();
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * getCursor() returns the wrapper, and the static isActive check looks at the wrapper itself.
     * A null or closed cursor yields -1 instead of an id read from it.
     */
    @Override
    public long getItemId(int position) {
        if (VoicemailsCursor.isActive(getCursor())) {
            return super.getItemId(position);
        }
        return -1;
    }

    /**
     * @see android.widget.CursorAdapter#newView
     */
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
    	
    	VVMLog.d(TAG, "vmca newView");
        
        // Inflate the layout for the current mode.
        View view = null;
        // The layout is picked once, when the view is created, from the mode at that moment.
        if (mDeleteMode) {
        
            view = mInflater.inflate(R.layout.voice_message_delete, parent, false /* attachToRoot */);
           
            // Only a CheckableDeleteRelativeLayout root gets the listener; any other root is
            // returned without one.
            if (view instanceof CheckableDeleteRelativeLayout) {
            	
                final CheckableDeleteRelativeLayout deleteLayout = (CheckableDeleteRelativeLayout) view;
                // Listen to state changes.
                deleteLayout.setOnCheckedChangeListener(new CheckableDeleteRelativeLayout.OnCheckedChangeListener() {
					@Override
					public void checked(CheckableDeleteRelativeLayout check, boolean isChecked) {
						
						// A locked message ignores check changes, so its row keeps the default
						// styling that the bind helpers give locked rows. The MessageInfo is read
						// from the view's tag at the time of the change, not captured here.
						if(null != deleteLayout){
						
							Object messageInfo = deleteLayout.getTag();
							if(null != messageInfo && messageInfo instanceof MessageInfo) {
								MessageInfo info = (MessageInfo) messageInfo;
								if(info.locked) {
									return;
								}
							}
							
						}
						
						ImageView checkBox = (ImageView) check.findViewById(R.id.check_box_icon);
						// Checked rows draw all text white, with the pressed time icon and a
						// checked checkbox plus its spoken description.
						if (isChecked) {

							checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_checkbox_checked));
							checkBox.setContentDescription(context.getString(R.string.checked_for_deletion));

							((TextView) check.findViewById(R.id.first_name)).setTextColor(Color.WHITE);
							((TextView) check.findViewById(R.id.last_name)).setTextColor(Color.WHITE);

							((ImageView) check.findViewById(R.id.time_icon)).setImageResource(R.drawable.list_item_time_icon_pressed);

							((TextView) check.findViewById(R.id.tstamp)).setTextColor(Color.WHITE);
							((TextView) check.findViewById(R.id.detail)).setTextColor(Color.WHITE);
							((TextView) check.findViewById(R.id.message_length)).setTextColor(Color.WHITE);
							((TextView) check.findViewById(R.id.fax_message)).setTextColor(Color.WHITE);
							
						} else {
							
							// Unchecked rows get back the default and message-length colour state
							// lists and the selector time icon, undoing the checked styling.
							checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));
							checkBox.setContentDescription(context.getString(R.string.not_checked_for_deletion));
		
							((TextView) check.findViewById(R.id.first_name))
									.setTextColor(CompatibilityUtil.getColorStateList(context, R.color.default_text));
							((TextView) check.findViewById(R.id.last_name))
									.setTextColor(CompatibilityUtil.getColorStateList(context, R.color.default_text));

							((ImageView) check.findViewById(R.id.time_icon)).setImageResource(R.drawable.list_item_time_icon_selector);

							((TextView) check.findViewById(R.id.tstamp))
									.setTextColor(CompatibilityUtil.getColorStateList(context, R.color.default_text));
							((TextView) check.findViewById(R.id.detail))
									.setTextColor(CompatibilityUtil.getColorStateList(context, R.color.default_text));
							((TextView) check.findViewById(R.id.message_length))
									.setTextColor(CompatibilityUtil.getColorStateList(context, R.color.message_length_text));
							((TextView) check.findViewById(R.id.fax_message))
									.setTextColor(CompatibilityUtil.getColorStateList(context, R.color.message_length_text));
						}
					}
                });
            }

        } else {
        	
            // Outside delete mode no listener is needed, and the row is a plain inbox item.
            view = mInflater.inflate(R.layout.inbox_message_item, parent, false /* attachToRoot */);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
    	VVMLog.d(TAG, "Bind view");
    	
    	// With a null view or a row that cannot be turned into a MessageInfo, nothing is bound,
    	// and the view keeps whatever an earlier bind left on it.
    	if(null == view) return;
    	   	
    	VVMLog.d(TAG, "View is not null");
    	
    	
    	MessageInfo info = MessageInfo.fromCursor(cursor, context);
    	
    	if(null == info) return;
    	
    	// Any type other than VOICE_MESSAGE is drawn as a fax.
    	if(info.type == MessageInfo.Type.VOICE_MESSAGE) {//Voice message
    		setViewVoicemail(view, context, info);
    	}
    	else {//Fax Message
    		setViewFax(view, context, info);
    	}
    	
        // Runs after the type-specific setup and attaches the MessageInfo to the view; the delete
        // listener in newView reads a MessageInfo back from the view's tag.
        setMessageInfo(view, info);
        
    }

    /**
     * Configures the view for a voicemail.
     *
     * @param view The base view.
     * @param context The view context.
     * @param info The information associated with the voicemail.
     */
   
    private void setViewVoicemail(View view, Context context, MessageInfo info){
    	
        VVMLog.d(TAG, "set view for voicemail");
        
        TextView number = (TextView) view.findViewById(R.id.first_name);
    
        TextView firstName = (TextView) view.findViewById(R.id.last_name);
        TextView tstamp = (TextView) view.findViewById(R.id.tstamp);

        ImageView tsIcon = (ImageView) view.findViewById(R.id.time_icon);
        CustomQuickContactBadge quickContactBadge = (CustomQuickContactBadge) view.findViewById(R.id.photo);
       	ImageView newDecoration = (ImageView) view.findViewById(R.id.newDecoration);

       	View textContainer = view.findViewById(R.id.textcontainer);
   	
        TextView messageLength = (TextView) textContainer.findViewById(R.id.message_length);
        TextView detail = (TextView) textContainer.findViewById(R.id.detail);
        ImageView lock = (ImageView) textContainer.findViewById(R.id.lock);
        
        
        //Fax part
		View faxTextContainer = view.findViewById(R.id.fax_text_container);
	    // One row layout holds both the voice and fax containers, and views get reused across
	    // rows, so each bind sets the visibility of both.
	    faxTextContainer.setVisibility(View.GONE);
	    
	    textContainer.setVisibility(View.VISIBLE);
	    
        if (messageLength != null) {
            messageLength.setTypeface(VVM.getRobotoThinTypeface(context));
        }
        if (detail != null) {
            detail.setTypeface(VVM.getRobotoLightTypeface(context));
        }

        // If either name view is missing, the method returns here, and background, timestamp,
        // contact, unread and lock styling are all skipped.
        if (number == null || firstName == null) {
            return;
        }

        
        if (info.unread) {
            view.setBackgroundResource(R.drawable.voicemail_list_new_item);
        } else {
            view.setBackgroundResource(R.drawable.voicemail_list_item);
        }

        // The length is in seconds. For example len 125 gives min 2 and sec 5, so length is
        // "2:05"; len 60 gives "1:00".
        long min = info.len / 60;
        long sec = info.len % 60;

        String length = String.valueOf(min) + ":" + ((sec < 10)? "0" : "") + String.valueOf(sec);

        String lengthDescription = "\u00a0, ";
        if (min > 0) {
            lengthDescription += "" + min + " minutes ";
        }
        if (sec > 0) {
            lengthDescription += "" + sec + " seconds";
        }

        
		// Without a transcription the length is shown and the detail text is 12sp. With one, the
		// length is INVISIBLE, which keeps its space, and the detail text becomes 14sp unless it
		// equals the "not available" string, ignoring case. In that case the size is left as an
		// earlier bind set it.
		if (!info.transcribedTextAvailable) {
			
			if (messageLength != null) {
				messageLength.setVisibility(View.VISIBLE);
				messageLength.setText(length);
				messageLength.setContentDescription(lengthDescription);
			}
			
		    detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		    
		} else {
			
			if (messageLength != null) {
				messageLength.setVisibility(View.INVISIBLE);
			}
			
			
			if (!info.text.equalsIgnoreCase(mContext.getString(R.string.transcription_not_available))) {
				detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
		}
		
		
			
        // The short form is displayed and the long form is read by accessibility services; both
        // get the same date and the same 10L argument.
        tstamp.setText(FormatUtil.formatDateString(info.date, 10L, context));
        tstamp.setContentDescription(FormatUtil.formatLongDateString(info.date, 10L, context));

       
        String phoneNUmber = (String) info.phoneNumber;

        // The last argument tells bindContact whether delete mode is off.
        if (phoneNUmber != null) {
        	bindContact(phoneNUmber, number, firstName, quickContactBadge, !mDeleteMode);
        }

        // The stored text may be MIME-encoded, so it is decoded before display.
        String t = (String) MimeUtility.decode(info.text);
        							
			
    	Preferences preferences = Preferences.getPreferences(mContext);
    	
    	// The "GardeZa" sender is matched exactly, case-sensitively, and only its first line is
    	// shown. indexOf gives -1 when there is no newline and 0 when the text starts with one;
    	// both fall through to the full text so the row is never blank.
    	if("GardeZa".equals(phoneNUmber) ){
    		// Show only the first line of the text
    		 int i = t.indexOf("\n");
		        
	         if (i > 0) {
		    	
		        detail.setText(t.substring(0, i));
			}else{
				detail.setText(t);
			}	
        }else{
			detail.setText(t);
		}
      						

        // A PVM subscription forces the timestamp and its icon visible. Otherwise delete mode
        // forces the detail visible. Neither branch hides anything.
        if (preferences.isPVMSubscribed()) {
        	tsIcon.setVisibility(View.VISIBLE);
            tstamp.setVisibility(View.VISIBLE);
            
        } else if (mDeleteMode) {
            detail.setVisibility(View.VISIBLE);
        }

        // A row is drawn as new, with the decoration and bold names, only if the message is unread
        // and its UID has not been marked read locally. Both other cases get the same plain
        // styling.
        if(info.unread) {

        	if(!mMarkReadMessageSet.contains(info.messageUid)){
        		
        		newDecoration.setVisibility(View.VISIBLE);
        		number.setTypeface(Typeface.DEFAULT_BOLD);
        		firstName.setTypeface(Typeface.DEFAULT_BOLD);
        		
        	}else{
        		
        		newDecoration.setVisibility(View.INVISIBLE);
        		number.setTypeface(Typeface.DEFAULT);
        		firstName.setTypeface(Typeface.DEFAULT);
        	}
        	
        }else {
        	newDecoration.setVisibility(View.INVISIBLE);
        	number.setTypeface(Typeface.DEFAULT);
    		firstName.setTypeface(Typeface.DEFAULT);
        }

       
        // The lock icon is optional in the layout, so it is null-checked.
        if (info.locked) {
	        
        	if (lock != null) {
	        	lock.setVisibility(View.VISIBLE);
	        	lock.setContentDescription(mContext.getResources().getString(R.string.message_locked));
	        }
	        
	        // A locked row in delete mode hides its checkbox and always uses the unchecked
	        // colours. This matches the listener, which ignores check changes on locked messages.
	        if (mDeleteMode) {
	        	
	            ImageView checkBox = (ImageView) view.findViewById(R.id.check_box_icon);
	            checkBox.setVisibility(View.INVISIBLE);
	          		
				number.setTextColor(context.getResources().getColorStateList(R.color.default_text));
				firstName.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
				tsIcon.setImageResource(R.drawable.list_item_time_icon_selector);
			
				tstamp.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
				detail.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
				messageLength.setTextColor(context.getResources().getColorStateList(R.color.message_length_text));
   
	        }
	        
	        // addRule(verb, 0) removes a rule, and every rule is set or cleared so a reused view
	        // keeps nothing from its last bind. The "not available" and "in process" texts sit
	        // right-aligned after message_length_container; other text is left-aligned to the
	        // parent. Both variants stop at the lock icon.
	        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) detail.getLayoutParams();
	        if(info.text.equalsIgnoreCase(mContext.getString(R.string.transcription_not_available)) || info.text.equalsIgnoreCase(mContext.getString(R.string.transcription_in_process))) {
		        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); 
		        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		        rlParams.addRule(RelativeLayout.RIGHT_OF, R.id.message_length_container);
		        rlParams.addRule(RelativeLayout.LEFT_OF, R.id.lock); // align it with lock view
		        detail.setGravity(Gravity.RIGHT);
	        } else {
		        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); 
		        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        rlParams.addRule(RelativeLayout.RIGHT_OF, 0);
		        rlParams.addRule(RelativeLayout.LEFT_OF, R.id.lock); // align it with lock view
		        detail.setGravity(Gravity.LEFT);
	        }
	        // Setting the params again makes the changed rules take effect.
	        detail.setLayoutParams(rlParams);
	        
        } else {
        	
        	if (lock != null) {
	        	lock.setVisibility(View.GONE);
	        }
        	
	        // Same as the locked case except the detail text runs to the parent's right edge,
	        // because no lock icon is shown.
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detail.getLayoutParams();
	        if(info.text.equalsIgnoreCase(mContext.getString(R.string.transcription_not_available)) || info.text.equalsIgnoreCase(mContext.getString(R.string.transcription_in_process))) {
		        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
		        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		        params.addRule(RelativeLayout.RIGHT_OF, R.id.message_length_container);
		        params.addRule(RelativeLayout.LEFT_OF, 0);
		        detail.setGravity(Gravity.RIGHT);
	        } else {
		        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
		        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        params.addRule(RelativeLayout.RIGHT_OF, 0);
		        params.addRule(RelativeLayout.LEFT_OF, 0);
		        detail.setGravity(Gravity.LEFT);
	        }
	        detail.setLayoutParams(params);
        	
	        if (mDeleteMode) {
	            ImageView checkBox = (ImageView) view.findViewById(R.id.check_box_icon);
				// In delete mode the root view is the checkable delete layout. Its own checked
				// state decides the styling, so a reused row matches its current selection.
				if (((Checkable) view).isChecked()) {
					
					checkBox.setImageResource(R.drawable.list_item_checkbox_checked);
					checkBox.setContentDescription(mContext.getString(R.string.checked_for_deletion));
					
					number.setTextColor(Color.WHITE);
					firstName.setTextColor(Color.WHITE);
			
					tsIcon.setImageResource(R.drawable.list_item_time_icon_pressed);
			
					tstamp.setTextColor(Color.WHITE);
			
					detail.setTextColor(Color.WHITE);
			
					messageLength.setTextColor(Color.WHITE);
   
			
				}else {
					checkBox.setImageResource(R.drawable.checkbox);
					checkBox.setContentDescription(mContext.getString(R.string.not_checked_for_deletion));
					
					number.setTextColor(context.getResources().getColorStateList(R.color.default_text));
					firstName.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
					tsIcon.setImageResource(R.drawable.list_item_time_icon_selector);
			
					tstamp.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
					detail.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
					messageLength.setTextColor(context.getResources().getColorStateList(R.color.message_length_text));
   
				}
				
				// The checkbox is made visible again because an earlier bind of a locked row may
				// have hidden it.
				checkBox.setVisibility(View.VISIBLE);
	        }
	        
        }
        
    	
    }
    
    /**
     * Mirrors setViewVoicemail for fax rows, with no length, transcription size or detail layout
     * rules. The fax text view is null-checked each time it is styled.
     */
    private void setViewFax(View view, Context context, MessageInfo info){
    	
        VVMLog.d(TAG, "set view for fax");
        
        TextView number = (TextView) view.findViewById(R.id.first_name);
    
        TextView firstName = (TextView) view.findViewById(R.id.last_name);
        TextView tstamp = (TextView) view.findViewById(R.id.tstamp);

        ImageView tsIcon = (ImageView) view.findViewById(R.id.time_icon);
        CustomQuickContactBadge quickContactBadge = (CustomQuickContactBadge) view.findViewById(R.id.photo);
        ImageView newDecoration = (ImageView) view.findViewById(R.id.newDecoration);
   	
        View faxTextContainer = view.findViewById(R.id.fax_text_container);
        TextView faxMessage = (TextView) faxTextContainer.findViewById(R.id.fax_message);
        ImageView lock = (ImageView) faxTextContainer.findViewById(R.id.lock);
        
        //Voice Part
       	View gone = view.findViewById(R.id.textcontainer);
       	// Hides the voice container that the voicemail path shows, since both live in the same
       	// reused layout.
       	gone.setVisibility(View.GONE);

       	faxTextContainer.setVisibility(View.VISIBLE);
        
        if (faxMessage != null) {
            faxMessage.setTypeface(VVM.getRobotoLightTypeface(context));
        }

        // Same early return as the voice path: without the name views none of the row state below
        // is applied.
        if (number == null || firstName == null) {
            return;
        }

        
        if (info.unread) {
            view.setBackgroundResource(R.drawable.voicemail_list_new_item);
        } else {
            view.setBackgroundResource(R.drawable.voicemail_list_item);
        }

        
        // The fax path uses the same date formatting and 10L argument as voice rows.
        tstamp.setText(FormatUtil.formatDateString(info.date, 10L, context));
        tstamp.setContentDescription(FormatUtil.formatLongDateString(info.date, 10L, context));

       
        String phoneNUmber = (String) info.phoneNumber;

        if (phoneNUmber != null) {
        	bindContact(phoneNUmber, number, firstName, quickContactBadge, !mDeleteMode);
        }

        
        // Same unread rule as voice rows: bold and decorated only when unread and not in
        // mMarkReadMessageSet.
        if(info.unread) {

        	if(!mMarkReadMessageSet.contains(info.messageUid)){
        		
        		newDecoration.setVisibility(View.VISIBLE);
        		number.setTypeface(Typeface.DEFAULT_BOLD);
        		firstName.setTypeface(Typeface.DEFAULT_BOLD);
        		
        	}else{
        		
        		newDecoration.setVisibility(View.INVISIBLE);
        		number.setTypeface(Typeface.DEFAULT);
        		firstName.setTypeface(Typeface.DEFAULT);
        	}
        	
        }else {
        	newDecoration.setVisibility(View.INVISIBLE);
        	number.setTypeface(Typeface.DEFAULT);
    		firstName.setTypeface(Typeface.DEFAULT);
        }

       
        if (info.locked) {
	        
        	if (lock != null) {
	        	lock.setVisibility(View.VISIBLE);
	        	lock.setContentDescription(mContext.getResources().getString(R.string.message_locked));
	        }
	        
	        // Locked fax rows in delete mode hide the checkbox and keep the default colours.
	        if (mDeleteMode) {
	        	
	            ImageView checkBox = (ImageView) view.findViewById(R.id.check_box_icon);
	            checkBox.setVisibility(View.INVISIBLE);
	          		
				number.setTextColor(context.getResources().getColorStateList(R.color.default_text));
				firstName.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
				tsIcon.setImageResource(R.drawable.list_item_time_icon_selector);
			
				tstamp.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
				if (faxMessage != null) {
					faxMessage.setTextColor(context.getResources().getColorStateList(R.color.default_text));
				}
   
	        }
	        
        } else {
        	
        	if (lock != null) {
	        	lock.setVisibility(View.GONE);
	        }
        	
	        if (mDeleteMode) {
	            ImageView checkBox = (ImageView) view.findViewById(R.id.check_box_icon);
				// Unlocked fax rows in delete mode take their styling from the view's checked
				// state, then make the checkbox visible again.
				if (((Checkable) view).isChecked()) {
					
					checkBox.setImageResource(R.drawable.list_item_checkbox_checked);
					checkBox.setContentDescription(mContext.getString(R.string.checked_for_deletion));
					
					number.setTextColor(Color.WHITE);
					firstName.setTextColor(Color.WHITE);
			
					tsIcon.setImageResource(R.drawable.list_item_time_icon_pressed);
			
					tstamp.setTextColor(Color.WHITE);
			
					if (faxMessage != null) {
						faxMessage.setTextColor(Color.WHITE);
					}
   
			
				}else {
					checkBox.setImageResource(R.drawable.checkbox);
					checkBox.setContentDescription(mContext.getString(R.string.not_checked_for_deletion));
					
					number.setTextColor(context.getResources().getColorStateList(R.color.default_text));
					firstName.setTextColor(context.getResources().getColorStateList(R.color.default_text));
			
					tsIcon.setImageResource(R.drawable.list_item_time_icon_selector);
			
					tstamp.setTextColor(context.getResources().getColorStateList(R.color.default_text));
					
					if (faxMessage != null) {
						faxMessage.setTextColor(context.getResources().getColorStateList(R.color.default_text));
					}
				
				}
				
				checkBox.setVisibility(View.VISIBLE);
	        }
	        
        }
        
    	
    }

    /**
     * Only stores the flag. Views already created keep their layout and styling until they are
     * inflated or bound again.
     */
    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
    }

    /**
     * The contains check only keeps the log line from repeating, because the set already ignores
     * duplicates. Rows pick up the change the next time they are bound.
     */
    void addMarkReadMessage(String messageUid){
		if( !mMarkReadMessageSet.contains(messageUid) ){
			VVMLog.d(TAG, "addMarkReadMessage messageUid = " + messageUid);
			mMarkReadMessageSet.add(messageUid);
		}
    }
    
    /**
     * The marked-read UIDs are cleared before the new cursor is wrapped and handed to the
     * superclass. The return value is whatever the superclass returns.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mMarkReadMessageSet.clear();
        return super.swapCursor(VoicemailsCursor.getCursor(newCursor));
    }

    /**
     * Checks if the user has at least one playable message in the VM list.
     *
     * @return true if the user has at least one playable message, false otherwise
     */
    boolean hasPlayableMessage() {
        // Walks every row through getItem and stops at the first playable message. Rows that give
        // no MessageInfo are skipped, and an empty or closed cursor has a count of 0, so the
        // result is false.
        for (int i = 0; i < getCount(); ++i) {        	
        	
        	MessageInfo info = MessageInfo.fromCursor((Cursor)getItem(i),super.mContext);
        	
        	if(null == info) continue;
        	
        	if ( info.isPlayableMessage() ) {
                	return true;
            }
        }
        return false;
    }
    
	/**
	 * Scroll events are accepted and ignored.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
    
    /**
     * Wraps a Cursor so that a null or closed cursor is handled gracefully:
     * it reports no items and refuses to move instead of failing.
     */
    private static class VoicemailsCursor extends CursorWrapper {
        /**
         * Returns an instance of VoicemailsCursor that wraps the supplied cursor,
         * or null if the supplied cursor is null.
         */
        public static Cursor getCursor(Cursor wrapped) {
            // A null cursor is returned as null instead of being wrapped, so callers still see
            // that no cursor is present.
            if (wrapped == null) {
                return null;
            }
            return new VoicemailsCursor(wrapped);
        }

        /**
         * Constructor.
         *
         * @param cursor The cursor to wrap
         */
        private VoicemailsCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Moves only if the wrapped cursor is active; returns false otherwise.
         */
        @Override
        public boolean moveToPosition(int position) {
            // A closed wrapped cursor refuses every move, so callers get false instead of an
            // exception from the closed cursor.
            if (isActive()) {
                return super.moveToPosition(position);
            }

            return false;
        }

        /**
         * Returns 0 if the cursor is closed or super.getCount().
         */
        @Override
        public int getCount() {
            // Reporting 0 for a closed cursor makes the adapter and hasPlayableMessage see an
            // empty list.
            if (isActive()) {
                return super.getCount();
            }
            return 0;
        }

        /**
         * Returns true if the cursor is not closed.
         */
        private boolean isActive() {
            // Checks the wrapped cursor, not the wrapper, through the static helper below.
            return isActive(getWrappedCursor());
        }

        /**
         * Logs a warning on every null or closed result, so it can repeat once per check during
         * binding or scrolling.
         */
        public static boolean isActive(Cursor cursor) {
            if (cursor == null || cursor.isClosed()) {
            	VVMLog.w(TAG, "cursor is null or closed");
                return false;
            }
            return true;
        }
    }
}

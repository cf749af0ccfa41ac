/*
 * Turns each row of a message cursor into one inbox list item, either a voicemail or a fax.
 * newView picks the layout from the delete-mode flag at inflation time, and in delete mode
 * attaches a listener that recolors the row when it is checked. bindView parses the row into a
 * MessageInfo, then fills either the voicemail container or the fax container of the same item
 * layout, then passes the MessageInfo to setMessageInfo. Two pieces of state are shared across
 * binds: mDeleteMode, read again on every bind, and mMarkReadMessageSet, which addMarkReadMessage
 * fills and swapCursor empties.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVM;

import java.util.HashSet;
import java.util.Set;

/**
 * List adapter for the inbox that binds contact names and photos through the inherited bindContact
 * and lays out voicemail and fax rows on shared item views.
 */
public class VoicemailsCursorAdapterV2 extends ContactBindingAdapter
{
    /**
     * Log tag for every debug line this adapter writes.
     */
    private final String TAG = "VoicemailAdapterV2";
    /**
     * Built once in the constructor from the adapter's context and reused for every inflation.
     */
    private final LayoutInflater mInflater;

    /**
     * Read both when a view is created, to pick its layout, and on every bind, to decide on
     * checkbox state and text colors. Changing it only stores the value.
     */
    private boolean mDeleteMode = false;
    // Messages marked read since the cursor was last swapped.
    private Set<String> mMarkReadMessageSet = new HashSet<String>();

    /**
     * Passes flags 0 to the superclass and stores the shared ContactUtility instance in the
     * inherited field that contact binding uses.
     */
    public VoicemailsCursorAdapterV2(Context context, Cursor cursor)
    {
        super(context, cursor, 0);
        mInflater = LayoutInflater.from(context);
        mContactUtility = ContactUtility.getInstance();
    }

    /**
     * Gives subclasses the same inflater that newView uses.
     */
    protected LayoutInflater getInflater()
    {
        return mInflater;
    }

    /**
     * Creates an item view for the current mode. The layout is fixed when the view is created,
     * while the content is filled later by bindView.
     */
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent)
    {
        Log.d(TAG, "vmca newView");
        View view;
        if (mDeleteMode)
        {
            // The delete layout is inflated without attaching it to the parent so the list can
            // place it itself.
            view = mInflater.inflate(R.layout.voice_message_delete, parent, false);
            // The checked handler is only added if the layout is a checkable delete layout.
            if (view instanceof CheckableDeleteRelativeLayout)
            {
                // The listener captures this view so it can read the tag of whichever message is
                // currently bound to it when the check state changes.
                final CheckableDeleteRelativeLayout cv = (CheckableDeleteRelativeLayout) view;
                cv.setOnCheckedChangeListener(new CheckableDeleteRelativeLayout.OnCheckedChangeListener()
                {
                    @Override
                    public void checked(CheckableDeleteRelativeLayout view, boolean checked)
                    {
                        // Locked messages are not marked for deletion.
                        if ((cv != null) && (cv.getTag() != null) && (cv.getTag() instanceof MessageInfo)){
                            // If the tag is missing or is not a MessageInfo, the guard is skipped
                            // and the row is recolored as usual.
                            MessageInfo info = (MessageInfo) cv.getTag();
                            // A locked message leaves the row's look untouched, so checking it
                            // shows no change.
                            if (info.locked){
                                return;
                            }
                        }
                        // Update the item based on the checkbox state.
                        ImageView imgv = (ImageView)view.findViewById(R.id.check_box_icon);
                        // The checked branch uses white text and the pressed time icon. The
                        // unchecked branch restores the color state lists, so these colors must
                        // match the ones bindView sets for unchecked delete rows.
                        if (checked)
                        {
                            // Show the checked state.
                            imgv.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_checkbox_checked));
                            // Accessibility.
                            imgv.setContentDescription(context.getString(R.string.checked_for_deletion));

                            // White text for a checked item.
                            ((TextView)view.findViewById(R.id.first_name)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.last_name)).setTextColor(Color.WHITE);
                            ((ImageView)view.findViewById(R.id.time_icon)).setImageResource(R.drawable.list_item_time_icon_pressed);
                            ((TextView)view.findViewById(R.id.tstamp)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.detail)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.message_length)).setTextColor(Color.WHITE);
                            ((TextView)view.findViewById(R.id.fax_message)).setTextColor(Color.WHITE);
                        }
                        else
                        {
                            // Show the unchecked state.
                            imgv.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));
                            // Screen readers announce the deletion state through the checkbox
                            // icon's content description.
                            imgv.setContentDescription(context.getString(R.string.not_checked_for_deletion));
                            ((TextView)view.findViewById(R.id.first_name)).setTextColor(
                                    context.getResources().getColorStateList(R.color.default_text));
                            ((TextView)view.findViewById(R.id.last_name)).setTextColor(
                                    context.getResources().getColorStateList(R.color.default_text));
                            ((ImageView)view.findViewById(R.id.time_icon)).setImageResource(R.drawable.list_item_time_icon_selector);
                            ((TextView)view.findViewById(R.id.tstamp)).setTextColor(
                                    context.getResources().getColorStateList(R.color.default_text));
                            ((TextView)view.findViewById(R.id.detail)).setTextColor(
                                    context.getResources().getColorStateList(R.color.default_text));
                            ((TextView)view.findViewById(R.id.message_length)).setTextColor(
                                    context.getResources().getColorStateList(R.color.message_length_text));
                            ((TextView)view.findViewById(R.id.fax_message)).setTextColor(
                                    context.getResources().getColorStateList(R.color.message_length_text));
                        }
                    }
                });
            }
        }
        else
        {
            // One layout holds both the voicemail and the fax containers.
            view = mInflater.inflate(R.layout.inbox_message_item, parent, false);
        }
        // The returned view is then filled by bindView.
        return view;
    }

    /**
     * Fills a view created by newView from the cursor's current row. A null view is skipped.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        Log.d(TAG, "Bind view");
        if (view != null)
        {
            Log.d(TAG, "View is not null");

            // Parses the row once, and both the content setters and setMessageInfo use that
            // result.
            MessageInfo msgInfo = MessageInfo.fromCursor(cursor, context);
            // Any type other than VOICE_MESSAGE is drawn as a fax.
            if (msgInfo.type == MessageInfo.Type.VOICE_MESSAGE)
            {
                setViewVoicemail(view, context, msgInfo);
            }
            else
            {
                setViewFax(view, context, msgInfo);
            }

            // Called after the content is set, for every message type.
            setMessageInfo(view, msgInfo);
        }
    }

    /**
     * Stores the flag only. No refresh is started here, so rows already shown keep their look
     * until they are bound again.
     */
    public void setDeleteMode(boolean deleteMode)
    {
        mDeleteMode = deleteMode;
    }

    // Shows a message as read right away, before the cursor is reloaded.
    void addMarkReadMessage(String messageUid)
    {
        // Adding the same id twice changes nothing. The contains check keeps the log to one line
        // per id, for example a second tap on the same message.
        if (!mMarkReadMessageSet.contains(messageUid))
        {
            Log.d(TAG, "addMarkReadMessage messageUid = " + messageUid);
            mMarkReadMessageSet.add(messageUid);
        }
    }

    /**
     * Replaces the data and drops all local read marks, because the new rows carry their own read
     * state.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor)
    {
        // The whole view is updated from the new cursor, so the
        // marked-read set is emptied.
        mMarkReadMessageSet.clear();

        // The superclass swap returns the previous cursor.
        return super.swapCursor(newCursor);
    }

    /**
     * Fills the voicemail container of a shared item view: the length text, the transcript, the
     * timestamp, the contact, the unread styling, the lock icon and the placement of the
     * transcript. In delete mode it also sets the checkbox.
     */
    private void setViewVoicemail(View view, Context context, MessageInfo msgInfo)
    {
        Log.d(TAG, "set view for voicemail");
        TextView firstNameView;
        TextView lastNameView;
        TextView messageLength;
        TextView detailView;
        ImageView newMsgDecoration;
        TextView timestampView;
        ImageView timeIcon;
        CustomQuickContactBadge contactPhotoView;
        ImageView lockView;

        // Name, time and photo views come from the whole item, while the length, detail and lock
        // views are looked up inside the voicemail container.
        firstNameView = (TextView) view.findViewById(R.id.first_name);
        lastNameView = (TextView) view.findViewById(R.id.last_name);
        timestampView = (TextView) view.findViewById(R.id.tstamp);
        timeIcon = (ImageView) view.findViewById(R.id.time_icon);
        contactPhotoView = (CustomQuickContactBadge) view.findViewById(R.id.photo);
        newMsgDecoration = (ImageView) view.findViewById(R.id.newDecoration);
        View textContainer = view.findViewById(R.id.textcontainer);
        messageLength = (TextView) textContainer.findViewById(R.id.message_length);
        detailView = (TextView) textContainer.findViewById(R.id.detail);
        lockView = (ImageView) textContainer.findViewById(R.id.lock);

        // Hide the fax container and show the voicemail container
        View faxContainer = view.findViewById(R.id.fax_text_container);
        // A recycled view may last have shown a fax, so one container is hidden and the other
        // shown on every bind.
        faxContainer.setVisibility(View.GONE);
        textContainer.setVisibility(View.VISIBLE);

        // Length and detail fonts are set only when those views exist in the layout.
        if (messageLength != null)
        {
            messageLength.setTypeface(VVM.getRobotoThinTypeface(context));
        }

        if (detailView != null)
        {
            detailView.setTypeface(VVM.getRobotoLightTypeface(context));
        }

        // Every remaining step runs only when both name views are found. Without them the row
        // keeps its fonts and containers but gets no content.
        if ((firstNameView != null) && (lastNameView != null))
        {
            // Background selector for each voicemail item: new and old messages
            // get different backgrounds.
            if (msgInfo.unread)
            {
                // Unread rows get the new-item background, and this is chosen from the cursor
                // value alone, ignoring local read marks.
                view.setBackgroundResource(R.drawable.voicemail_list_new_item);
            }
            else
            {
                view.setBackgroundResource(R.drawable.voicemail_list_item);
            }

            // msgInfo.len is treated as seconds. For example, 125 gives minutes 2 and seconds 5.
            long minutes = msgInfo.len / 60;
            long seconds = msgInfo.len % 60;

            // Seconds are padded to two digits, so 125 becomes "2:05" and 60 becomes "1:00".
            String messageLengthText = minutes + ":" + (seconds >= 10 ? seconds : ("0" + seconds));
            // The spoken form starts with a no-break space and a comma, then adds only the
            // non-zero parts. For example, 125 reads "2 minutes 5 seconds", 60 reads "1 minutes ",
            // and 0 adds nothing.
            String messageLengthDescription = "\u00a0, ";

            if (minutes > 0)
            {
                messageLengthDescription += minutes + " minutes ";
            }
            if (seconds > 0)
            {
                messageLengthDescription += seconds + " seconds";
            }

            // Without a transcript the length is shown and the detail uses 12sp. With one, the
            // length is hidden but keeps its space, and the detail grows to 14sp.
            if (!msgInfo.transcribedTextAvailable)
            {
                if (messageLength != null)
                {
                    messageLength.setVisibility(View.VISIBLE);
                    messageLength.setText(messageLengthText);
                    messageLength.setContentDescription(messageLengthDescription);
                }
                detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            else
            {
                if (messageLength != null)
                {
                    messageLength.setVisibility(View.INVISIBLE);
                }
                // When the transcript equals the "not available" text, the size is left as it is.
                if (!msgInfo.text.equalsIgnoreCase(mContext.getString(R.string.transcription_not_available)))
                {
                    detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }
            // The short date is shown on screen, and the long form is given to screen readers.
            timestampView.setText(FormatUtil.formatDateString(msgInfo.date, 10, context));
            timestampView.setContentDescription(FormatUtil.formatLongDateString(msgInfo.date, 10, context));

            final String from = msgInfo.phoneNumber;
            // The contact is looked up only when the row has a number. The last argument is false
            // in delete mode.
            if (from != null)
            {
                bindContact(from, firstNameView, lastNameView, contactPhotoView, !mDeleteMode);
            }

            // The detail text is the transcript, cut for carrier messages below.
            String transcript = msgInfo.text;

            Preferences prefs = Preferences.getPreferences(mContext);

            // Messages from the carrier show only their first line.
            if ("GardeZa".equals(from))
            {
                // Only a newline after the first character cuts the text. For example,
                // "Hello\nMore" shows "Hello", while a text that starts with a newline is shown
                // whole.
                int i = transcript.indexOf("\n");
                if (i > 0)
                {
                    detailView.setText(transcript.substring(0, i));
                }
                else
                {
                    detailView.setText(transcript);
                }
            }
            else
            {
                detailView.setText(transcript);
            }

            // Subscribed users always see the time icon and timestamp. Otherwise the detail is
            // forced visible only in delete mode, and visibility is left as the layout or an
            // earlier bind set it.
            if (prefs.isPVMSubscribed())
            {
                timeIcon.setVisibility(View.VISIBLE);
                timestampView.setVisibility(View.VISIBLE);
            }
            else
            {
                if (mDeleteMode)
                {
                    detailView.setVisibility(View.VISIBLE);
                }
            }

            // unread decoration.
            if (!msgInfo.unread)
            {
                newMsgDecoration.setVisibility(View.INVISIBLE);
                firstNameView.setTypeface(Typeface.DEFAULT);
                lastNameView.setTypeface(Typeface.DEFAULT);
            }
            else
            {
                // Messages marked read since the last cursor swap show as read.
                if (mMarkReadMessageSet.contains(msgInfo.messageUid))
                {
                    newMsgDecoration.setVisibility(View.INVISIBLE);
                    firstNameView.setTypeface(Typeface.DEFAULT);
                    lastNameView.setTypeface(Typeface.DEFAULT);
                }
                else
                {
                    newMsgDecoration.setVisibility(View.VISIBLE);
                    firstNameView.setTypeface(Typeface.DEFAULT_BOLD);
                    lastNameView.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
            // Locked rows show the lock icon with a spoken label.
            if (msgInfo.locked)
            {
                if (lockView != null)
                {
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setContentDescription(mContext.getString(R.string.message_locked));
                }
                // In delete mode a locked row hides its checkbox and uses the unchecked colors,
                // matching the listener, which ignores checks on locked messages.
                if (mDeleteMode)
                {
                    ImageView imgv = (ImageView)view.findViewById(R.id.check_box_icon);
                    imgv.setVisibility(View.INVISIBLE);

                    // Text colors of the non-selected state.
                    firstNameView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    lastNameView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    timeIcon.setImageResource(R.drawable.list_item_time_icon_selector);
                    timestampView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    detailView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    // This reset is unconditional, so a locked row never keeps white text left by
                    // a recycled checked view.
                    messageLength.setTextColor(context.getResources().getColorStateList(R.color.message_length_text));
                }
                // if transcription not available or transcription in progress, move it to the right of screen

                // Place the transcript beside the lock icon.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailView.getLayoutParams();
                // A real transcript starts at the parent's left edge and ends before the lock
                // icon, with left gravity. The two status texts instead sit right of the length
                // container and are right-aligned.
                if (!(msgInfo.text.equalsIgnoreCase(mContext.getString(R.string.transcription_not_available)) || msgInfo.text
                        .equalsIgnoreCase(mContext.getString(R.string.transcription_in_process))))
                {
                    // addRule with 0 removes a rule, and addRule without an anchor sets it. Every
                    // branch sets all four rules, so rules left by an earlier bind of a recycled
                    // view are replaced.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.RIGHT_OF, 0);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.lock);
                    detailView.setGravity(Gravity.LEFT);
                }
                else
                {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.message_length_container);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.lock);
                    detailView.setGravity(Gravity.RIGHT);
                }
                // The params object is changed in place, and setting it again makes the view lay
                // itself out with the new rules.
                detailView.setLayoutParams(params);
            }
            else
            {
                // Without a lock the icon is removed from layout entirely.
                if (lockView != null)
                {
                    lockView.setVisibility(View.GONE);
                }

                // Without a lock icon the transcript spans to the parent's right edge.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailView
                        .getLayoutParams();
                // With no lock icon, the transcript is anchored to the parent's right edge instead
                // of to the lock, with the same left and right gravity split as above.
                if (!(msgInfo.text.equalsIgnoreCase(mContext.getString(R.string.transcription_not_available)) || msgInfo.text
                        .equalsIgnoreCase(mContext.getString(R.string.transcription_in_process))))
                {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.RIGHT_OF, 0);
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    detailView.setGravity(Gravity.LEFT);
                }
                else
                {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.message_length_container);
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    detailView.setGravity(Gravity.RIGHT);
                }
                detailView.setLayoutParams(params);

                // In delete mode the item root from the delete layout is read as a Checkable. Its
                // check state is reapplied here so a recycled row shows the same look the listener
                // would give it.
                if (mDeleteMode)
                {
                    ImageView deleteCheckbox = (ImageView)view.findViewById(R.id.check_box_icon);
                    Checkable c = (Checkable)view;
                    if (c.isChecked())
                    {
                        deleteCheckbox.setImageResource(R.drawable.list_item_checkbox_checked);
                        deleteCheckbox.setContentDescription(mContext.getString(R.string.checked_for_deletion));

                        // Update the color of all text elements in the item.
                        firstNameView.setTextColor(Color.WHITE);
                        lastNameView.setTextColor(Color.WHITE);
                        timeIcon.setImageResource(R.drawable.list_item_time_icon_pressed);
                        timestampView.setTextColor(Color.WHITE);
                        detailView.setTextColor(Color.WHITE);
                        messageLength.setTextColor(Color.WHITE);
                    }
                    else
                    {
                        deleteCheckbox.setImageResource(R.drawable.checkbox);
                        deleteCheckbox.setContentDescription(mContext.getString(R.string.not_checked_for_deletion));
                        // Update the color of all text elements in the item.
                        firstNameView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                        lastNameView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                        timeIcon.setImageResource(R.drawable.list_item_time_icon_selector);
                        timestampView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                        detailView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                        messageLength.setTextColor(
                                context.getResources().getColorStateList(R.color.message_length_text));
                    }
                    // Shown again on every bind because a locked message bound earlier to this
                    // view may have hidden it.
                    deleteCheckbox.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fills the fax container of a shared item view. It follows the voicemail path for background,
     * timestamp, contact, unread styling, lock and checkbox, but has no length, transcript or
     * layout-rule handling.
     */
    private void setViewFax(View view, Context context, MessageInfo msgInfo)
    {
        Log.d(TAG, "set view for fax");
        TextView firstNameView;
        TextView lastNameView;
        TextView faxMessage;
        ImageView newMsgDecoration;
        TextView timestampView;
        ImageView timeIcon;
        CustomQuickContactBadge contactPhotoView;
        ImageView lockView;

        firstNameView = (TextView) view.findViewById(R.id.first_name);
        lastNameView = (TextView) view.findViewById(R.id.last_name);
        timestampView = (TextView) view.findViewById(R.id.tstamp);
        timeIcon = (ImageView) view.findViewById(R.id.time_icon);
        contactPhotoView = (CustomQuickContactBadge) view.findViewById(R.id.photo);
        newMsgDecoration = (ImageView) view.findViewById(R.id.newDecoration);
        // The fax text and its lock icon are looked up inside the fax container, not the voicemail
        // one.
        View textContainer = view.findViewById(R.id.fax_text_container);
        faxMessage = (TextView) textContainer.findViewById(R.id.fax_message);
        lockView = (ImageView) textContainer.findViewById(R.id.lock);

        // Hide the voicemail container and show the fax container
        View voicemailContainer = view.findViewById(R.id.textcontainer);
        // The voicemail container is hidden on every bind so a recycled voicemail row does not
        // show both containers.
        voicemailContainer.setVisibility(View.GONE);
        textContainer.setVisibility(View.VISIBLE);

        if (faxMessage != null)
        {
            // Only the fax text gets a custom font here.
            faxMessage.setTypeface(VVM.getRobotoLightTypeface(context));
        }

        // As for voicemails, all content is set only when both name views exist.
        if ((firstNameView != null) && (lastNameView != null))
        {
            // Background selector for each fax item: new and old messages
            // get different backgrounds.
            if (msgInfo.unread)
            {
                view.setBackgroundResource(R.drawable.voicemail_list_new_item);
            }
            else
            {
                view.setBackgroundResource(R.drawable.voicemail_list_item);
            }

            // Same short and spoken date forms as the voicemail rows.
            timestampView.setText(FormatUtil.formatDateString(msgInfo.date, 10, context));
            timestampView.setContentDescription(FormatUtil.formatLongDateString(msgInfo.date, 10, context));

            final String from = msgInfo.phoneNumber;
            if (from != null)
            {
                // The last argument is false in delete mode, the same as for voicemails.
                bindContact(from, firstNameView, lastNameView, contactPhotoView, !mDeleteMode);
            }
            // unread decoration.
            if (!msgInfo.unread)
            {
                newMsgDecoration.setVisibility(View.INVISIBLE);
                firstNameView.setTypeface(Typeface.DEFAULT);
                lastNameView.setTypeface(Typeface.DEFAULT);
            }
            else
            {
                // Messages marked read since the last cursor swap show as read.
                if (mMarkReadMessageSet.contains(msgInfo.messageUid))
                {
                    newMsgDecoration.setVisibility(View.INVISIBLE);
                    firstNameView.setTypeface(Typeface.DEFAULT);
                    lastNameView.setTypeface(Typeface.DEFAULT);
                }
                else
                {
                    newMsgDecoration.setVisibility(View.VISIBLE);
                    firstNameView.setTypeface(Typeface.DEFAULT_BOLD);
                    lastNameView.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
            // A locked fax shows its lock icon, and in delete mode its checkbox is hidden and its
            // colors are reset to unchecked.
            if (msgInfo.locked)
            {
                if (lockView != null)
                {
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setContentDescription(mContext.getString(R.string.message_locked));
                }
                if (mDeleteMode)
                {
                    ImageView imgv = (ImageView)view.findViewById(R.id.check_box_icon);
                    imgv.setVisibility(View.INVISIBLE);

                    // Text colors of the non-selected state.
                    firstNameView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    lastNameView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    timeIcon.setImageResource(R.drawable.list_item_time_icon_selector);
                    timestampView.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                    faxMessage.setTextColor(context.getResources().getColorStateList(R.color.default_text));
                }
            }
            else
            {
                if (lockView != null)
                {
                    lockView.setVisibility(View.GONE);
                }

                // Reapplies the checked or unchecked look from the item's check state, the same
                // way as for voicemails.
                if (mDeleteMode)
                {
                    ImageView deleteCheckbox = (ImageView)view.findViewById(R.id.check_box_icon);
                    Checkable c = (Checkable)view;
                    if (c.isChecked())
                    {
                        deleteCheckbox.setImageResource(R.drawable.list_item_checkbox_checked);
                        deleteCheckbox.setContentDescription(mContext.getString(R.string.checked_for_deletion));

                        // Update the color of all text elements in the item.
                        firstNameView.setTextColor(Color.WHITE);
                        lastNameView.setTextColor(Color.WHITE);
                        timeIcon.setImageResource(R.drawable.list_item_time_icon_pressed);
                        timestampView.setTextColor(Color.WHITE);

                        // Only the fax text changes color, since fax rows have no length field.
                        faxMessage.setTextColor(Color.WHITE);
                    }
                    else
                    {
                        deleteCheckbox.setImageResource(R.drawable.checkbox);
                        deleteCheckbox.setContentDescription(mContext.getString(R.string.not_checked_for_deletion));
                        // Update the color of all text elements in the item.
                        firstNameView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                        lastNameView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                        timeIcon.setImageResource(R.drawable.list_item_time_icon_selector);
                        timestampView.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));

                        faxMessage.setTextColor(
                                context.getResources().getColorStateList(R.color.default_text));
                    }
                    // Made visible again in case a locked message hid it in an earlier bind of
                    // this view.
                    deleteCheckbox.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}

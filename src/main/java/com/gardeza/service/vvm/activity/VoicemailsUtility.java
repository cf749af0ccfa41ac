/*
 * Static helpers for voicemail actions. They place calls, open the SMS composer, write READ and
 * LOCKED values for one Inbox row chosen by MSG_ID, record FlurryAgent analytics events, and
 * recognise a fixed set of informational message IDs.
 */
package com.gardeza.service.vvm.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.VVMConstants;

import java.util.HashMap;

public class VoicemailsUtility
{
    /**
     * Dials the fixed number in debugUrl directly with ACTION_CALL, then records a "Call
     * Voicemail" analytics event.
     */
    public static void callVM(Context context)
    {
    	String debugUrl = "tel:123";
        String url = debugUrl;
        Intent myVoicemailCall = new Intent(Intent.ACTION_CALL, Uri.parse(url));
        // NEW_TASK lets startActivity work when the context given is not an Activity.
        myVoicemailCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myVoicemailCall);
        Log.d("VVM_Analytics", "VoicemailsUtility.java: reportEvent Call Voicemail");
        FlurryAgent.logEvent("Call Voicemail");
    }

    public static void callBack(Context context, String number)
    {
        // An empty or null number returns without any call or analytics event.
        if(TextUtils.isEmpty(number))
        {
            return;
        }
        String url = "tel:"+number;
        Intent myVoicemailCall = new Intent(Intent.ACTION_CALL, Uri.parse(url));
        myVoicemailCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myVoicemailCall);
        Log.d("VVM_Analytics", "VoicemailsUtility.java: reportEvent Call back");
        FlurryAgent.logEvent("Call back");
    }

    public static void sendMessageBack(Context context, String number)
    {
    	Intent myMessageSend = getSendMessageIntent(number);
        context.startActivity(myMessageSend);
    }
    
    /**
     * The number is URI-encoded into an smsto: URI. With an empty number, the ACTION_SENDTO intent
     * is sent with no data, so the composer opens with no recipient.
     */
    public static Intent getSendMessageIntent(String number) {
        Intent myMessageSend = new Intent(Intent.ACTION_SENDTO);
        myMessageSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(number)) {
        	myMessageSend.setData(Uri.parse("smsto:" + Uri.encode(number)));
        }
        return myMessageSend;
    }

    /**
     * Sets READ to 1 on the matching Inbox row; info.unread is cleared only if the provider
     * reports at least one updated row.
     */
    public static void markMessageRead(Context context, MessageInfo info)
    {
        if(info == null)
        {
            return;
        }
        Uri URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
        ContentValues values = new ContentValues();
        values.put("READ", Short.decode("1"));
        int result = context.getContentResolver().update(URI, values, "MSG_ID = ?", new String[]{info.messageUid});
        if(result > 0)
        {
            info.unread = false;
        }
    }

    /**
     * Sets READ to 0; when a row is updated, it also sets canBeMarkedAsRead to false on the
     * in-memory info.
     */
    public static void markMessageUnread(Context context, MessageInfo info)
    {
        if(info == null)
        {
            return;
        }
        Uri URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
        ContentValues values = new ContentValues();
        values.put("READ", Short.decode("0"));
        int result = context.getContentResolver().update(URI, values, "MSG_ID = ?", new String[]{info.messageUid});
        if(result > 0)
        {
            info.unread = true;
            info.canBeMarkedAsRead = false;
        }
    }

    /**
     * Writes the opposite of info.locked (true becomes 0, false becomes 1) for the row;
     * info.locked itself stays unchanged here.
     */
    public static void toggleMessageLock(Context context, MessageInfo info)
    {
        if(info == null)
        {
            return;
        }
        Uri URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
        ContentValues values = new ContentValues();
        values.put("LOCKED", Integer.valueOf(info.locked ? 0 : 1));
        context.getContentResolver().update(URI, values, "MSG_ID = ?", new String[]{info.messageUid});
    }

    /**
     * Only volume-up and volume-down keys are reported, with direction "up" or "down"; every other
     * key code returns at once.
     */
    public static void reportKeyEvent(int keyCode)
    {
        //Volume events only
        if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return;
        }
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("direction", keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down");
		Log.d("VVM_Analytics", "VoicemailsUtility.java: reportEvent Adjust volume " + params.toString());
        FlurryAgent.logEvent("Adjust volume", params);
    }

    /**
     * True only for the five exact ID strings listed; a null uid returns false.
     */
    public static boolean isVvmInfoMessage(String uid) {
    	if ("trial-congrats-voicemail".equals(uid) ||
    		"trial-ending-voicemail".equals(uid) ||
    		"trial-ended-voicemail".equals(uid) ||
    		"kitkat-info-voicemail".equals(uid) ||
    		"welcome-voicemail".equals(uid)) {
    		return true;
    	} else {
    		return false;
    	}
    }
}

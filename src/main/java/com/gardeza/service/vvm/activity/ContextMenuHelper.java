/*
 * Builds and handles the long-press menu for a message list. onCreateContextMenu reads the
 * MessageInfo tagged on the pressed row and adds only the items that fit it, and
 * onContextItemSelected reads the same tag back to act on the chosen item. Both methods expect
 * list rows that carry a MessageInfo as their view tag and menu info of type
 * AdapterContextMenuInfo. Delete asks for confirmation before removing the row from the Inbox
 * content URI, and lock toggles through VoicemailsUtility. Forward hands the audio to Utility,
 * copy fills the clipboard, and save is carried out by the Intent attached when the menu was
 * built.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVMConstants;

import java.io.IOException;
import java.util.HashMap;

class ContextMenuHelper {
    private Context mContext;
    private ListView mListView;
    
    /**
     * Item ids shared by both methods: the menu is built with these ids and the switch dispatches
     * on them, so they must stay distinct.
     */
    private final int MENU_ITEM_DELETE = 1;
    private final int MENU_ITEM_FORWARD = 2;
    private final int MENU_ITEM_LOCK = 3;
    private final int MENU_ITEM_SAVE = 4;
    private final int MENU_ITEM_COPY = 5;
    /**
     * Inbox table under the voicemail content provider; delete removes rows from it by MSG_ID.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    public ContextMenuHelper(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns true when the item was handled here; returning false lets the system start any
     * Intent attached to the item, which is how save reaches CopyToActivity.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final MessageInfo msgInfo = (MessageInfo) mi.targetView.getTag();
        
        // Analytics parameters sent with the lock and forward events, marking that the action came
        // from a long press.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "long press");
        
        // Captured as final so the confirm button's listener can still use it after this method
        // has returned.
        final String messageId = msgInfo.messageUid;
        boolean locked = msgInfo.locked;
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE : {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                final View dialogView = inflater.inflate(R.layout.dialog_view, null);

                // The dialog is created before the listeners are set so that both buttons can
                // dismiss it.
                final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialogView).create();

                TextView text = (TextView) dialogView.findViewById(R.id.title);
                text.setText(R.string.deleteConfirmation_title);

                text = (TextView) dialogView.findViewById(R.id.message);
                text.setText(R.string.deleteVoicemailDialog_text);
                dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The message is deleted only on confirm; cancel just dismisses the dialog
                        // and leaves the message in place.
                        dialog.dismiss();
                        mContext.getContentResolver().delete(MESSAGE_URI, "MSG_ID = ?",
                                new String[] {
                                    messageId
                                });
                    }
                });
                
                dialog.show();
                return true;
            }
            case MENU_ITEM_LOCK: {
                VoicemailsUtility.toggleMessageLock(mContext, msgInfo);
                Log.d("VVM_Analytics", "ContextMenuHelper.java: reportEvent Lock message " + params);
                FlurryAgent.logEvent("Lock message", params);
                return true;
            }
            case MENU_ITEM_FORWARD : {
                // The name is built from the caller number and the message date, e.g. number
                // 5551234 and date 1700000000 give 5551234_1700000000.amr.
                String filename = msgInfo.phoneNumber + "_" + msgInfo.date + ".amr";
                String altText = null;
                // The transcription is passed along only when one is available; otherwise altText
                // stays null.
                if (msgInfo.transcribedTextAvailable) {
                    altText = msgInfo.text;
                }
                
                try {
                    Utility.saveFileToMediaStore(mContext, filename, msgInfo.attachmentUri, altText, msgInfo.phoneNumber);
                } catch (IOException e) {
                    Log.e("ContextMenuUtility", "Error forwarding message: ", e);

                    Utility.handleForwardToException(mContext, e);
                }
                Log.d("VVM_Analytics", "ContextMenuHelper.java: reportEvent Forward voicemail " + params);
                FlurryAgent.logEvent("Forward voicemail", params);
                return true;
            }
            // Breaks to the final return false so that the system launches the CopyToActivity
            // Intent set in onCreateContextMenu.
            case MENU_ITEM_SAVE: {
                Log.d("VVM_Analytics", "ContextMenuHelper.java: reportEvent Save message");
                FlurryAgent.logEvent("Save message");
                break;
            }
            case MENU_ITEM_COPY: {
                Log.d("VVM_Analytics", "ContextMenuHelper.java:onContextItemSelected Copy text selected");
                FlurryAgent.logEvent("Copy text selected");
                // Puts the transcription on the system clipboard; this item is offered only when a
                // transcription exists.
                ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
                cm.setText(msgInfo.text);
                break;
            }
        }
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Get message info and assign to menu

        try {
            // A view that is not a list leaves the menu empty.
            mListView = (ListView) v;
        } catch (ClassCastException clse) {
            Log.e("ContextMenuUtility", "View must be listview", clse);
            return;
        }
        AdapterView.AdapterContextMenuInfo mi;
        try {
            mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("ContextMenuUtility", "bad menuInfo", e);
            return;
        }

        MessageInfo msgInfo = (MessageInfo) mi.targetView.getTag();

        // Locked messages get no delete item, so they cannot be removed from this menu until
        // unlocked.
        if (!msgInfo.locked) {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
        }

        if (msgInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
            menu.add(0, MENU_ITEM_FORWARD, 0, R.string.menu_forward_voicemail);
        }

        // The lock item is always added, and its label names the action that toggling will
        // perform.
        menu.add(0, MENU_ITEM_LOCK, 0, msgInfo.locked ? R.string.menu_unlock : R.string.menu_lock);
        
        if(msgInfo.transcribedTextAvailable) {
        	menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_text);
        }
        
        // Save is offered only for voice messages, and it carries the attachment URI as the vm_uri
        // extra that CopyToActivity reads.
        if (msgInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
	        Intent copyintent = new Intent(mContext, CopyToActivity.class);
	        copyintent.putExtra("vm_uri", msgInfo.attachmentUri);
	
	        menu.add(0, MENU_ITEM_SAVE, 0, R.string.menu_copy_to).setIntent(copyintent);
        }
        
    }

}

/*
 * Builds the long-press context menu for a voicemail list row and carries out the chosen action.
 * onCreateContextMenu reads the MessageInfo stored as the row view's tag and adds only the items
 * that fit that message. onContextItemSelected reads the same tag again and dispatches on the item
 * id to delete, forward, toggle the lock, copy to a file or copy to the clipboard. The MENU_ITEM_*
 * ids are the only link between the two methods, so both must agree on them. The storage, lock and
 * logging steps are protected methods, so a subclass can replace them.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.permissions.ResultListener;

import java.util.HashMap;

class ContextMenuHelper {

    private static final String TAG = "ContextMenuUtility";

    /**
     * Item ids shared by onCreateContextMenu and onContextItemSelected. Each must stay distinct so
     * the switch can tell the items apart.
     */
    protected final int MENU_ITEM_DELETE = 1;
    protected final int MENU_ITEM_FORWARD = 2;
    protected final int MENU_ITEM_LOCK = 3;
    protected final int MENU_ITEM_SAVE = 4;
    protected final int MENU_ITEM_COPY = 5;


    /**
     * Content provider URI that deletes are sent to: the provider base URI with an Inbox segment
     * appended.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(
            VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");

    
    private Context mContext;
    
    public ContextMenuHelper(Context context) {
        mContext = context;
    }

    /**
     * Assumes the menu came from onCreateContextMenu, so the menu info is an
     * AdapterContextMenuInfo whose target row carries a MessageInfo tag. Any other source fails
     * the casts here. Returns true for actions it finishes itself and false otherwise.
     */
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        MessageInfo messageInfo = (MessageInfo) menuInfo.targetView.getTag();
        // The same parameter map is sent with both the forward and the lock analytics events.
        HashMap<String,String> flurryLogParams = new HashMap<String,String>();
        flurryLogParams.put("method", "long press");

        final String messageUid = messageInfo.messageUid;

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                // Imported messages get their own confirmation text. The delete itself runs only
                // when the user presses the primary button.
                final CharSequence dialogMSG = messageInfo.isImported ? mContext
                        .getText(R.string.deleteVoicemailDialog_text_restored) : mContext.getText(R.string.deleteVoicemailDialog_text);

                ConfirmationDialogBuilder dialogBuilder = new ConfirmationDialogBuilder(mContext);
                // The delete matches rows whose MSG_ID equals the message uid, which is passed as
                // a bound argument rather than built into the selection string.
                dialogBuilder.setTitle(mContext.getText(R.string.deleteConfirmation_title))
                        .setMessage(dialogMSG)
                        .setPrimaryButtonClickListener(
                                () -> mContext.getContentResolver().delete(MESSAGE_URI,
                                        "MSG_ID = ?", new String[] { messageUid })).create().show();
                return true;
            }
            // Exports the audio under a name built from the phone number and date: phone 5551234
            // and date 42 give 5551234_42.amr. Transcript text is included only when one exists.
            // Success needs no handling here; failures are logged and shown through Utility.
            case MENU_ITEM_FORWARD: {
                // send forward request
                saveFileToMediaStore(messageInfo, messageInfo.phoneNumber + "_" + messageInfo.date + ".amr", (messageInfo.transcribedTextAvailable) ? messageInfo.text : null,
                        new ResultListener<Void>() {
                            @Override
                            public void onResult(Void value) {
                            }

                            @Override
                            public void onException(Exception ex) {
                                VVMLog.e(TAG, "Error forwarding message: ", ex);
                                Utility.handleForwardToException(mContext, ex);
                            }
                        });

                VVMLog.d("VVM_Analytics", "ContextMenuHelper.java: reportEvent Forward voicemail " + flurryLogParams);
                ExternalLogger.logEvent("Forward voicemail", flurryLogParams);

                return true;
            }
            case MENU_ITEM_LOCK: {
                // invert the current locked state
                toggleMessageLock(messageInfo);
                VVMLog.d("VVM_Analytics", "ContextMenuHelper.java: reportEvent Lock message " + flurryLogParams);
                ExternalLogger.logEvent("Lock message", flurryLogParams);

                return true;
            }
            // Breaks out and returns false, so the framework launches the CopyToActivity intent
            // attached to this item in onCreateContextMenu. Returning true would stop that launch.
            case MENU_ITEM_SAVE: {
                VVMLog.d("VVM_Analytics", "ContextMenuHelper.java: reportEvent Save message");
                invokeFlurrySaveAction();
                break;
            }
            case MENU_ITEM_COPY: {
                VVMLog.d("VVM_Analytics", "ContextMenuHelper.java:onContextItemSelected Copy text selected");
                ExternalLogger.logEvent("Copy text selected");
	            // Copies the transcript; this item is only offered when transcribedTextAvailable
	            // is set.
	            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
	            clipboard.setText(messageInfo.text);
	            break;
	        }
            default:
                break;
        }
        return false;
    }
    
    protected void invokeFlurrySaveAction() {
        VVMLog.d("VVM_Analytics", "ContextMenuHelper.java: report event Save message");
        ExternalLogger.logEvent("Save message");

    }
    
    protected void toggleMessageLock(MessageInfo messageInfo) {
        VoicemailsUtility.toggleMessageLock(mContext, messageInfo);
    }
    
    protected void saveFileToMediaStore(MessageInfo messageInfo, String destFileName, String text, final ResultListener<Void> callback) {
        Utility.saveFileToMediaStore(mContext, destFileName, messageInfo.attachmentUri, text, messageInfo.phoneNumber, callback);
    }

    protected AlertDialog createDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog alertDialog = builder.setView(view).create();
        return alertDialog;
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        
        // Rejects views that are not a ListView before menuInfo is touched, logging the problem
        // and leaving the menu empty.
        if (!(view instanceof ListView)) {
            logNotAListView(new ClassCastException("ClassCastException"));
            return;
        }

        AdapterView.AdapterContextMenuInfo info;
        // Only an AdapterContextMenuInfo identifies the target row. Any other type is logged and
        // no items are added.
        try {
            /**
             * This is the case when user right click or long press on voicemail list item.
             * Construct the context menu
             */
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            logNotAValidMenuInfo(e);
            return;
        }

        MessageInfo messageInfo = (MessageInfo) info.targetView.getTag();
        
        // Locked messages are not offered for deletion. The lock item below always appears,
        // labelled unlock or lock according to the current state.
        if (!messageInfo.locked) {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
        }
        if (messageInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
            menu.add(0, MENU_ITEM_FORWARD, 0, R.string.menu_forward_voicemail);
        }
        menu.add(0, MENU_ITEM_LOCK, 0, messageInfo.locked ? R.string.menu_unlock : R.string.menu_lock);
        if (messageInfo.transcribedTextAvailable) {
            menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_text);
        }
        
        // The copy-to item carries an explicit intent with the attachment URI under vm_uri, which
        // CopyToActivity reads in onCreate. FLAG_ACTIVITY_NEW_TASK lets the intent start from a
        // context that is not an Activity.
        if (messageInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
            Intent intent = new Intent(mContext, CopyToActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("vm_uri", messageInfo.attachmentUri);
            menu.add(0, MENU_ITEM_SAVE, 0, R.string.menu_copy_to).setIntent(intent);
        }
    }
    
    protected void logNotAValidMenuInfo(ClassCastException e) {
        VVMLog.e("ContextMenuUtility", "bad menuInfo", e);
    }
    
    protected void logNotAListView(ClassCastException e) {
        VVMLog.e("ContextMenuUtility", "View must be listView", e);
    }
}

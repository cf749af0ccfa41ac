/*
 * Runs small UI jobs on the handler's looper thread, chosen by msg.what: 1 calls a refresh
 * listener, 2 shows a long toast, 3 sets a checkbox, and 4 is taken and ignored.
 * refreshProgressBar keeps at most one refresh pending at a time.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Toast;

public class VoicemailsHandler extends Handler
{
    private Context mContext;
    private RefreshMsg mRefreshMsg;
    
    private static class ToastMsg {
        String text;

    }

    private static class CheckboxMsg {
        CheckBox checkbox;
        boolean checked;
    }

    /**
     * Holds the listener that the next delayed refresh will call; it is reused while the same
     * listener keeps asking.
     */
    private static class RefreshMsg {
    	RefreshMsg(RefreshMsgListener refreshMsgListener) {
    		this.refreshMsgListener = refreshMsgListener;
    	}
        RefreshMsgListener refreshMsgListener;
    }
    
    public static interface RefreshMsgListener {
    	public long refreshNow();
    }

    public VoicemailsHandler(Context context)
    {
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {

        // Any other what value goes to the base Handler.
        switch (msg.what) {
            case 2:
                ToastMsg toastMsg = (ToastMsg) msg.obj;
                doToast(toastMsg);
                break;
            case 3:
                CheckboxMsg checkboxMsg = (CheckboxMsg) msg.obj;
                doCheckbox(checkboxMsg);
                break;
            case 1:
            	RefreshMsg refreshMsg = (RefreshMsg) msg.obj;
                doRefresh(refreshMsg);
                break;
            case 4:
            	break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    
    /**
     * Reuses the current RefreshMsg when the listener is the same object, and makes a new one when
     * it changes. Any pending what=1 message is removed before the new one is posted, so each call
     * pushes the single refresh back to delay ms from now.
     */
    public void refreshProgressBar(long delay, RefreshMsgListener refreshMsgListener) {
    	if (null == mRefreshMsg) {
    		mRefreshMsg = new RefreshMsg(refreshMsgListener);
    	} else if (refreshMsgListener != mRefreshMsg.refreshMsgListener) {
    		// Other refresh in progress, cancel it
    		mRefreshMsg = new RefreshMsg(refreshMsgListener);
    	}
    	
    	Message msg = obtainMessage(1, mRefreshMsg);
    	removeRefreshProgressBarMsg();
    	sendMessageDelayed(msg, delay); 
    }
    
    public void removeRefreshProgressBarMsg() {
		removeMessages(1);
    }

    private void doRefresh(RefreshMsg refreshMsg) {
    	
    	// The value returned by refreshNow() is not used here.
    	if (null != refreshMsg.refreshMsgListener) {
    		refreshMsg.refreshMsgListener.refreshNow();
    	}
    }
    
    private void doToast(ToastMsg toastMsg) {
    	
    	// A ToastMsg with null text shows nothing.
    	if(null != toastMsg.text) {
    		Toast toast = Toast.makeText(mContext, toastMsg.text, Toast.LENGTH_LONG);
    		toast.show();
    	}
    }
    
    private void doCheckbox(CheckboxMsg checkboxMsg) {
    	
    	if(null != checkboxMsg.checkbox) {
    		checkboxMsg.checkbox.setChecked(checkboxMsg.checked);
    	}
    }
}

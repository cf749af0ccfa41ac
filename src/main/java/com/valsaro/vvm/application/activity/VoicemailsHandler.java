/*
 * Runs UI work on the handler's thread by dispatching each queued message on its what code to a
 * refresh, toast or checkbox action, which reads its payload from msg.obj. refreshProgressBar
 * schedules the refresh. It keeps one RefreshMsg and replaces it only when the listener changes.
 * It clears pending refresh messages before posting, so at most one refresh from this method waits
 * in the queue.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Toast;

/**
 * Function: Handles UI update requests posted as messages to this handler's
 * thread.
 * 
 */
public class VoicemailsHandler extends Handler {
	private static final int MSG_REFRESH = 1;
	private static final int MSG_TOAST = 2;
	private static final int MSG_CHECKBOX = 3;
	private static final int MSG_UPDATE_PVM_HEADER = 4;

	private RefreshMsg mRefreshMsg;
	private Context mContext;

	public VoicemailsHandler(Context ctx) {
		this.mContext = ctx;
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.obj must be the payload class that matches the code, or the cast throws
		// ClassCastException.
		switch (msg.what) {
		case MSG_REFRESH:
			doRefresh((RefreshMsg) msg.obj);
			break;
		case MSG_TOAST:
			doToast((ToastMsg) msg.obj);
			break;
		case MSG_CHECKBOX:
			doCheckbox((CheckboxMsg) msg.obj);
			break;
		case MSG_UPDATE_PVM_HEADER:
			// This code is consumed with no action and never reaches the superclass.
			break;
		default:
			super.handleMessage(msg);
		}
	}

	public void refreshProgressBar(long delay,
			RefreshMsgListener refreshMsgListener) {
		if (mRefreshMsg == null) {
			mRefreshMsg = new RefreshMsg(refreshMsgListener);
		} else if (mRefreshMsg.refreshMsgListener != refreshMsgListener) {
			mRefreshMsg = new RefreshMsg(refreshMsgListener);
		}

		Message msg = obtainMessage(MSG_REFRESH, mRefreshMsg);

		// Clearing before sending keeps only the newest delayed refresh; the message obtained
		// above is not queued yet, so it survives the removal.
		removeRefreshProgressBarMsg();
		// The delay is in milliseconds, as Handler.sendMessageDelayed defines it.
		sendMessageDelayed(msg, delay);
	}

	public void removeRefreshProgressBarMsg() {
		removeMessages(MSG_REFRESH);
	}

	private void doRefresh(RefreshMsg msg) {
		if (msg.refreshMsgListener != null) {
			// The long that refreshNow returns is ignored here.
			msg.refreshMsgListener.refreshNow();
		}
	}

	private void doToast(ToastMsg msg) {
		if (msg.text != null) {
			Toast.makeText(mContext, msg.text, Toast.LENGTH_LONG).show();
		}

	}

	private void doCheckbox(CheckboxMsg msg) {
		if (msg.checkbox != null) {
			msg.checkbox.setChecked(msg.checked);
		}
	}

	public static interface RefreshMsgListener {
		public long refreshNow();
	}

	private static class RefreshMsg {
		RefreshMsgListener refreshMsgListener;

		RefreshMsg(RefreshMsgListener listener) {
			refreshMsgListener = listener;
		}
	}

	private static class ToastMsg {
		String text;

		ToastMsg(String txt) {
			text = txt;
		}
	}

	private static class CheckboxMsg {
		CheckBox checkbox;
		/**
		 * Stays false unless it is set after construction; doCheckbox applies it as is.
		 */
		boolean checked;

		CheckboxMsg(CheckBox checkbox) {
			this.checkbox = checkbox;
		}
	}

}

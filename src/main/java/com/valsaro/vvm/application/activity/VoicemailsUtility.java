package com.valsaro.vvm.application.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.common.CompatibilityUtil;
import com.valsaro.vvm.application.common.UserCustomerType;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.PermissionCallable;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;
import com.valsaro.vvm.application.provider.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

public class VoicemailsUtility {

	// Request code used when asking for the CALL_PHONE permission
	public static final int CALL_VMM_PERMISSIONS_REQUEST_CODE = 99;

	/**
	 * Places the call only when CALL_PHONE is already granted; otherwise it asks for the
	 * permission and the caller must retry from the permission result using the request code
	 * above.
	 */
	public static void callVM(Activity activity) {
		PermissionHandler permissionHandler = PermissionHandler.getInstance();

		if (permissionHandler.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
			// We have all the required permissions, place the call.
			Intent vmIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ "123"));
			// NEW_TASK is set so the call screen starts as its own task.
			vmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(vmIntent);

			VVMLog.d("VVM_Analytics", "VoicemailsUtility.java: reportEvent Call Voicemail");
			ExternalLogger.logEvent("Call Voicemail");
		} else {
			// We are missing a permission.
			ActivityCompat.requestPermissions(
					activity,
					new String[] { Manifest.permission.CALL_PHONE },
					CALL_VMM_PERMISSIONS_REQUEST_CODE);
		}
	}

	/**
	 * Function: call the current message sender
	 */
	public static void callBack(Context context, String phoneNumber) {
		callNumber(context, phoneNumber, true);
	}

	/**
	 * Call customer care service.
	 */
	public static void callCustomerCare(Context context) {
		// In the fallback flow the customer type cannot be determined, so no number is dialled.
		if(VMASFallbackFlowController.getInstance(context).isFallbackFlowType()) {
			VVMLog.w("VVM","UserCustomerType can NOT be detected in FallBack flow. ignore callCustomerCare!");
			return;
		}
		if(Utility.getUserCustomerType(context) == UserCustomerType.NOT_AVAILABLE) {
			VVMLog.w("VVM","UserCustomerType is N/A. ignore callCustomerCare!");
			return;
		}
		String phoneNumber = Utility.getCustomerCareString(context);
		callNumber(context, phoneNumber, false);

	}

	private static void callNumber(final Context context, final String phoneNumber,
			boolean isCallBackEvent) {
		// An empty or null number does nothing, with no prompt and no broadcast.
		if (!TextUtils.isEmpty(phoneNumber)) {
			final PermissionHandler permissionHandler = PermissionHandler.getInstance();
			// If we have already been granted this permission, immediately
			// place the call.
			if (permissionHandler.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
				Intent callBackIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ phoneNumber));
				callBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(callBackIntent);

				if (isCallBackEvent) {
					VVMLog.d("VVM_Analytics", "VoicemailsUtility.java: reportEvent Call back");
					ExternalLogger.logEvent("Call back");
				}
				// Otherwise, we need to prompt the user to grant permission
			} else if (PermissionHandler.isNewPermissionModelActive()) {
				// Generate a future so that we can process results later, as well as dispatch
				// broadcasts to indicate that the permission isn't granted.
				PermissionSettableFutureTask permissionFutureTask =
						new PermissionSettableFutureTask(
								new PermissionCallable(Manifest.permission.CALL_PHONE),
								Manifest.permission.CALL_PHONE );

				// Register our task so that we know what to do when the result comes back.
				// Note that we pass in the phone number to the task so we can use it to run the
				// intent.
				permissionFutureTask.execute(
						new PermissionSettableFutureTask.Task(Manifest.permission.CALL_PHONE) {
							@Override
							public void onPermissionGranted() {
								// The deferred call reuses the phone number captured when the
								// request was made, since the grant arrives later.
								super.onPermissionGranted();
								Intent callBackIntent =
										new Intent(Intent.ACTION_CALL,
												Uri.parse("tel:" + phoneNumber));
								callBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(callBackIntent);
							}
						});

				// Broadcast an intent so that we can show user something is happening.
				permissionHandler.broadcastPermissionMissing(
						Manifest.permission.CALL_PHONE,
						permissionFutureTask);
			} else { // Pre-permissions model
				// On the older model no retry is registered, so the call is simply dropped after
				// the broadcast.
				permissionHandler.broadcastPermissionMissing(Manifest.permission.CALL_PHONE);
			}
		}
	}

	public static void sendMessageBack(Context context, String messageSender) {
		Intent openNativeMessaging = getSendMessageIntent(messageSender);
		context.startActivity(openNativeMessaging);
	}

	public static Intent getSendMessageIntent(String msgSender) {
		Intent openNativeMessaging = new Intent(Intent.ACTION_SENDTO);
		openNativeMessaging.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Without a sender the intent has no data, leaving the recipient for the messaging app to
		// ask.
		if (!TextUtils.isEmpty(msgSender)) {
			// The sender is URI-encoded so characters such as '+' or spaces survive in the smsto
			// address.
			openNativeMessaging.setData(Uri.parse("smsto:"
					+ Uri.encode(msgSender)));
		}
		return openNativeMessaging;
	}

	/**
	 * Function : mark one of self user VVM message as read. Input: messageBO--
	 * the object representing message item in the list. Output: read status
	 * set as read in the database, messageBO object "unread" field set as
	 * false too
	 * 
	 * @param messageBO
	 */
	public static void markMessageRead(Context context, MessageInfo messageBO) {
		if (messageBO != null) {
			Uri message_inbox = Uri.withAppendedPath(
					VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("READ", Short.decode("1"));
			int count = context.getContentResolver().update(message_inbox,
					contentvalues, "MSG_ID = ?",
					new String[] { messageBO.messageUid });
			// The in-memory flag is changed only when a row actually updated, keeping it in step
			// with the database.
			if (count > 0) {
				messageBO.unread = false;
			}
		}
	}

	/**
	 * Function : mark voicemail message as read using message uid. Input:
	 * messageUid-- the unique string id for the message. Output: read status
	 * set as read in the database
	 * 
	 * @param messageUid
	 */
	public static void markMessageRead(Context context, String messageUid) {
		if (messageUid != null) {
			Uri message_inbox = Uri.withAppendedPath(
					VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("READ", Short.decode("1"));
			int count = context.getContentResolver().update(message_inbox,
					contentvalues, "MSG_ID = ?", new String[] { messageUid });
			if (count > 0) {
				VVMLog.d("VVM", "successfully marked message as read, uid: "
						+ messageUid);
			}
		}
	}

	/**
	 * Marks all VM messages as read. Callback is invoked w/ param true in case
	 * of successful messages update.
	 * 
	 * @param context
	 * @param handler
	 */
	static void markAllVMsAsRead(final Context context,
			final Callback<Boolean> handler) {
		VVMLog.d("VVM", "[>>]markAllVMsAsRead()");
		// Results are posted to the main looper regardless of which thread called, so the callback
		// always runs on the UI thread.
		final Handler callingThreadHandler = new Handler(Looper.getMainLooper());
		// A new single-thread executor is created per call and never shut down; each call gets its
		// own worker.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> allNotSeenUids = new ArrayList<String>();
				try {
                    LocalStore.LocalFolder folder = getLocalFolder(context);
                    if (folder != null) {
                        allNotSeenUids = folder.getNotSeenVoiceMailUids();
                    } else {
                        VVMLog.e("VVM", "Local folder is null in markAllVMsAsRead");
                    }
				} catch (MessagingException ex) {
                    VVMLog.e("VVM", "Exception in markAllVMsAsRead", ex);
					ex.printStackTrace();
					callingThreadHandler
							.post(new Runnable() {
								@Override
								public void run() {
									handler.onOperationFinished(false);
								}
							});
					// On failure the callback receives false and no message is touched.
					return;
				}
				// iterate through list and mark every message as read
				for (String uid : allNotSeenUids) {
					markMessageRead(context, uid);
				}
				// inform the caller that we have marked all messages as read
				callingThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onOperationFinished(true);
					}
				});
				VVMLog.d("VVM", "[<<]markAllVMsAsRead()");
			}
		});
	}

	private static LocalStore.LocalFolder getLocalFolder(Context context) {
		final Account account = Util.getDefaultAccount(context);
		if (account != null) {
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(
						account.getLocalStoreUri(), context, null);
				return (LocalStore.LocalFolder) localStore.getFolder("INBOX");
			} catch (Exception ex) {
                VVMLog.e("VVM", "Exception in getLocalFolder", ex);
			}
		} else {
            VVMLog.e("VVM", "account is null in markAllVMsAsRead");
		}
		return null;
	}

	/**
	 * Function: Mark the message as unread
	 * 
	 * @param message
	 */
	public static void markMessageUnread(Context context, MessageInfo message) {
		if (message != null) {
			Uri message_inbox = Uri.withAppendedPath(
					VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("READ", Short.decode("0"));
			int count = context.getContentResolver().update(message_inbox,
					contentvalues, "MSG_ID = ?",
					new String[] { message.messageUid });
			if (count > 0) {
				message.unread = true;
				// After an explicit unread, the message is blocked from being auto-marked read
				// again.
				message.canBeMarkedAsRead = false;
			}
		}
	}

	public static void toggleMessageLock(Context context, MessageInfo message) {
		if (message != null) {
			// The message to lock is identified by its messageUid
			Uri message_inbox = Uri.withAppendedPath(
					VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");

			ContentValues contentvalues = new ContentValues();
			// The new value is the inverse of the in-memory flag, which is not updated here, so a
			// second call without reloading writes the same value.
			contentvalues
					.put("LOCKED",
							message.locked ? 0 : 1);

			context.getContentResolver()
					.update(message_inbox, contentvalues, "MSG_ID = ?",
							new String[] { message.messageUid });
			// The announcement names the new state: a message that was locked is announced as
			// unlocked.
			announceVoiceDescription(context, message.locked ? context
					.getResources().getString(R.string.lock_status_unlocked)
					: context.getResources().getString(
							R.string.lock_status_locked));
		}
	}

	public static void reportKeyEvent(int keyCode) {
		// only report event for (Up/down) key
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			HashMap<String, String> map = new HashMap<String, String>();
			String action = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up"
					: "down";
			map.put("direction", action);
			VVMLog.d("VVM_Analytics", "VoicemailsUtility.java: reportEvent Adjust volume " + map);
			ExternalLogger.logEvent("Adjust volume", map);
		}
	}

	public static boolean isVvmInfoMessage(String voicemailCustomCategory) {
		return "trial-congrats-voicemail"
				.equals(voicemailCustomCategory)
				|| "trial-ending-voicemail"
						.equals(voicemailCustomCategory)
				|| "trial-ended-voicemail"
						.equals(voicemailCustomCategory)
				|| "kitkat-info-voicemail"
						.equals(voicemailCustomCategory)
				|| "welcome-voicemail"
						.equals(voicemailCustomCategory);
	}

	public static void announceVoiceDescription(Context context, String message) {
		AccessibilityManager accessibilityManager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Announcements are sent only while accessibility is enabled.
		if (accessibilityManager.isEnabled()) {
			AccessibilityEvent accessibilityEvent = AccessibilityEvent
					.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			accessibilityEvent.getText().add(message);
			accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
		}
	}

	public enum SaveError {
		MISSING_DIRECTORY, MEDIA_NOT_MOUNTED, NOT_ENOUGH_SPACE, FILE_EXIST, NONE,
	}

	/**
	 * Checks run in order directory, mount state, space, then existence; the first failure is
	 * returned and nothing is written.
	 */
	public static SaveError saveVoicemail(@NonNull Context context,
			@NonNull String directoryPath, @NonNull String filename,
			@NonNull String recordFilePath, boolean replaceOriginal)
			throws IOException {
		if (!isDirectoryExist(directoryPath)) {
			return SaveError.MISSING_DIRECTORY; // malformed directorypath
		}
		if (!isMediaMounted()) { // ext sd card not mounted
			return SaveError.MEDIA_NOT_MOUNTED;
		}
		if (!hasEnoughSpace(context, directoryPath, recordFilePath)) {
			return SaveError.NOT_ENOUGH_SPACE; // not enough space in ext sd
												// card
		}
		File saveFile = new File(directoryPath, filename);
		if (!replaceOriginal && saveFile.exists()) {
			return SaveError.FILE_EXIST; // file exists while no replace
		}

		// Opening the output stream creates or truncates the file before the source is opened, so
		// a null source leaves an empty file and still returns NONE.
		FileOutputStream outputStream = new FileOutputStream(saveFile);
		InputStream inputStream = context.getContentResolver().openInputStream(
				Uri.parse(recordFilePath));
		if (inputStream != null) {
			IOUtils.copy(inputStream, outputStream);
		}
		// The streams are not closed in finally, so an exception during the copy leaves them open.
		outputStream.close();
		if (inputStream != null) {
			inputStream.close();
		}
		return SaveError.NONE;
	}

	/**
	 * Reads the whole source to count its size in 1024-byte chunks; a null stream counts as 0
	 * bytes.
	 */
	private static long byteCount(@NonNull Context context,
			@NonNull String recordFileUri) throws IOException {
		long byteCount = 0;
		InputStream inputStream = context.getContentResolver().openInputStream(
				Uri.parse(recordFileUri));
		if (inputStream != null) {
			try {
				byte[] b = new byte[1024];
				int read;
				while ((read = inputStream.read(b)) != -1) {
					byteCount += read;
				}
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					VVMLog.e("VVM", "VoicemailsUtility", e);
				}
			}
		}
		return byteCount;
	}

	private static boolean isMediaMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	private static boolean isDirectoryExist(@NonNull String directoryUri) {
		File fileDir = new File(directoryUri);
		return fileDir.exists();
	}

	private static boolean hasEnoughSpace(@NonNull Context context,
			@NonNull String directory, @NonNull String recordFileUri)
			throws IOException {
		StatFs stat = new StatFs(directory);
		// Four blocks are held back as a margin; with 4096-byte blocks and 100 free, 96 × 4096 =
		// 393216 bytes count as available.
		long availableFileSize = CompatibilityUtil.getBlockSize(stat)
				* (CompatibilityUtil.getAvailableBlocks(stat) - 4L);
		long byteCount = byteCount(context, recordFileUri);
		VVMLog.d("VVM", "VoicemailsUtility hasEnoughSpace freeSpace="
				+ availableFileSize + " byteCount=" + byteCount);
		// The source is read once here and again when copied.
		return availableFileSize >= byteCount;
	}

	public interface Callback<T> {
		void onOperationFinished(@Nullable T result);
	}
}

/*
 * Runs the multi-screen voicemail account setup from one shared controller object. It keeps the
 * current step in mState, along with the PIN and greeting choices that screens pass in. When the
 * Next button is clicked, it starts the MailService request for that step and arms a 90-second
 * timeout on UIHandler. Results come back in two ways: through the inner Listener's
 * MessagingListener callbacks, once added with addListeners, and through local broadcasts that
 * AccountStatusBroadcastReceiver decodes after registerReceivers. Each result handler cancels the
 * pending timeout, then stops the progress bar, shows a dialog or toast, or opens the next screen.
 * All of this is drawn on mActivity, so that field must point at a live setup screen when a result
 * arrives.
 */
package com.gardeza.service.vvm.activity.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMSession;
import com.gardeza.service.vvm.activity.AudioRecorder;
import com.gardeza.service.vvm.activity.EmailSetupActivity;
import com.gardeza.service.vvm.activity.MainActivity;
import com.gardeza.service.vvm.service.MailService;

import java.util.HashMap;
import java.util.Map;

/**
 * Only one instance is ever handed out, through getInstance. Its fields outlive any single
 * activity, so the step and choices from one run carry into the next unless setupAccount,
 * setupAccountForReadyUser or setState overwrite them.
 */
public class AccountSetupController implements View.OnClickListener {
  private static final String TAG = AccountSetupController.class.getSimpleName();
  /**
   * Created lazily by the first getInstance call and kept for the life of the process.
   */
  private static AccountSetupController mInstance = null;
  /**
   * The screen that dialogs, toasts, preferences lookups and activity launches use. It is replaced
   * on every click, by setActivity and by resumeActionInProgress.
   */
  private AccountSetupBaseActivity mActivity;
  /**
   * The no-argument Handler constructor binds to the Looper of the thread that first calls
   * getInstance. That call must therefore come from a thread with a Looper, normally the main
   * thread, and that thread is where the messages are later handled.
   */
  private UIHandler mHandler = new UIHandler();
  @SuppressWarnings("unused")
  private boolean mActionInProgress;
  /**
   * Step codes as dispatched in onClick: 1 init, 2 PIN, 3 greeting, 4 VM2T subscribe, 5 new
   * account, 6 complete, 7 VM2T unsubscribe, 8 and 10 VM2E subscribe, 9 VM2E unsubscribe.
   */
  private int mState = 1;
  private String mGreetingLabel;
  /**
   * When true, step 3 skips the upload and goes straight to closing NUT.
   */
  private boolean mDefaultGreeting;
  /**
   * Read only in changeTUIPassCompleted, where it decides whether the progress bar is stopped
   * before NUT is closed.
   */
  private boolean mUseDefGreeting;
  private boolean mDrivingModeGreeting;
  /**
   * Set together with mNewPin by setPin. The old value is also compared with the default PIN when
   * a first-setup PIN change fails.
   */
  private String mOldPin;
  private String mNewPin;
  private AccountStatusBroadcastReceiver mAccountStatusReceiver = null;
  private boolean mIsForDriveSmart = false;
  /**
   * True only during first-time setup. Activation and enablement broadcasts are ignored while it
   * is false. After a PIN or greeting succeeds, it decides whether setup goes on to close NUT or
   * the screen simply finishes.
   */
  private boolean mIsAcountSetup;

  private AccountSetupController() {
  }

  public static AccountSetupController getInstance() {
    // The outer check skips the lock once an instance exists. The inner check stops two threads
    // that both saw null from each building an instance.
    if (mInstance == null) {
      synchronized (AccountSetupController.class) {
        if (mInstance == null) {
          mInstance = new AccountSetupController();
        }
      }
    }
    return mInstance;
  }

  /**
   * The receiver object is built once and reused, so unregisterReceivers removes the same object
   * that was registered. All seven actions below are routed in
   * AccountStatusBroadcastReceiver.onReceive.
   */
  public void registerReceivers(Context context) {
    Log.d(TAG, "registerReceivers");
    if (mAccountStatusReceiver == null)
      mAccountStatusReceiver = new AccountStatusBroadcastReceiver();

    IntentFilter intents = new IntentFilter();
    intents.addAction("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED");
    intents.addAction("com.valsaro.vvm.intent.action.ENABLEMENT_STATUS_UPDATED");
    intents.addAction("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED");
    intents.addAction("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED");
    intents.addAction("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED");
    intents.addAction("com.valsaro.vvm.intent.action.ACCOUNT_STATUS_NEW");
    intents.addAction("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS_COMPLETED");

    // LocalBroadcastManager delivers only broadcasts sent in this process through the same
    // manager.
    LocalBroadcastManager.getInstance(context).registerReceiver(mAccountStatusReceiver, intents);
  }

  public void unregisterReceivers(Context context) {
    Log.d(TAG, "unregisterReceivers");
    // The field is kept after unregistering, so a later registerReceivers registers the same
    // receiver again.
    if (mAccountStatusReceiver != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(mAccountStatusReceiver);
    }
  }

  /**
   * The listener goes to the shared MessagingController. Only removing that same object through
   * removeListeners stops its callbacks.
   */
  public void addListeners(Context context, MessagingListener mListener) {
    MessagingController.getInstance(context).addListener(mListener);
  }

  public void removeListeners(Context context, MessagingListener mListener) {
    MessagingController.getInstance(context).removeListener(mListener);
  }

  /**
   * Starts a fresh first-time setup at step 1 and opens the launch screen. Activation is requested
   * right away only when there is no default account and the stored activation-failure time is
   * negative. Otherwise activation waits for the user's Next in onAccountSetupInit.
   */
  public void setupAccount(Context context) {
    mIsAcountSetup = true;
    mIsForDriveSmart = false;
    mState = 1;
    LaunchSetupActivity.actionNewAccount(context);
    Account account = Preferences.getPreferences(context).getDefaultAccount();
    long lastFailureTime = Preferences.getPreferences(context).getActivationFailedTime();
    if (account == null && lastFailureTime < 0) {
      Preferences.getPreferences(context).setSmsSource("new user launched app the first time");
      MailService.actionActivateVVM(context);
    }
  }

  /**
   * Reads preferences through mActivity rather than the context argument, so setActivity must have
   * run first. When the account is at stage 0 and activated, the user goes to the welcome screen
   * (state 5) or to PIN creation (state 2), depending on whether the welcome was shown. Stage 1
   * closes NUT directly. Any other stage, or no account, changes nothing but the setup flag.
   */
  public void setupAccountForNewUser(Context context) {
    mIsAcountSetup = true;
    Account account = Preferences.getPreferences(mActivity).getDefaultAccount();
    if (account != null) {
      int setupStage = account.getSetupStage();
      if (setupStage == 0 && account.isActivated()) {
        if (!Preferences.getPreferences(mActivity).isWelcomeMessageShown()) {
          mState = 5;
          Log.d(TAG, "setupAccountForNewUser: welcome not shown, go to welcome screen");
          LaunchSetupActivity.actionNewAccount(context);
        } else {
          mState = 2;
          Log.d(TAG, "setupAccountForNewUser: PIN not setup yet, go to PIN setup");
          CreatePinActivity.actionCreatePin(context);
        }
      } else if (setupStage == 1) {
        // No progress bar is started on this path. Only the timeout or the close-NUT callbacks
        // give feedback.
        MailService.actionCloseNut(mActivity);
        mHandler.sendTimeoutMessage();
        Log.d(TAG, "setupAccountForNewUser: PIN already setup, go to Inbox");
      }
    }
  }

  /**
   * With state 6, Next on the launch screen runs onAccountSetupComplete.
   */
  public void setupAccountForReadyUser(Context context) {
    mState = 6;
    LaunchSetupActivity.actionNewAccount(context);
  }

  public void setActivity(AccountSetupBaseActivity activity) {
    mActivity = activity;
  }

  /**
   * Lets a newly shown screen take over a request that is still pending. The screen takes over
   * only if its type matches the step: PVMUpgradeActivity for 4 or 7, EmailSetupActivity for 8, 9
   * or 10. mActivity then points at it, so the result and the timeout land on the visible screen.
   */
  public void resumeActionInProgress(AccountSetupBaseActivity activity) {
    if (!mActionInProgress) {
      return;
    }
    if (activity instanceof PVMUpgradeActivity
        && (mState == 4 || mState == 7)) {
      mActivity = activity;
      mActivity.startProgressBar();
    } else if (activity instanceof EmailSetupActivity
        && (mState == 10 || mState == 8
            || mState == 9)) {
      mActivity = activity;
      mActivity.startProgressBar();
    }

  }

  @Override
  public void onClick(View view) {
    // The cast requires the button to sit in an AccountSetupBaseActivity. If the activity's submit
    // returns false, no request is sent.
    mActivity = (AccountSetupBaseActivity) view.getContext();
    if (!mActivity.submit()) {
      return;
    }
    // Only the Next button is handled. Any other view id does nothing.
    switch (view.getId()) {
      case R.id.next:
        // mState selects the setup step the current screen belongs to
        switch (mState) {
          case 1:
            onAccountSetupInit();
            break;
          case 2:
            onAccountSetupPin();
            break;
          case 3:
            onAccountSetupRecordGreeting(mActivity);
            break;
          case 4:
            onAccountSetupVm2tSubscribe();
            break;
          case 7:
            onAccountSetupVm2tUnsubscribe();
            break;
          case 5:
            onAccountSetupNew();
            break;
          case 6:
            onAccountSetupComplete();
            break;
          // States 8 and 10 send the same request. They differ only in the wording that
          // onVm2ePutCompleted picks for the result.
          case 10:
            onAccountSetupVm2eSubscribe();
            break;
          case 9:
            onAccountSetupVm2eUnsubscribe();
            break;
          case 8:
            onAccountSetupVm2eSubscribe();
            break;
          default:
            break;
        }
    }
  }

  /**
   * Sets the four activation notification and event flags back to true so this attempt can report
   * again, then requests activation. If nothing cancels the timeout within 90 seconds, the "taking
   * too long" dialog appears.
   */
  private void onAccountSetupInit() {
    Log.d("VVM_Analytics", "AccountSetupController.java:onClick Init_Account");
    FlurryAgent.logEvent("Init_Account");
    mActivity.startProgressBar();
    Preferences.getPreferences(mActivity).setShouldShowActivationNotificationSuccess(true);
    Preferences.getPreferences(mActivity).setShouldShowActivationNotificationFailure(true);
    Preferences.getPreferences(mActivity).setShouldSendFlurryActivationEventSuccess(true);
    Preferences.getPreferences(mActivity).setShouldSendFlurryActivationEventFailure(true);
    Preferences.getPreferences(mActivity).setSmsSource("new user tapped next in welcome screen");
    MailService.actionActivateVVM(mActivity);
    mHandler.sendTimeoutMessage();
  }

  /**
   * Chooses the next screen from the account's setup stage. Stage 1 goes to greeting recording,
   * stage 2 closes NUT with a spinner and timeout, and any other stage goes to PIN creation. In
   * stage 1 and the default case the screen finishes even when the session has ended, in which
   * case nothing new is opened. With no account, only an analytics event is logged.
   */
  private void onAccountSetupNew() { // New
    Account account = Preferences.getPreferences(mActivity).getDefaultAccount();
    if (account != null) {
      int setupStage = account.getSetupStage();
      if (setupStage == 1) {
        if (!VVMSession.isSessionEnded()) {
          FlurryAgent.logEvent("Launch_Record_Greeting");
          Log.d("VVM_Analytics", "AccountSetupController.java:onClick Launch_Record_Greeting");
          RecordGreetingActivity.actionRecordGreeting(mActivity, true);
        }
        mActivity.finish();
      } else if (setupStage == 2) {
        Log.d("VVM_Analytics", "AccountSetupController.java:onClick Closing_NUT");
        FlurryAgent.logEvent("Closing_NUT");
        mActivity.startProgressBar();
        MailService.actionCloseNut(mActivity);
        mHandler.sendTimeoutMessage();
      } else {
        Log.d("VVM_Analytics", "AccountSetupController.java:onClick NextButtonClicked Create_PIN");
        if (!VVMSession.isSessionEnded()) {
          FlurryAgent.logEvent("Create_PIN");
          Log.d(TAG, "onAccountSetupNew: launching CreatePinActivity");
          CreatePinActivity.actionCreatePin(mActivity);
        }
        mActivity.finish();
      }
    } else {
      Log.e("VVM", "Account is null when activating new user!");
      Log.d("VVM_Analytics", "AccountSetupController.java:onClick Account_Null");
      FlurryAgent.logEvent("Account_Null");
    }
  }

  /*
   * Sends the old and new PIN to the server
   */
  private void onAccountSetupPin() {
    // The spinner starts before the account check, so the failure branch has to stop it again. The
    // PINs are whatever setPin last stored, or null if it was never called. The outcome arrives in
    // changeTUIPassCompleted or changeTUIPassFailed.
    Account account = Preferences.getPreferences(mActivity).getDefaultAccount();
    mActivity.startProgressBar();
    if (account != null) {
      MailService.actionSetPin(mActivity, mOldPin, mNewPin);
      mHandler.sendTimeoutMessage();
    } else {
      mActivity.stopProgressBar();
      mActivity.showErrorDialog(mActivity.getString(R.string.vvm_dialog_title),
          mActivity.getString(R.string.account_setup_create_pin_failed), false);
    }
  }

  /*
   * Uploads the recorded greeting, or closes NUT when the default greeting is used
   */
  private void onAccountSetupRecordGreeting(Context context) {
    // The analytics map records "yes" or "no" for the default greeting. The recorded path uploads
    // the temporary file from AudioRecorder with the stored label, and its result arrives in
    // setActiveGreetingCompleted or setActiveGreetingFailed.
    Map<String, String> map = new HashMap<String, String>();
    map.put("using_Default", mDefaultGreeting ? "yes" : "no");
    Log.d("VVM_Analytics", "AccountSetupController.java:onClick " + "Upload_Greeting Upload_Greeting " + map);
    FlurryAgent.logEvent("Upload_Greeting", map);
    mActivity.startProgressBar();
    if (!mDefaultGreeting) {
      MailService.actionUploadGreeting(mActivity, AudioRecorder.getTempAudioFileName(context), mGreetingLabel, false,
          true);
      mHandler.sendTimeoutMessage();
    } else {
      MailService.actionCloseNut(mActivity);
      mHandler.sendTimeoutMessage();
    }
  }

  /**
   * The normal path inserts the welcome voicemail and opens MainActivity with syncOnStart set,
   * unless the session has ended. On either path the setup screen always finishes.
   */
  private void onAccountSetupComplete() { // READY
    if (mIsForDriveSmart) {
      mActivity.startActivity(new Intent("com.valsaro.vvm.intent.action.CREATE_DRIVESMART_GREETING"));
    } else {
      Log.d(TAG, "Account setup complete, insert welcome voicemail and start main activity");
      MailService.welcome(mActivity);
      if (!VVMSession.isSessionEnded()) {
        Intent i = new Intent(mActivity, MainActivity.class);
        i.putExtra("syncOnStart", true);
        Log.d(TAG, "onAccountSetupComplete: launching MainActivity");
        mActivity.startActivity(i);
      }
    }
    mActivity.finish();
  }

  /**
   * Marking the action as in progress lets resumeActionInProgress restore the spinner if
   * PVMUpgradeActivity is shown again while state is 4.
   */
  private void onAccountSetupVm2tSubscribe() { // Upgrade
    mActionInProgress = true;
    mActivity.startProgressBar();
    MailService.addPVMSoc(mActivity);
    mHandler.sendTimeoutMessage();
  }

  /**
   * When preferences show no VM2T subscription, only a log line is written. No spinner, timeout or
   * dialog follows.
   */
  private void onAccountSetupVm2tUnsubscribe() { // PVMUnsubscribe
    if (Preferences.getPreferences(mActivity).isPVMSubscribed()) {
      mActionInProgress = true;
      mActivity.startProgressBar();
      Log.d("VVM_Analytics", "AccountSetupController.java:onClick Click_Unsubscribe_VM2T");
      FlurryAgent.logEvent("Click_Unsubscribe_VM2T");
      MailService.removePVMSoc(mActivity);
      mHandler.sendTimeoutMessage();
    } else {
      Log.d("VVM", "Cannot unsubscribe from VM2T! (Not PVM (paid or free trial) subscribed)");
    }
  }

  /**
   * Sends the pending e-mail addresses stored in preferences with the enable flag set.
   */
  private void onAccountSetupVm2eSubscribe() {
    Log.d(TAG, "onAccountSetupVm2eSubscribe");
    mActionInProgress = true;
    mActivity.startProgressBar();
    MailService.actionRequestPutVM2EmailStatus(mActivity, true, Preferences.getPreferences(mActivity)
        .getPendingVm2eAddresses());
    mHandler.sendTimeoutMessage();
  }

  /**
   * Same request as the subscribe step, but with the enable flag false.
   */
  private void onAccountSetupVm2eUnsubscribe() {
    Log.d(TAG, "onAccountSetupVm2eUnsubscribe");
    mActionInProgress = true;
    mActivity.startProgressBar();
    Log.d("VVM_Analytics", "Flurry event - Request to disable VM2Email");
    FlurryAgent.logEvent("Request to disable VM2Email");
    MailService.actionRequestPutVM2EmailStatus(mActivity, false, Preferences.getPreferences(mActivity)
        .getPendingVm2eAddresses());
    mHandler.sendTimeoutMessage();
  }

  /**
   * Must be called before Next on the PIN screen, because onAccountSetupPin sends exactly these
   * values.
   */
  public void setPin(String oldPin, String newPin) {
    mOldPin = oldPin;
    mNewPin = newPin;
  }

  /**
   * bDefault becomes mDefaultGreeting, which picks between upload and close-NUT in step 3.
   */
  public void setGreetingLabel(String strLabel, boolean bDefault, boolean drivingMode) {
    mGreetingLabel = strLabel;
    mDefaultGreeting = bDefault;
    mDrivingModeGreeting = drivingMode;
  }

  /**
   * Both first-setup branches of changeTUIPassCompleted close NUT. This flag only decides whether
   * the spinner is stopped first and whether the session check applies.
   */
  public void useDefaultGreeting(boolean use) {
    mUseDefGreeting = use;
  }

  /**
   * Screens call this to choose which step the next Next click runs.
   */
  public void setState(int state) {
    mState = state;
  }

  // UI handler for finish/error account setup.
  class UIHandler extends Handler {
    // Message codes
    public static final int MSG_TIMEOUT = 1;
    /**
     * Message codes used in msg.what.
     */
    public static final int MSG_STOP_PROGRESS = 2;
    public static final int MSG_DIALOG = 3;
    public static final int MSG_TOAST = 4;

    // Timeout 90 seconds
    public static final int TIMEOUT_MILLIS = 90 * 1000;

    @Override
    public void handleMessage(Message msg) {
      if (mActivity == null) {
        if (VVM.DEBUG)
          Log.w("VVM", "AccountSetupController.UIHandler.handleMessage(" + msg.what + "): mActivity null");
      } else {
        mActionInProgress = false;
        switch (msg.what) {
          case MSG_TIMEOUT:
            mActivity.showErrorDialog(mActivity.getString(R.string.vvm_dialog_title),
                mActivity.getString(R.string.account_setup_taking_too_long), true);
            mActivity.stopProgressBar();
            break;
          case MSG_STOP_PROGRESS:
            mActivity.stopProgressBar();
            break;
          case MSG_DIALOG:
            // sendDialogMessage packs the text into obj and a string resource id for the title
            // into arg1.
            String message = (String) msg.obj;
            int title = msg.arg1;
            mActivity.showErrorDialog(mActivity.getString(title), message, false);
            break;
          case MSG_TOAST:
            String toasttext = (String) msg.obj;
            Toast toast = Toast.makeText(mActivity, toasttext, Toast.LENGTH_LONG);
            toast.show();
        }
      }
    }

    /**
     * Each call queues a new timeout without removing older ones. Handlers therefore call
     * removeMessages(MSG_TIMEOUT), which drops every pending one. For example,
     * setActiveGreetingCompleted removes the upload's timeout and then arms a fresh 90-second one
     * for closing NUT.
     */
    public void sendTimeoutMessage() {
      // Message.obtain takes a message from the platform's shared pool instead of allocating one.
      Message msg = Message.obtain();
      msg.what = MSG_TIMEOUT;
      sendMessageDelayed(msg, TIMEOUT_MILLIS);
    }

    public void sendToastMessage(String msg) {
      Message toast = Message.obtain();
      toast.what = MSG_TOAST;
      toast.obj = msg;
      sendMessage(toast);
    }

    public void sendDialogMessage(int title, String msg) {
      Message dialog = Message.obtain();
      dialog.what = MSG_DIALOG;
      dialog.arg1 = title;
      dialog.obj = msg;
      sendMessage(dialog);
    }
  }

  /**
   * Each callback removes the pending timeout before acting. Most updates go through mHandler,
   * while activity launches and finish are called on mActivity directly.
   */
  class Listener extends MessagingListener {
    @Override
    public void closeNUTCompleted(Account account) {
      if (VVM.DEBUG)
        Log.d("VVM", "AccountSetupController.Listener.closeNUTCompleted");
      Log.d("VVM", "AccountSetupController.Listener.closeNUTCompleted");
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      mState = 6;
      mIsAcountSetup = false;
      account.setProvisionStatus(Account.ProvisionStatus.R);
      account.save(Preferences.getPreferences(mActivity));
      MailService.welcome(mActivity);
      if (!VVMSession.isSessionEnded()) {
        Intent i = new Intent(mActivity, MainActivity.class);
        i.putExtra("syncOnStart", true);
        Log.d(TAG, "closeNUTCompleted: launching MainActivity");
        mActivity.startActivity(i);
      }
      mActivity.finish();
      Log.d("VVM_Analytics", "AccountSetupController.java:closeNUTCompleted Close_NUT_Completed");
      FlurryAgent.logEvent("Close_NUT_Completed");
    }

    @Override
    public void closeNUTFailed(Account account, String reason) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = mActivity.getString(R.string.account_setup_failed);
      mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
    }

    @Override
    public void setActiveGreetingFailed(Account account) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = mActivity.getString(R.string.account_setup_upload_greeting_failed);
      mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
    }

    /**
     * During first setup, a successful upload leads straight to closing NUT under a new timeout,
     * with the spinner left running. Outside setup, the screen simply finishes.
     */
    @Override
    public void setActiveGreetingCompleted(Account account) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      String message = mActivity.getString(R.string.greeting_upload_success);
      mHandler.sendToastMessage(message);
      if (mIsAcountSetup) {
        MailService.actionCloseNut(mActivity);
        mHandler.sendTimeoutMessage();
      } else {
        mActivity.finish();
      }
    }

    @Override
    public void changeTUIPassFailed(Account account, String message) {
      if (VVM.DEBUG)
        Log.d("VVM", "AccountSetupController.Listener.changeTUIPassFailed");
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      if (TextUtils.isEmpty(message)) {
        message = mActivity.getString(R.string.change_pin_failed);
      }

      mHandler.sendDialogMessage(R.string.change_pin_failed, message);
      if (mIsAcountSetup
          && message.equalsIgnoreCase(mActivity.getString(R.string.account_setup_incorrect_pin_error))) {
        Map<String, String> map = new HashMap<String, String>();
        // report whether the default PIN was used, never the PINs themselves
        map.put("oldPasswordIsDefault",
            String.valueOf(TextUtils.equals(mOldPin, Utility.getDefaultTuiPass(mActivity))));
        FlurryAgent.logEvent("Old password mismatch during AccountSetup CreatePin request", map);
        Log.d("VVM_Analytics", "AccountSetupController.java: report event "
            + "Old password mismatch during AccountSetup CreatePin request " + map);
      }
    }

    @Override
    public void changeTUIPassCompleted(Account account, String newPassword) {
      if (VVM.DEBUG)
        Log.d("VVM", "AccountSetupController.Listener.changeTUIPassCompleted");
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendToastMessage(mActivity.getString(R.string.change_pin_succeess));
      if (mIsAcountSetup) {
        Log.d("VVM_Analytics", "AccountSetupController.java:changeTUIPassCompleted Setup_PIN_Completed");
        FlurryAgent.logEvent("Setup_PIN_Completed");
      } else {
        Log.d("VVM_Analytics", "AccountSetupController.java:changeTUIPassCompleted Change PIN Successfully");
        FlurryAgent.logEvent("Change PIN Successfully");
      }
      if (mIsAcountSetup && !mUseDefGreeting) {
        mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
        if (!VVMSession.isSessionEnded()) {
          MailService.actionCloseNut(mActivity);
          mHandler.sendTimeoutMessage();
        } else {
          mActivity.finish();
        }
      } else if (mIsAcountSetup && mUseDefGreeting) {
        MailService.actionCloseNut(mActivity);
        mHandler.sendTimeoutMessage();
      } else {
        mActivity.finish();
      }
    }
  }

  /**
   * Ignored outside first-time setup. On success, state 6 and the cleared setup flag are recorded
   * even with no activity. If the welcome has not been shown, the screen stays open, and its Next
   * then runs onAccountSetupComplete. If the welcome has been shown, MainActivity opens and the
   * screen finishes.
   */
  private void onAccountEnablementStatusUpdated(boolean isEnabled) {
    Log.d(TAG, "onAccountEnablementStatusUpdated: " + isEnabled);
    if (!mIsAcountSetup) {
      return;
    }

    mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
    if (isEnabled) {
      mState = 6;
      mIsAcountSetup = false;// setup is done, no longer in first setup
      Log.d("VVM", "Account has been setup in the background");
    }
    if (mActivity == null) {
      return;
    }
    if (!isEnabled) {
      // return failure to the setup activity
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = mActivity.getString(R.string.account_setup_failed);
      mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
    } else {
      boolean hasWelcomeBeenShown = Preferences.getPreferences(mActivity).isWelcomeMessageShown();
      if (!VVMSession.isSessionEnded()) {
        if (hasWelcomeBeenShown) {
          Log.d(TAG, "onAccountEnablementStatusUpdated: launching MainActivity");
          Intent i = new Intent(mActivity, MainActivity.class);
          i.putExtra("syncOnStart", true);
          mActivity.startActivity(i);
        }
      }
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      if (hasWelcomeBeenShown) {
        mActivity.finish();
      }
    }
  }

  /**
   * Only failure produces any UI. A null message falls back to the generic text, while an empty
   * string is passed on as given. Success only cancels the timeout and leaves the spinner running.
   */
  private void onAccountActivationStatusUpdated(boolean isSuccessful, String errorMessage) {
    Log.d(TAG, "onAccountActivationStatusUpdated: " + isSuccessful + " msg: " + errorMessage);
    if (!mIsAcountSetup) {
      return;
    }

    mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
    if (mActivity != null && !isSuccessful) {
      String message = errorMessage == null ? mActivity.getString(R.string.account_setup_failed) : errorMessage;
      // return failure to the setup activity
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
    }
  }

  /**
   * Unlike the activation handlers, this one is not limited to first-time setup. A null or empty
   * message falls back to the default provisioning text.
   */
  private void onAddVvmSocCompleted(boolean isSucessful, String errorMessage) {
    Log.d(TAG, "onAddVvmSocCompleted: " + isSucessful + " " + errorMessage);
    mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
    if (!isSucessful && mActivity != null) {
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = TextUtils.isEmpty(errorMessage) ? mActivity
          .getString(R.string.account_setup_provisioning_failed_default_msg) : errorMessage;
      mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
    }

  }

  /**
   * The failure text, whether given or the default, is also attached to the analytics event under
   * the "Message" key.
   */
  private void onSubscribeUserCompleted(boolean isSuccessful, String errorMessage) {
    Log.d(TAG, "onSubscribeUserCompleted: " + isSuccessful + " " + errorMessage);
    if (isSuccessful) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      mHandler.sendDialogMessage(R.string.pvm_dialog_title, mActivity.getString(R.string.pvm_upgraded_dialog_message));
      Log.d("VVM_Analytics", "AccountSetupController.java:addSOCCompleted Subscribe_VM2Text_Success");
      FlurryAgent.logEvent("Subscribe_VM2Text_Success");
    } else if (mActivity != null) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = TextUtils.isEmpty(errorMessage) ? mActivity.getString(R.string.pvm_upgrade_failed_message)
          : errorMessage;
      Map<String, String> params = new HashMap<String, String>();
      params.put("Message", message);
      Log.d("VVM_Analytics", "AccountSetupController.java:addSOCFailed Subscribe_VM2Text_Fail " + params);
      FlurryAgent.logEvent("Subscribe_VM2Text_Fail", params);
      mHandler.sendDialogMessage(R.string.pvm_dialog_title, message);
    }

  }

  /**
   * Both outcomes end in a dialog titled with the unsubscribe label. On failure, an empty message
   * falls back to the default failure text.
   */
  private void onUnsubscribeUserCompleted(boolean isSuccessful, String errorMessage) {
    Log.d(TAG, "onUnsubscribeUserCompleted: " + isSuccessful + " " + errorMessage);
    if (isSuccessful) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      mHandler.sendDialogMessage(R.string.unsubscribe_pvm_label,
          mActivity.getString(R.string.unsubscribe_pvm_dialog_success));
    } else {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = TextUtils.isEmpty(errorMessage) ? mActivity
          .getString(R.string.unsubscribe_pvm_dialog_failed_message) : errorMessage;
      mHandler.sendDialogMessage(R.string.unsubscribe_pvm_label, message);
    }
  }

  /**
   * Mirrors onAccountSetupNew but is triggered by a broadcast. Stage 1 opens greeting recording
   * and stage 2 closes NUT. Any other stage opens PIN creation if the welcome was shown; otherwise
   * it sets state 5, so the launch screen's Next then runs onAccountSetupNew.
   */
  private void onAccountStatusNew() {
    Log.d(TAG, "onAccountStatusNew");
    mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
    Account account = Preferences.getPreferences(mActivity).getDefaultAccount();
    if (account != null) {
      int setupStage = account.getSetupStage();
      if (setupStage == 1) {
        mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
        if (!VVMSession.isSessionEnded()) {
          RecordGreetingActivity.actionRecordGreeting(mActivity, true);
        }
        mActivity.finish();
      } else if (setupStage == 2) {
        MailService.actionCloseNut(mActivity);
        mHandler.sendTimeoutMessage();
      } else {
        boolean hasWelcomeBeenShown = Preferences.getPreferences(mActivity).isWelcomeMessageShown();
        mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
        if (mActivity != null) {
          if (hasWelcomeBeenShown) {
            if (!VVMSession.isSessionEnded()) {
              Log.d(TAG, "onAccountStatusNew: launching CreatePinActivity");
              CreatePinActivity.actionCreatePin(mActivity);
            }
            mActivity.finish();
          } else {
            setState(5);
          }
        } else if (VVM.DEBUG) {
          Log.d("VVM",
              "AccountSetupController.AccountListener.nutCompleted: mActivity null, " + "not doing CreatePinActivity");
        }
      }
    }
  }

  /**
   * On success, the screen steps back and a short toast is shown. States 8, 9 and 10 pick fixed
   * wording; any other state shows the broadcast message, and a null message means no toast. On
   * failure, the broadcast message is used unless it is empty, in which case the state picks the
   * text; for example, state 9 with an empty message shows the turn-off failure text. If the text
   * is still empty, no dialog appears.
   */
  private void onVm2ePutCompleted(boolean isSuccessful, String errorMessage) {
    Log.d(TAG, "onVm2ePutCompleted: " + isSuccessful + " " + errorMessage);
    if (isSuccessful) {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      if (mActivity != null) {
        mActivity.onBackPressed();
        String msg = errorMessage;
        if (mState == 8) {
          msg = mActivity.getString(R.string.vm2e_turn_on_dialog_success);
        } else if (mState == 9) {
          msg = mActivity.getString(R.string.vm2e_turn_off_dialog_success);
        } else if (mState == 10) {
          msg = mActivity.getString(R.string.vm2e_update_dialog_success);
        }
        if (msg != null) {
          Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      mHandler.removeMessages(UIHandler.MSG_TIMEOUT);
      mHandler.sendEmptyMessage(UIHandler.MSG_STOP_PROGRESS);
      String message = errorMessage;
      if (TextUtils.isEmpty(message) && mActivity != null) {
        if (mState == 8) {
          message = mActivity.getString(R.string.vm2e_turn_on_dialog_failure);
        } else if (mState == 9) {
          message = mActivity.getString(R.string.vm2e_turn_off_dialog_failure);
        } else if (mState == 10) {
          message = mActivity.getString(R.string.vm2e_save_dialog_failure);
        }
      }
      if (!TextUtils.isEmpty(message)) {
        mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
      }
    }
  }

  /**
   * Maps each action to its handler. Boolean extras default to false, so a broadcast missing its
   * status extra is handled as a failure. Subscribe and unsubscribe read the same extra keys.
   */
  private class AccountStatusBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts with no intent or no action are ignored.
      if (intent == null || intent.getAction() == null)
        return;

      String action = intent.getAction();
      Log.d(TAG, "AccountStatusBroadcastReceiver: " + action);
      if ("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action)) {
        boolean isSuccessful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS", false);
        String errorMessage = intent.getStringExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS_MSG");
        onAccountActivationStatusUpdated(isSuccessful, errorMessage);
      } else if ("com.valsaro.vvm.intent.action.ENABLEMENT_STATUS_UPDATED".equals(action)) {
        boolean isSuccessful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ENABLEMENT_STATUS", false);
        onAccountEnablementStatusUpdated(isSuccessful);
      } else if ("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED".equals(action)) {
        boolean isSuccessful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS", false);
        String errorMessage = intent.getStringExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG");
        onSubscribeUserCompleted(isSuccessful, errorMessage);
      } else if ("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED".equals(action)) {
        boolean isSuccessful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS", false);
        String errorMessage = intent.getStringExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG");
        onUnsubscribeUserCompleted(isSuccessful, errorMessage);
      } else if ("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED".equals(action)) {
        boolean isSuccessful = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS", false);
        String errorMessage = intent.getStringExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS_MSG");
        onAddVvmSocCompleted(isSuccessful, errorMessage);
      } else if ("com.valsaro.vvm.intent.action.ACCOUNT_STATUS_NEW".equals(action)) {
        onAccountStatusNew();
      } else if ("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS_COMPLETED".equals(action)) {
        boolean putSuccess = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.VM2E_STATUS", false);
        String errorMessage = intent.getStringExtra("com.valsaro.vvm.intent.extra.VM2E_MSG");
        onVm2ePutCompleted(putSuccess, errorMessage);
      }
    }
  }
}

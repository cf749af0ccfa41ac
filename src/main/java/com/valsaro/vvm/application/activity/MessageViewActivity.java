/*
 * Shows inbox messages from the VVM content provider one per page in a ViewPager, fed by a
 * CursorLoader whose query uses the sort order and inbox mode from the launching intent. onCreate
 * wires the pager, its two arrow buttons and a page-change listener. onLoadFinished then hands the
 * cursor to MessagePagerAdapter and picks the starting page: either the intent's position, or the
 * row whose _id matches a message ID from a LISTEN or VIEW action. Each page change runs through
 * onMessageSelected, which logs analytics, updates the counter and arrows, marks the message read
 * and rebuilds the action bar. Delete, lock and menu actions all read the MessageInfo of the
 * fragment at mCurrentPosition, so that field must stay in step with the pager.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.audio.AudioController;
import com.valsaro.vvm.application.permissions.ResultListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Message viewer activity.
 * This activity displays a swipeable list of message view fragments.
 * The master Activity maintains the common state, i.e. top bar with
 * selected item label and navigation arrows.
 */
public class MessageViewActivity extends BaseVVMServiceProfileRetryActivity implements LoaderManager.LoaderCallbacks<Cursor>, MessagePagerAdapter.UpdateFinishedListener {
    private final static String TAG = "MessageViewActivity";
    /**
     * Intent extra keys read in onCreate. EXTRA_MESSAGE_INFO carries an int start position, not a
     * message object. EXTRA_MESSAGE_ID is read only for the LISTEN and VIEW actions.
     */
    public final static String EXTRA_MESSAGE_ID = "com.valsaro.vvm.intent.extra.MESSAGE_ID";
    public final static String EXTRA_MESSAGE_INFO = "com.valsaro.vvm.intent.extra.MESSAGE_INFO";
    public final static String EXTRA_SORT_ORDER = "com.valsaro.vvm.intent.extra.SORT_ORDER";
    public final static String EXTRA_INBOX = "com.valsaro.vvm.intent.extra.INBOX";
    /**
     * Content URI that the loader queries; deleteMessage builds the same Inbox path itself rather
     * than reusing this field.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    /**
     * Cursor last delivered by the loader; it is set to null in onLoaderReset, and checkTip reads
     * its row count.
     */
    private Cursor mCursor;
    private ViewPager mPager;
    private MessagePagerAdapter mPagerAdapter;
    /**
     * Start page taken from the intent, 0 when absent; it only seeds mCurrentPosition.
     */
    private int mInitialPosition;
    /**
     * Pager index that every action handler treats as the open message. onMessageSelected updates
     * it only after the analytics calls, which compare the new page against the old value.
     * onLoadFinished overwrites it when a requested message ID is found.
     */
    private int mCurrentPosition;
    private TextView mPageCounter;
    /**
     * True only when a LISTEN intent asks for auto-play; processedAutoPlay clears it, so playback
     * starts at most once per launch.
     */
    private boolean mAutoPlay = false;
    /**
     * Message ID to open first, or -1 for none. It is reset to -1 after the first search so that
     * later loads keep the current page.
     */
    private long mMessageId = -1;
    private String mSortOrder;
    /**
     * Inbox mode handed to VoiceMailInboxHelper.getSelectionArguments to fill the IMPORTED filter
     * of the loader query.
     */
    private InboxMode mInboxMessagesSelection;
    /**
     * False until the first successful load. While false, reportEvent and reportNavigationEvent do
     * nothing, so the initial jump to the start page is not logged as user navigation.
     */
    private boolean mIsInit = false;
    /**
     * The open options dialog, or null; every item click and the background tap dismiss it and
     * reset it to null. deleteMessage will not show its dialog while this one is showing.
     */
    private Dialog optionsMenu;
    /**
     * Set by either arrow button and cleared by reportNavigationEvent, which uses it to log
     * "button" instead of "swipe".
     */
    private boolean mNavigationButtonClicked = false;
    /**
     * True from an arrow click until the pager's scroll state returns to idle; arrow clicks in
     * between are dropped.
     */
    private boolean mIgnoreNavigationRequest = false;
    /**
     * Pending delete confirmation, or null. Both dialog buttons and onDestroy reset it, and
     * showOptionsMenu checks it before showing the menu.
     */
    private AlertDialog deleteDialog;
    private Toast toastDialog;
    private ImageButton mBtnNext = null;
    private ImageButton mBtnPrev = null;

    /**
     * Builds the intent without an action, so onCreate leaves mMessageId at -1 and opens the page
     * at initialPosition in the given sort order and inbox mode.
     */
    public static void actionViewMessage(Context context, int initialPosition, String sortOrder, InboxMode inboxMode) {
        final Intent intent = new Intent(context, MessageViewActivity.class);
        intent.putExtra(MessageViewActivity.EXTRA_MESSAGE_INFO, initialPosition);
        intent.putExtra(MessageViewActivity.EXTRA_SORT_ORDER, sortOrder);
        intent.putExtra(MessageViewActivity.EXTRA_INBOX, inboxMode);
        context.startActivity(intent);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VVMLog.d(TAG, "onCreate");
        Intent intent = getIntent();
        // A LISTEN action supplies a message ID plus an optional auto-play flag, and a VIEW action
        // supplies only the ID. Any other action keeps mMessageId at -1.
        if ("com.valsaro.vvm.intent.action.LISTEN".equals(intent.getAction())) {
            mMessageId = intent.getLongExtra(MessageViewActivity.EXTRA_MESSAGE_ID, -1);
            mAutoPlay = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.AUTO_PLAY", false);
        }
        else if("com.valsaro.vvm.intent.action.VIEW".equals(intent.getAction())) {
            mMessageId = intent.getLongExtra(MessageViewActivity.EXTRA_MESSAGE_ID, -1);
        }
        VVMLog.d(TAG, "mMessageId: " + mMessageId);
        mInitialPosition = intent.getIntExtra(EXTRA_MESSAGE_INFO, 0);
        mCurrentPosition = mInitialPosition;
        mSortOrder = intent.getStringExtra(EXTRA_SORT_ORDER);
        mInboxMessagesSelection = (InboxMode) intent.getSerializableExtra(EXTRA_INBOX);
        // Loader id 0 starts the query. savedInstanceState is passed as the loader args, but
        // onCreateLoader ignores its bundle. Results come back in onLoadFinished.
        getSupportLoaderManager().initLoader(0, savedInstanceState, this);
        setTitle(R.string.message_view_title);

        setContentView(R.layout.message_view_v2);
        mPageCounter = (TextView)findViewById(R.id.message_counter);
        mPageCounter.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));

        // The adapter starts with a null cursor and is filled by swapCursor in onLoadFinished. The
        // activity is passed twice; it implements MessagePagerAdapter.UpdateFinishedListener,
        // whose onUpdateFinished rebuilds the action bar.
        mPagerAdapter = new MessagePagerAdapter(getSupportFragmentManager(), null, this, this);
        // Instantiate a ViewPager and a PagerAdapter.

        mPager = (ViewPager)findViewById(R.id.message_pager);
        mBtnNext = (ImageButton)findViewById(R.id.message_next);
        mBtnPrev = (ImageButton)findViewById(R.id.message_previous);
        // mBtnNext moves to the current item minus one, toward index 0, which is why
        // onMessageSelected hides it on page 0.
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prevent quick click
                if (mIgnoreNavigationRequest)
                    return;
                // The click is locked out and the current player paused before the page moves; the
                // idle scroll state later unpauses whichever fragment is then current and
                // re-enables clicks.
                mIgnoreNavigationRequest = true;
                mNavigationButtonClicked = true;
                MessageViewFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if (fragment != null) {
                    fragment.setPlayerPaused(true);
                }
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });
        // mBtnPrev moves to the current item plus one and is hidden on the last page.
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prevent quick click
                if (mIgnoreNavigationRequest)
                    return;
                mIgnoreNavigationRequest = true;
                mNavigationButtonClicked = true;
                MessageViewFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if (fragment != null) {
                    fragment.setPlayerPaused(true);
                }
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int arg2) {
               //empty
            }
            // Fires for swipes, arrow clicks and programmatic setCurrentItem calls alike; all of
            // them go through onMessageSelected.
            public void onPageSelected(int position) {
                onMessageSelected(position);
            }
            public void onPageScrollStateChanged(int state) {
                // Only the idle state matters here: the page has settled, so the fragment now
                // current may resume playback and the arrows accept clicks again.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    MessageViewFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                    if (fragment != null) {
                        fragment.setPlayerPaused(false);
                    }
                    mIgnoreNavigationRequest = false;
                }
            }
        });
        // The adapter is attached after the listener, but it has no cursor yet, so no message page
        // exists until the loader finishes.
        mPager.setAdapter(mPagerAdapter);
    }
    /**
     * Order matters here. reportEvent logs the outgoing message at the old mCurrentPosition, and
     * reportNavigationEvent compares the new position with the old one. Both must therefore run
     * before mCurrentPosition is assigned. For example, moving from page 2 to 3 logs "next" for
     * the new page and "Browser_Message" for page 2.
     */
    private void onMessageSelected(int position) {
        reportEvent();
       reportNavigationEvent(position);
        mCurrentPosition = position;
        final int count = mPagerAdapter.getCount();
        VVMLog.d(TAG, "Page "+getCurrentMessageId()+" selected");

        // The counter is 1-based: position 0 of 5 messages is formatted with message_counter as 1
        // and 5.
        String pageCount = getString(R.string.message_counter,(mCurrentPosition+1),count);
        mPageCounter.setText(pageCount);
        // Arrows are hidden at the edges: mBtnNext on page 0 and mBtnPrev on the last page,
        // count-1.
        mBtnNext.setVisibility(mCurrentPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        mBtnPrev.setVisibility(mCurrentPosition == count-1 ? View.INVISIBLE : View.VISIBLE);

        mBtnNext.setContentDescription(getString(R.string.message_next));
        mBtnPrev.setContentDescription(getString(R.string.message_previous));

        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        MessageInfo msgInfo = null;
        if (fragment != null) {
            msgInfo = fragment.getMessageInfo();
        }
        if (msgInfo != null) {
            // onMessageSelected does't mean that it was not properly read, so enable mark as read
            msgInfo.canBeMarkedAsRead = true;
        }
        markCurrentRead();
        setUpMessageViewActionBar();
    }

    //==============================================================================================
    // Action Bar set up
    //==============================================================================================
    private int getLockIcon() {
        // A locked message shows the actionbar_unlock drawable, and an unlocked one shows
        // actionbar_lock.
        return getLockStatus() ? R.drawable.actionbar_unlock : R.drawable.actionbar_lock;
    }
    /**
     * A locked message only gets the warning toast. Otherwise the player is paused before the
     * confirmation dialog appears, and deleteMessage runs only when both the message ID and the
     * MessageInfo exist.
     */
    private void deleteCurrentMessage() {
        String messageId = getCurrentMessageId();
        VVMLog.d(TAG, "Delete current message, my message ID is "+messageId);
        if (getLockStatus()) {
            showLockWarning();
            return;
        }

        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        MessageInfo msgInfo = null;
        if (fragment != null) {
            fragment.pausePlayer();
            msgInfo = fragment.getMessageInfo();
        }
        if (messageId != null && msgInfo != null) {
            deleteMessage(messageId, msgInfo.isImported);
        }
    }

    //==============================================================================================
    // Activity Life Cycle
    //==============================================================================================
    @Override
    protected void onPause() {
        // The activity stays registered with the shared AudioController only while resumed;
        // onResume registers it again.
        super.onPause();
        AudioController controller = AudioController.getInstance(this);
        controller.unregisterActivity(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        //clean up all actionable notification which might be shown for current message
        VVMNotification.actionDismissMessageNotification(this);
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            clearSystemNotificationsForMessage(fragment.getMessageInfo());
        }
        setUpMessageViewActionBar();
       AudioController controller = AudioController.getInstance(this);
        controller.registerActivity(this);
        boolean isConnected = Preferences.getPreferences(this).getBTHeadsetConnected();
        //in case if user already had registered manually, but state has changed
        controller.setBluetoothHeadsetConnected(isConnected);
    }

    //==============================================================================================
    // Action Bar set up
    //==============================================================================================
    public void setUpMessageViewActionBar() {
        VVMLog.d(TAG, "setUpMessageViewActionBar");
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        MessageInfo msgInfo = null;
        if (fragment != null) {
            msgInfo = fragment.getMessageInfo();
        }
        if (msgInfo != null) {
            setUpVoicemailActionBar(msgInfo);
        }
    }
    private void setUpVoicemailActionBar(MessageInfo msgInfo) {
        VVMLog.d(TAG, "setUpVoicemailActionBar");
        ActionBarHelper actionBarHelper = getActionBarHelper();

        View actionbar = actionBarHelper.getActionBar();
        // The message-view action bar layout is installed only when no custom bar exists or the
        // existing one has a different view id; a second lookup then picks up the new view.
        if((actionbar == null) || (actionbar.getId() != R.id.message_view_action_bar)) {
            actionBarHelper.setUpMessageViewActionbar();
            actionbar = actionBarHelper.getActionBar();
        }
        if(actionbar == null) return;

        // Listeners are replaced on each call and capture the msgInfo of this moment, so this
        // method must be called again after every page change.
        addActionbarDeleteButton(actionbar, msgInfo);
        addActionbarLockButton(actionbar);
        addActionbarOptionsButton(actionbar, msgInfo);
    }
    /**
     * The captured msgInfo is used only for the log line; the deletion itself looks up the current
     * page when the click happens.
     */
    private void addActionbarDeleteButton(View actionbarView, final MessageInfo msgInfo) {
        View deleteButton = actionbarView.findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setContentDescription(getString(R.string.menu_delete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (msgInfo != null) {
                        VVMLog.d(TAG, "Delete message " + msgInfo.messageUid);
                    }
                    deleteCurrentMessage();
                }
            });
        }
    }
    private void addActionbarLockButton(View actionbarView) {
        final ImageButton lockButton = (ImageButton)actionbarView.findViewById(R.id.lockButton);
        if (lockButton != null) {
            int lockContentDescId = (getLockStatus() ? R.string.menu_unlock : R.string.menu_lock);
            lockButton.setContentDescription(getString(lockContentDescId));

            lockButton.setImageResource(getLockIcon());
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> logParams = new HashMap<>();
                    logParams.put("method", "message view");
                    // changeLockState toggles the lock and rebuilds the action bar. The icon and
                    // descriptions are then re-read from getLockStatus, so they reflect the
                    // fragment's updated locked flag.
                    changeLockState();
                    VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Lock message " + logParams);
                    ExternalLogger.logEvent("Lock message", logParams);
                    lockButton.setImageResource(getLockIcon());
                    int contentDescriptionId = getLockStatus() ? R.string.menu_unlock : R.string.menu_lock;
                    lockButton.setContentDescription(getString(contentDescriptionId));
                    String lockDescription;
                    if (getLockStatus()) {
                        lockDescription = getResources().getString(R.string.lock_status_locked);
                    } else {
                        lockDescription = getResources().getString(R.string.lock_status_unlocked);
                    }
                    // The new state is spoken for accessibility users, since the icon change alone
                    // is not announced.
                    VoicemailsUtility.announceVoiceDescription(MessageViewActivity.this, lockDescription);
                }
            });
        }

    }

    private void addActionbarOptionsButton(View actionbarView, final MessageInfo msgInfo) {
        final View moreOptionsView = actionbarView.findViewById(R.id.menuButton);
        if (moreOptionsView != null) {
            moreOptionsView.setContentDescription(getString(R.string.menu_more));
            moreOptionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptionsMenu(msgInfo);
                    removeFocusFromView(moreOptionsView);
                }
            });
        }
    }

    /**
     * Creates a new full-screen dialog with a transparent background on each call. It is shown
     * only when no delete confirmation is visible, but its item listeners are wired either way.
     */
    private void showOptionsMenu(final MessageInfo msgInfo) {
        optionsMenu = new Dialog(this);
        optionsMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsMenu.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        optionsMenu.setContentView(R.layout.menu_message_view);
        optionsMenu.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (deleteDialog == null || !deleteDialog.isShowing()) {
            optionsMenu.show();
            VoicemailsUtility.announceVoiceDescription(
                    this,
                    getString(R.string.accessibility_description_menu_more_options));
        }
        // Tapping outside the menu items dismisses the dialog and clears the field so that later
        // checks see no open menu.
        View background = optionsMenu.findViewById(R.id.dialogBackground);
        if (background != null) {
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (optionsMenu != null) {
                        optionsMenu.dismiss();
                        optionsMenu = null;
                    }
                }
            });
        }
        // Forward, save and copy apply only to voice messages; for any other type those items and
        // their dividers are hidden. Settings is added in both cases.
        if(msgInfo!= null && msgInfo.type==MessageInfo.Type.VOICE_MESSAGE) {
            addForwardOption(msgInfo);
            addSaveMessageOption(msgInfo);
            addCopyTextOption(msgInfo);
        } else {
            // Hide inactive menu items
            View forward = optionsMenu.findViewById(R.id.menuForward);
            View forwardDivider = optionsMenu.findViewById(R.id.forward_divider);
            View saveMessage = optionsMenu.findViewById(R.id.menuSaveMessage);
            View saveMessageDivider = optionsMenu.findViewById(R.id.save_message_divider);
            View copyText = optionsMenu.findViewById(R.id.menuCopyText);
            View copyTextDivider = optionsMenu.findViewById(R.id.copy_text_divider);

            if (forward != null) {
                forward.setVisibility(View.GONE);
            }
            if (forwardDivider != null) {
                forwardDivider.setVisibility(View.GONE);
            }
            if (saveMessage != null) {
                saveMessage.setVisibility(View.GONE);
            }
            if (saveMessageDivider != null) {
                saveMessageDivider.setVisibility(View.GONE);
            }
            if (copyText != null) {
                copyText.setVisibility(View.GONE);
            }
            if (copyTextDivider != null) {
                copyTextDivider.setVisibility(View.GONE);
            }
        }
        addSettingsOption();
    }
    private void addForwardOption(final MessageInfo msgInfo) {
        TextView view = (TextView)optionsMenu.findViewById(R.id.menuForward);
        view.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.dismiss();
                optionsMenu = null;
                // The file name joins the caller number and message date with an .amr extension; a
                // number 5551234 with date value 1000 gives "5551234_1000.amr".
                String filename = msgInfo.phoneNumber+"_"+msgInfo.date+".amr";
                String transcribedText = null;
                // The transcription travels with the audio only when one exists; otherwise null is
                // passed.
                if (msgInfo.transcribedTextAvailable) {
                    transcribedText = msgInfo.text;
                }
                ResultListener<Void> listener = new ResultListener<Void>() {
                    @Override
                    public void onException(Exception e) {
                        VVMLog.e(TAG, "Error forwarding message: ", e);
                        Utility.handleForwardToException(MessageViewActivity.this, e);
                    }
                    @Override
                    public void onResult(Void aVoid) {
                        // empty
                    }
                };
                // Errors come back through the listener's onException and are handed to
                // Utility.handleForwardToException; success needs no action here.
                Utility.saveFileToMediaStore(
                        MessageViewActivity.this, filename,
                        msgInfo.attachmentUri, transcribedText,
                        msgInfo.phoneNumber, listener);
                Map<String, String> logParams = new HashMap<>();
                logParams.put("method", "message view");
                ExternalLogger.logEvent("Forward voicemail", logParams);
                VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Forward voicemail " + logParams);
            }
        });
    }
    private void addSaveMessageOption(final MessageInfo msgInfo) {
        TextView view = (TextView)optionsMenu.findViewById(R.id.menuSaveMessage);

        view.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.dismiss();
                optionsMenu = null;
                Map<String, String> logParams = new HashMap<>();
                logParams.put("method", "message view");


                // The save action hands the attachment URI to CopyToActivity under "vm_uri".
                // logParams appears only in the debug log, since logEvent is called without it.
                Intent intent = new Intent(MessageViewActivity.this, CopyToActivity.class);
                intent.putExtra("vm_uri", msgInfo.attachmentUri);
                startActivity(intent);

                VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Save message " + logParams);
                ExternalLogger.logEvent("Save message");
            }
        });
    }
    private void addCopyTextOption(final MessageInfo msgInfo) {
        TextView view = (TextView)optionsMenu.findViewById(R.id.menuCopyText);
        view.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        // The item and its divider are shown only when a transcription exists, so the click below
        // always has text to copy.
        view.setVisibility(msgInfo.transcribedTextAvailable ? View.VISIBLE : View.GONE);
        View divider = optionsMenu.findViewById(R.id.copy_text_divider);
        divider.setVisibility(msgInfo.transcribedTextAvailable ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.dismiss();
                optionsMenu = null;
                VVMLog.d("VVM_Analytics", "MessageViewActivity.java: Copy text selected");
                ExternalLogger.logEvent("Copy text selected");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Puts the transcription text on the system clipboard through the older setText
                // call.
                clipboard.setText(msgInfo.text);
            }
        });
    }
    private void addSettingsOption() {
        TextView view = (TextView)optionsMenu.findViewById(R.id.menuSettings);
        view.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.dismiss();
                optionsMenu = null;
                Intent intent = new Intent(MessageViewActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed so that no window outlives the activity. reportEvent logs the
        // last message viewed, and pager listeners are removed so that no page callback reaches
        // the destroyed activity.
        super.onDestroy();
        VVMLog.d("VVM_Analytics", "MessageViewActivity.java:onDestroy");
        if (optionsMenu != null) {
            optionsMenu.dismiss();
            optionsMenu = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        reportEvent();
        if (mPager != null) {
            mPager.clearOnPageChangeListeners();
        }
    }
    @Override
    protected void onStop() {
        // Ends the analytics session that onStart opened, so sessions follow the visible lifetime
        // of the activity.
        super.onStop();
        VVMLog.d("VVM_Analytics", "MessageViewActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Defaults to newest first ("DATE DESC") when the intent gave no sort order. The IMPORTED
        // filter value comes from the inbox mode.
        String order = mSortOrder == null ? "DATE DESC" : mSortOrder;
        return new CursorLoader(this, MESSAGE_URI, null, "IMPORTED = ?", VoiceMailInboxHelper.getSelectionArguments(mInboxMessagesSelection), order);
    }
    /**
     * Checks the lock again, since this method is public. Imported messages get a different
     * confirmation text. The dialog is built every time, even when it is not shown.
     */
    public void deleteMessage(final String messageUid, boolean isImported) {
        if (messageUid == null) return;
        if (getLockStatus()) {
            showLockWarning();
            return;
        }
        CharSequence deleteText;
        if (isImported) {
            deleteText = getText(R.string.deleteVoicemailDialog_text_restored);
        } else {
            deleteText = getText(R.string.deleteVoicemailDialog_text);
        }

        deleteDialog = new ConfirmationDialogBuilder(this)
                .setTitle(getText(R.string.deleteVoicemailDialog_title))
                .setMessage(deleteText)
                .setPrimaryButtonClickListener(() -> {
                    deleteDialog = null;
                    if (getLockStatus()) {
                        showLockWarning();
                        return;
                    }
                    MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
                    if (fragment != null) {
                        fragment.releasePlayer();
                    }
                    Uri uri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
                    getContentResolver().delete(uri, "MSG_ID = ?", new String[]{messageUid});

                    finish();
                })
                .setSecondaryButtonClickListener(() -> deleteDialog = null)
                .create();
        // While the options menu is showing, the dialog is created and stored but not displayed.
        if (optionsMenu == null || !optionsMenu.isShowing()) {
            deleteDialog.show();
        }
    }
    private void showLockWarning() {
        toastDialog = Toast.makeText(MessageViewActivity.this, getString(R.string.delete_unlock_alert), Toast.LENGTH_SHORT);
        toastDialog.show();
    }

    /**
     * Returns null before the adapter exists or when the pager has not built a fragment for the
     * current position.
     */
    public MessageInfo getCurrentMessageInfo() {
        if(mPagerAdapter == null) return null;
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            return fragment.getMessageInfo();
        }
        return null;
    }

    public String getCurrentMessageId() {
        if(mPagerAdapter == null) return null;
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            MessageInfo msgInfo = fragment.getMessageInfo();
            if (msgInfo != null) {
                return msgInfo.messageUid;
            }
        }
        return null;
    }
    /**
     * Lookup by message ID is delegated to the adapter; returns null before the adapter exists.
     */
    public MessageViewFragment getFragmentWithId(String id) {
        if(mPagerAdapter == null) return null;
        return mPagerAdapter.getFragmentWithId(id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        mCursor = data;
        if (mCursor.getCount() == 0) {
            VVMLog.d(TAG, "onLoadFinished: cursor count is zero. Closing the activity...");
            if (mMessageId >= 0) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
            finish();
            return;
        }
        //select, which view to display (if given) in case of push notification
        if (mMessageId >= 0) {
            boolean isMsgSelected = false;
            VVMLog.d(TAG, "Searching for message ID: " + mMessageId);
            // Scans every row without stopping at a match, so if an _id appears twice the later
            // row wins. Rows with IDs 7, 12, 3 and a request for 12 give position 1.
            int idIndex = mCursor.getColumnIndex("_id");
            if (idIndex >= 0) {
                //find id to be displayed first
                mCursor.moveToPosition(-1);
                while (mCursor.moveToNext()) {
                    long id = mCursor.getLong(idIndex);
                    if (id == mMessageId) {
                        mCurrentPosition = mCursor.getPosition();
                        isMsgSelected = true;
                    }
                }
            }
            //clean message id, we should display it now
            mMessageId = -1;
            // A requested message that is not in this inbox selection sends the user to
            // SettingsActivity and closes the viewer.
            if (!isMsgSelected) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }
        checkTip();
        mPagerAdapter.swapCursor(mCursor);
        VVMLog.d(TAG, "Loader finished, set page to " + mCurrentPosition);
        // Builds the target page right away so that getFragment returns it for markCurrentRead and
        // the action bar below.
        if (mPagerAdapter.getFragment(mCurrentPosition) == null){
            mPagerAdapter.instantiateItem(mPager, mCurrentPosition);
        }

        // Jumps without animation. On the first load mIsInit is still false, so any onPageSelected
        // it triggers skips the analytics.
        mPager.setCurrentItem(mCurrentPosition, false);
        mIsInit = true;
        // At position 0 the pager item does not change, so onPageSelected does not fire; marking
        // read and arrow visibility are done here instead.
        if (mCurrentPosition == 0) {
            markCurrentRead();
            mBtnNext.setVisibility(View.INVISIBLE);
            mBtnPrev.setContentDescription(getString(R.string.message_previous));
        }
        int count = mPagerAdapter.getCount();
        String pageCount = getString(R.string.message_counter, (mCurrentPosition+1),count);
        mPageCounter.setText(pageCount);

        setUpMessageViewActionBar();
        ((TextView)findViewById(R.id.message_loading)).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops every reference to the old cursor so the adapter no longer reads from it.
        mCursor = null;
        mPagerAdapter.swapCursor(null);
    }
    /**
     * The stored ID is taken from the trial-ending setting first and otherwise from the
     * trial-ended one. It is compared as a decimal string, so 42 matches messageUid "42". A match
     * cancels TRIAL_NOTIF and clears both flags. msgInfo must not be null.
     */
    private void clearSystemNotificationsForMessage(MessageInfo msgInfo) {
        //get message id
        long messageId = -1;
        if (Preferences.getPreferences(this).isTrialEndingNotificationShown()) {
            messageId = Preferences.getPreferences(this).getLastTrialEndingVoicemailId();
        } else if (Preferences.getPreferences(this).isTrialEndedNotificationShown()){
            messageId = Preferences.getPreferences(this).getLastTrialEndedVoicemailId();
        }
        //any message id could be stored, but is it the current message?
        if (messageId >= 0 && Long.toString(messageId).equals(msgInfo.messageUid)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // clear the trial notification
            notificationManager.cancel(VVMConstants.TRIAL_NOTIF);
            Preferences.getPreferences(this).setIsTrialEndingNotificationShown(false);
            Preferences.getPreferences(this).setIsTrialEndedNotificationShown(false);
        }
    }
    /**
     * An unread fax is marked read as soon as it is shown. An unread voice message is marked only
     * when it has a transcription and canBeMarkedAsRead is set. Trial notifications are checked
     * for every message, and below API 17 the content descriptions are also refreshed.
     */
    private void markCurrentRead() {
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            MessageInfo msgInfo = fragment.getMessageInfo();
            if (msgInfo.messageUid != null && msgInfo.unread) {
                 if (msgInfo.type == MessageInfo.Type.FAX_MESSAGE) {
                    VVMLog.d(TAG, "mark fax message read, messageId = " + msgInfo.messageUid);
                    VoicemailsUtility.markMessageRead(getApplicationContext(), msgInfo);
                }
                 else if (msgInfo.transcribedTextAvailable) {
                        VVMLog.d(TAG, "Mark current read, messageId = " + msgInfo.messageUid);
                    if (msgInfo.canBeMarkedAsRead) {
                        VoicemailsUtility.markMessageRead(getApplicationContext(), msgInfo);
                    }
                }
            }
            clearSystemNotificationsForMessage(msgInfo);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setPageContentDescription(mCurrentPosition);
        }
    }
    /**
     * Toggles the lock through VoicemailsUtility, then passes the fragment the inverse of
     * msgInfo.locked as read after that call. Finally it rebuilds the action bar so the lock
     * button matches.
     */
    private void changeLockState() {
        if (mPagerAdapter == null) {
            return;
        }
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            MessageInfo msgInfo = fragment.getMessageInfo();
            if (msgInfo.messageUid != null) {
                VoicemailsUtility.toggleMessageLock(getApplicationContext(), msgInfo);
                fragment.setLockState(!msgInfo.locked);
           }
        }
        setUpMessageViewActionBar();
    }
    /**
     * Reports unlocked when the adapter, the fragment or its MessageInfo is missing, so delete is
     * not blocked before loading.
     */
    private boolean getLockStatus() {
        if (mPagerAdapter == null) return false;
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            MessageInfo msgInfo = fragment.getMessageInfo();
            return msgInfo != null && msgInfo.locked;
        }
        return false;
    }
    /**
     * Read by the fragments to decide whether to start playback on their own.
     */
    public boolean shouldAutoPlay() {
        return mAutoPlay;
    }

    /**
     * Clears the flag so auto-play happens once, and logs that playback came from an actionable
     * notification.
     */
    public void processedAutoPlay() {
        mAutoPlay = false;
        VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Listen from Actionable Notification");
        ExternalLogger.logEvent("Listen from Actionable Notification");
    }
    @Override
    public void onUpdateFinished() {
        VVMLog.d(TAG, "Update finished, attach player to current fragment");
        setUpMessageViewActionBar();
    }
    /**
     * Shows tip 1 only when there is more than one message to swipe through and that tip has not
     * been shown before.
     */
    private void checkTip() {
        //show tip about multiple voicemail messages (list/browser view)
        if (!TutorialActivity.isTipShown(this, 1) && mCursor != null && mCursor.getCount() > 1 ) {
            TutorialActivity.actionTutorial(this, 1);
        }
    }
    @Override
    protected void onStart() {
        // Opens the analytics session with the key from VVMConstants; onStop closes it.
        super.onStart();
        VVMLog.d("VVM_Analytics", "MessageViewActivity.java:onStart start session");
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }
    /**
     * A higher index than the old mCurrentPosition is logged as "next", whichever control caused
     * it. The button flag is cleared after each report, so a later swipe is logged as "swipe".
     */
    private void reportNavigationEvent(int position) {
        if (mIsInit) {
            Map<String, String> articleParams = new HashMap<>();
            String direction = position > mCurrentPosition ? "next" : "previous";
            String method = mNavigationButtonClicked ? "button" : "swipe";

            articleParams.put("direction", direction);
            articleParams.put("method",method);
            VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Message navigation " + articleParams);
            ExternalLogger.logEvent("Message navigation", articleParams);
            mNavigationButtonClicked = false;
        }
    }
    /**
     * Skips logging before the first load or when the position is outside the adapter range.
     * Otherwise it logs the subscription flag and whether the current fragment was played, with
     * "no" when no fragment exists.
     */
    private void reportEvent(){
        if (!mIsInit || mCurrentPosition <= -1 || mCurrentPosition >= mPagerAdapter.getCount()) {
            return;
        }
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        boolean played = fragment != null && fragment.isPlayed();
        //Message_played-Yes, No
        Map<String,String> params = new HashMap<>();
        String parameter1 = Preferences.getPreferences(this).isPVMSubscribed() ? "yes" : "no";
        params.put("Subscribe_VM2T",parameter1);
        String parameter2 = played ? "yes" : "no";
        params.put("Message_played",parameter2);
        VVMLog.d("VVM_Analytics", "MessageViewActivity.java:reportEvent Browser_Message " + params);
        //BROWSER SCREEN – MESSAGE
        //Subscribe_VM2T-Yes, No
        ExternalLogger.logEvent("Browser_Message", params);
    }
    /**
     * Every key is forwarded to the current fragment first. The menu key also clicks the options
     * button in the custom action bar. The super result is always returned, so no key is consumed
     * here.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            fragment.onKeyEvent(keyCode);
        }
        switch (keyCode){
            //open options on menu button press
            case KeyEvent.KEYCODE_MENU:
                VVMLog.d(TAG, "Device menu button pressed. Open custom options menu");
                ViewGroup actionBarView = (ViewGroup)getActionBar().getCustomView();
                View optionsButton = null;
                if (actionBarView != null) {
                    optionsButton = actionBarView.findViewById(R.id.menuButton);
                }
                if (optionsButton != null) {
                    optionsButton.performClick();
                }
        }
        return super.onKeyDown(keyCode, event);
	}
    /**
     * Workaround for Android version < 4.2. Sets content description for current and nearby MessageViewFragments
     * @param position fragment with such position will set description as well as nearby fragments
     */
    private void setPageContentDescription(int position) {
        MessageViewFragment fragment = mPagerAdapter.getFragment(position);
        if (fragment != null) {
            MessageInfo messageInfo = fragment.getMessageInfo();
            if (messageInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
                fragment.setVoicemailFragmentContentDescription(messageInfo, true);
            } else {
                fragment.setFaxFragmentContentDescription(messageInfo, true);
            }
        } else {
            VVMLog.d(TAG, "Fragment = null?? " + getCurrentMessageId() + " pos " + position);
        }
        if (position > 0) {
            fragment = mPagerAdapter.getFragment(position-1);
            if (fragment != null) {
                MessageInfo messageInfo = fragment.getMessageInfo();
                if (messageInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
                    fragment.setVoicemailFragmentContentDescription(messageInfo, false);
                } else {
                    fragment.setFaxFragmentContentDescription(messageInfo, false);
                }
            } else {
                VVMLog.d(TAG, "Fragment = null??  pos " + (position - 1));
            }
        }
        if (position < mPagerAdapter.getCount()) {
            fragment = mPagerAdapter.getFragment(position+1);
            if (fragment != null) {
                MessageInfo messageInfo = fragment.getMessageInfo();
                if (messageInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
                    fragment.setVoicemailFragmentContentDescription(messageInfo, false);
                } else {
                    fragment.setFaxFragmentContentDescription(messageInfo, false);
                }
            } else {
                VVMLog.d(TAG, "Fragment = null??  pos " + (position + 1));
            }
        }
    }
    /**
     * Only request code 0 that includes READ_CONTACTS triggers a refresh, whatever the grant
     * results are.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 &&
                Arrays.asList(permissions).contains(android.Manifest.permission.READ_CONTACTS)) {
            refreshMessageViewFragment();
        }
    }

    /**
     * Reloads the fragment for current messages
     * in order for view to update according to new permissions
     */
    private void refreshMessageViewFragment() {
        MessageViewFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .detach(fragment)
                    .attach(fragment)
                    .commitAllowingStateLoss();
        }
    }
}

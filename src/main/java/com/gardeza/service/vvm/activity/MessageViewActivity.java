/*
 * Shows voicemail and fax messages from the content provider's Inbox table one per page in a
 * swipeable pager, with previous/next buttons, a page counter and an action bar for delete, lock
 * and a pop-up options menu. A cursor loader fills the pager adapter, and onLoadFinished turns an
 * optional message id from the launching intent into a page position. Each page selection goes
 * through onMessageSelected, which logs analytics, updates the counter and buttons, marks the
 * message read and rebuilds the action bar. Almost every action works on the fragment at
 * mCurrentPosition, so that field must track the page on screen. The audio controller is
 * registered in onResume and unregistered in onPause.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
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
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.VVMNotification;
import com.gardeza.service.vvm.audio.AudioController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MessageViewActivity extends ActionBarActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        MessagePagerAdapter.UpdateFinishedListener {

    private static final String TAG = "MessageViewActivity";

    /**
     * Intent actions under which onCreate reads a message id; the listen action also reads the
     * auto-play flag.
     */
    private static final String ACTION_VIEW = "com.valsaro.vvm.intent.action.VIEW";
    private static final String ACTION_LISTEN = "com.valsaro.vvm.intent.action.LISTEN";

    private static final String EXTRA_MESSAGE_INFO = "com.valsaro.vvm.intent.extra.MESSAGE_INFO";
    private static final String EXTRA_SORT_ORDER = "com.valsaro.vvm.intent.extra.SORT_ORDER";
    private static final String EXTRA_AUTO_PLAY = "com.valsaro.vvm.intent.extra.AUTO_PLAY";
    private static final String EXTRA_FROM_NOTIF = "com.valsaro.vvm.intent.extra.FROM_NOTIF";
    private static final String EXTRA_MESSAGE_ID = "com.valsaro.vvm.intent.extra.MESSAGE_ID";

    /**
     * Callback from VVMViewPager for the first layout after a page change made while the pager had
     * no window.
     */
    private interface OnInitialPageCreatedListener {
        public void onInitialPageCreated();
    }

    // Notifies the listener on the first layout after a page was set while the view was detached.
    public static class VVMViewPager extends ViewPager {

        /**
         * Set when setCurrentItem runs with no window token, and cleared in onLayout as the
         * listener fires, so the callback runs once per detached page change.
         */
        private boolean mViewWasDetached = false;

        private OnInitialPageCreatedListener mOnInitialPageCreatedListener = null;

        public VVMViewPager(Context context) {
            super(context);
        }

        public VVMViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setCurrentItem(int item) {
            super.setCurrentItem(item);
            // A null window token means the pager is not attached to a window yet, so its pages
            // may not exist when onPageSelected fires.
            if (getWindowToken() == null) {
                mViewWasDetached = true;
            }
        }

        @Override
        public void setCurrentItem(int item, boolean smoothScroll) {
            super.setCurrentItem(item, smoothScroll);
            if (getWindowToken() == null) {
                mViewWasDetached = true;
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (mViewWasDetached && mOnInitialPageCreatedListener != null) {
                mViewWasDetached = false;
                mOnInitialPageCreatedListener.onInitialPageCreated();
            }
        }

        public void setOnInitialPageCreatedListener(OnInitialPageCreatedListener listener) {
            mOnInitialPageCreatedListener = listener;
        }
    }

    /**
     * Opens the viewer at a page index with an optional sort order; the intent has no action, so
     * onCreate leaves mMessageId at -1 and uses the index as the start position.
     */
    public static void actionViewMessage(Context context,int messageInfo,String sortOrder) {
        Intent i = new Intent(context, MessageViewActivity.class);
        i.putExtra(EXTRA_MESSAGE_INFO, messageInfo);
        i.putExtra(EXTRA_SORT_ORDER, sortOrder);
        context.startActivity(i);
    }

    /**
     * Content URI of the Inbox table; the loader queries it and deleteMessage deletes rows from
     * the same path.
     */
    private Uri MESSAGE_URI = Uri.withAppendedPath(
            VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");

    private MessagePagerAdapter mPagerAdapter;
    private VVMViewPager mPager;

    private TextView mPageCounter;

    private FrameLayout mAdView;
    private AlertDialog deleteDialog;
    private Dialog optionsMenu;
    private Toast toastDialog;
    /**
     * Latest cursor from the loader; checkTip reads its row count, and it is set to null when the
     * loader resets.
     */
    private Cursor mCursor;

    /**
     * Set only by the listen action and cleared by processedAutoPlay, so auto play happens at most
     * once per intent.
     */
    private boolean mAutoPlay = false;
    private boolean mFromNotif = false;
    /**
     * Row _id requested by the intent; -1 means none, and onLoadFinished sets it back to -1 after
     * its first search.
     */
    private long mMessageId = -1;

    private int mInitialPosition; // position of fragment to display initially
    private int mCurrentPosition; // position of the current fragment being displayed
    /**
     * False until the first load has set the page; until then reportEvent and
     * reportNavigationEvent send nothing, so the initial page selection is not counted as
     * navigation.
     */
    private boolean mIsInit = false;
    /**
     * Tells reportNavigationEvent whether the next page change came from a button or a swipe; it
     * is reset after each report.
     */
    private boolean mNavigationButtonClicked = false;
    /**
     * Blocks further button presses until the pager's scroll state becomes idle, so a quick double
     * tap moves only one page.
     */
    private boolean mIgnoreNavigationRequest = false;

    private String mSortOrder;

    private ImageButton mBtnNext = null;
    private ImageButton mBtnPrev = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        Intent intent = getIntent();
        // Only the two known actions read the message id; any other action, including none, keeps
        // the default -1.
        if (ACTION_LISTEN.equals(intent.getAction())) {
            mMessageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
            mAutoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
            mFromNotif = intent.getBooleanExtra(EXTRA_FROM_NOTIF, false);
        }
        else if (ACTION_VIEW.equals(intent.getAction())) {
            mMessageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
            mFromNotif = intent.getBooleanExtra(EXTRA_FROM_NOTIF, false);
        }

        Log.d(TAG, "mMessageId: " + mMessageId);

        // Start position defaults to 0 when no index extra is given; it may be replaced in
        // onLoadFinished by the position of mMessageId.
        mInitialPosition = getIntent().getIntExtra(EXTRA_MESSAGE_INFO, 0);
        mCurrentPosition = mInitialPosition;

        mSortOrder = intent.getStringExtra(EXTRA_SORT_ORDER);
        // savedInstanceState is passed as the loader args, but onCreateLoader does not read them.
        getSupportLoaderManager().initLoader(0, savedInstanceState, this);

        setTitle(R.string.message_view_title);

        setContentView(R.layout.message_view_v2);

        mPageCounter = (TextView) findViewById(R.id.message_counter);
        mPageCounter.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        // The adapter starts with a null cursor; it gets data only when onLoadFinished swaps in
        // the loaded cursor.
        mPagerAdapter = new MessagePagerAdapter(getSupportFragmentManager(), null, this, this);
        mPager = (VVMViewPager) findViewById(R.id.message_pager);
        mBtnNext = (ImageButton) findViewById(R.id.message_next);
        mBtnPrev = (ImageButton) findViewById(R.id.message_previous);

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Next moves to the lower index; onMessageSelected hides this button on page 0,
                // where there is nothing lower.
                if (!mIgnoreNavigationRequest) {
                    mIgnoreNavigationRequest = true;

                    // The player on the page being left is paused before the move; the idle scroll
                    // state unpauses the player on whichever page ends up current.
                    mNavigationButtonClicked = true;
                    // disable playback
                    MessageViewFragment mvf = mPagerAdapter.getFragment(mPager.getCurrentItem());
                    if (mvf != null) {
                        mvf.setPlayerPaused(true);
                    }
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
            }
        });

        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIgnoreNavigationRequest) {
                    mIgnoreNavigationRequest = true;
                    mNavigationButtonClicked = true;

                    // disable playback
                    MessageViewFragment mvf = mPagerAdapter.getFragment(mPager.getCurrentItem());
                    if (mvf != null) {
                        mvf.setPlayerPaused(true);
                    }

                    // Previous moves to the higher index; it is hidden on the last page.
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onMessageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs after both button moves and swipes finish, and is the only place
                // mIgnoreNavigationRequest is cleared.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // re-enable playback
                    MessageViewFragment mvf = mPagerAdapter.getFragment(mPager.getCurrentItem());
                    if (mvf != null) {
                        mvf.setPlayerPaused(false);
                    }

                    mIgnoreNavigationRequest = false;
                }
            }
        });

        // Runs onMessageSelected again after a first layout, when getFragment can return the
        // fragment that was null while the pager was detached.
        mPager.setOnInitialPageCreatedListener(new OnInitialPageCreatedListener() {
            @Override
            public void onInitialPageCreated() {
                Log.d(TAG, "onInitialPageCreated");
                onMessageSelected(mPager.getCurrentItem());
            }
        });

        mPager.setAdapter(mPagerAdapter);
        mAdView = (FrameLayout) findViewById(R.id.adview);

    }

    /**
     * Handles a page becoming current. The two report calls run before mCurrentPosition is
     * updated, so they see the page being left: e.g. moving from 2 to 3 logs the play state of
     * page 2 and the direction next.
     */
    private void onMessageSelected(int position) {
        reportEvent();
        reportNavigationEvent(position);
        mCurrentPosition = position;
        int pageCount = mPagerAdapter.getCount();
        Log.d(TAG, "Page " + getCurrentMessageId() + " selected");
        // Counter is 1-based: position 0 of 5 pages passes 1 and 5 to the format string.
        String counterValue = getString(R.string.message_counter,
                position + 1, pageCount);
        mPageCounter.setText(counterValue);
        mBtnNext.setVisibility(mCurrentPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        mBtnPrev.setVisibility(mCurrentPosition != (pageCount - 1) ? View.VISIBLE : View.INVISIBLE);
        mBtnNext.setContentDescription(getString(R.string.message_next));
        mBtnPrev.setContentDescription(getString(R.string.message_previous));
        MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
        MessageInfo msgInfo = null;
        if (mvf != null) {
            msgInfo = mvf.getMessageInfo();
        }
        if (msgInfo != null) {
            // Selecting a page allows a voicemail with a transcript to be marked read;
            // markCurrentRead checks this flag.
            msgInfo.canBeMarkedAsRead = true;
        }
        markCurrentRead();

        setUpMessageViewActionBar();
    }

    private int getLockIcon() {
        // Returns the unlock drawable while the current message is locked and the lock drawable
        // otherwise.
        return getLockStatus() ? R.drawable.actionbar_unlock : R.drawable.actionbar_lock;
    }

    private void deleteCurrentMessage() {
        String messageId = getCurrentMessageId();
        Log.d(TAG, "Delete current message, my message ID is " + messageId);
        // A locked message is never deleted; the user only gets a toast.
        if (getLockStatus()) {
            showLockWarning();
        } else {
            MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
            if (mvf != null) {
                // Playback is paused before the confirm dialog opens; the player is released only
                // when the deletion is confirmed.
                mvf.pausePlayer();
            }
            if (messageId != null) {
                deleteMessage(messageId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerActivity in onResume, so the audio controller holds the activity only
        // while it is in the foreground.
        AudioController.getInstance(this).unregisterActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VVMNotification.actionDismissMessageNotification(this);
        // On the first resume the pager has no fragments yet, so getFragment can return null and
        // the clearing step is skipped.
        MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
        if (mvf != null) {
            clearSystemNotificationsForMessage(mvf.getMessageInfo());
        }

        setUpMessageViewActionBar();

        AudioController audioController = AudioController.getInstance(this);
        audioController.registerActivity(this);

        // The stored Bluetooth headset state is passed to the controller on every resume.
        boolean isBtHeadsetConnected = Preferences.getPreferences(this).getBTHeadsetConnected();

        audioController.setBluetoothHeadsetConnected(isBtHeadsetConnected);
    }

    /**
     * Builds the action bar for the current message; it does nothing until the current fragment
     * has its MessageInfo.
     */
    public void setUpMessageViewActionBar() {
        Log.d(TAG, "setUpMessageViewActionBar");

    	MessageInfo msgInfo = null;
        MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
        if (mvf != null) {
            msgInfo = mvf.getMessageInfo();
        }

		if (msgInfo != null) {
	        setUpVoicemailActionBar(msgInfo);
		}
    }

    private void setUpVoicemailActionBar(final MessageInfo msgInfo) {
        Log.d(TAG, "setUpVoicemailActionBar");

        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.setUpMessageViewActionbar();
        View actionBarLayout = actionBarHelper.getActionBar();
        // The delete, lock and options buttons are wired only if the helper provides an action bar
        // layout; each button is also skipped if its view is missing from that layout.
        if(actionBarLayout != null) {
            addActionbarDeleteButton(actionBarLayout, msgInfo);
            addActionbarLockButton(actionBarLayout);
            addActionbarOptionsButton(actionBarLayout,msgInfo);
        }
    }

	
    private void addActionbarDeleteButton(View actionBarLayout,
			final MessageInfo msgInfo) {
        View deleteView = actionBarLayout.findViewById(R.id.deleteButton);
        if (deleteView != null) {
            deleteView.setContentDescription(getString(R.string.menu_delete));
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
			        // msgInfo is captured when the bar is built and used here only for logging;
			        // deleteCurrentMessage reads the current message again on click.
			        if(msgInfo != null) {

			            Log.d(TAG, "Delete message " + msgInfo.messageUid);
			        }
                    deleteCurrentMessage();
                }
            });
        }
	}

	
	private void addActionbarLockButton(View actionBarLayout) {

        final ImageButton lockButton = (ImageButton) actionBarLayout.findViewById(R.id.lockButton);
        if (lockButton != null) {
            // The description says unlock while the message is locked, matching the icon from
            // getLockIcon.
            lockButton.setContentDescription(getLockStatus() ? getString(R.string.menu_unlock)
                    : getString(R.string.menu_lock));
            lockButton.setImageResource(getLockIcon());
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("method", "message view");
                    // After changeLockState the lock status is read again, so icon and description
                    // show the new state.
                    changeLockState();
                    Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Lock message " + params);
                    FlurryAgent.logEvent("Lock message", params);
                    lockButton.setImageResource(getLockIcon());

                    lockButton.setContentDescription(getLockStatus() ? getString(R.string.menu_unlock) : getString(R.string.menu_lock));

                }
            });
        }
	}

	private void addActionbarOptionsButton(View actionBarLayout,
			final MessageInfo msgInfo) {


        View moreOptionsView = actionBarLayout.findViewById(R.id.menuButton);
        if (moreOptionsView != null) {
            moreOptionsView.setContentDescription(getString(R.string.menu_more));
            moreOptionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsMenu(msgInfo);
                }
            });
        }

	}

    /**
     * Builds a full-screen, untitled dialog with a transparent background from the menu layout;
     * tapping the background dismisses it.
     */
    private void showOptionsMenu(final MessageInfo msgInfo){
        optionsMenu = new Dialog(MessageViewActivity.this);

        optionsMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsMenu.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        optionsMenu.setContentView(R.layout.menu_message_view);
        optionsMenu.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        // The menu is not shown while the delete dialog is up, and deleteMessage makes the same
        // check the other way, so the two never show together.
        if(deleteDialog == null || !deleteDialog.isShowing())
        optionsMenu.show();

        View dialogBackground = optionsMenu.findViewById(R.id.dialogBackground);
        if(dialogBackground != null) {
            dialogBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsMenu.dismiss();
                }
            });
        }

        // Forward, save and copy are wired only for voice messages; for any other type, or with no
        // MessageInfo, those rows and their dividers are hidden and only settings stay.
        if(msgInfo != null && msgInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
            addForwardOption(msgInfo);
            addSaveMessageOption(msgInfo);
            addCopyTextOption(msgInfo);
        } else{
           View forwardOption =  optionsMenu.findViewById(R.id.menuForward);
           View forwardSeparator =  optionsMenu.findViewById(R.id.forward_divider);
           View saveMessageOption =  optionsMenu.findViewById(R.id.menuSaveMessage);
           View saveMessageSeparator =  optionsMenu.findViewById(R.id.save_message_divider);
           View copyTextOption =  optionsMenu.findViewById(R.id.menuCopyText);
           View copyTextSeparator =  optionsMenu.findViewById(R.id.copy_text_divider);

            if(forwardOption != null) {
                forwardOption.setVisibility(View.GONE);
            }
            if(forwardSeparator != null) {
                forwardSeparator.setVisibility(View.GONE);
            }

            if(saveMessageOption != null) {
                saveMessageOption.setVisibility(View.GONE);
            }
            if(saveMessageSeparator != null) {
                saveMessageSeparator.setVisibility(View.GONE);
            }

            if(copyTextOption != null) {
                copyTextOption.setVisibility(View.GONE);
            }
            if(copyTextSeparator != null) {
                copyTextSeparator.setVisibility(View.GONE);
            }
        }
        addSettingsOption();

    }

    private void addForwardOption(final MessageInfo msgInfo) {
        TextView menuForward = (TextView) optionsMenu.findViewById(R.id.menuForward);
        menuForward.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        menuForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.dismiss();

                // Built from the caller's number and the message date, e.g. number 5551234 and
                // date 1000 give 5551234_1000.amr.
                String filename = msgInfo.phoneNumber + "_" + msgInfo.date + ".amr";
                // Retrieve the transcribed text, if available
                String transcribedText = null;
                // Text goes along with the audio only when a transcript exists; otherwise null is
                // passed.
                if (msgInfo.transcribedTextAvailable) {
                    transcribedText = msgInfo.text;
                }

                try {
                    Utility.saveFileToMediaStore(MessageViewActivity.this, filename, msgInfo.attachmentUri, transcribedText, msgInfo.phoneNumber);
                } catch (IOException e) {
                    // A failed save is logged and handed to Utility.handleForwardToException; the
                    // analytics event below is still sent.
                    Log.e(TAG, "Error forwarding message: ", e);
                    Utility.handleForwardToException(MessageViewActivity.this, e);
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("method", "message view");
                FlurryAgent.logEvent("Forward voicemail", params);
                Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Forward voicemail " + params);
            }
        });
    }

    private void addSaveMessageOption(final MessageInfo msgInfo) {
        TextView saveMessage = (TextView) optionsMenu.findViewById(R.id.menuSaveMessage);
        saveMessage.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        saveMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.dismiss();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("method", "message view");
                Intent copyIntent = new Intent(MessageViewActivity.this, CopyToActivity.class);
                // CopyToActivity receives the audio attachment URI under the key vm_uri.
                copyIntent.putExtra("vm_uri", msgInfo.attachmentUri);
                startActivity(copyIntent);
                Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Save message " + params);
                FlurryAgent.logEvent("Save message");
            }
        });
    }

    private void addCopyTextOption(final MessageInfo msgInfo) {
        TextView copyText = (TextView) optionsMenu.findViewById(R.id.menuCopyText);
        copyText.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        // Copy text and its divider show only when a transcript exists; the click copies
        // msgInfo.text through the older text-only ClipboardManager.
        copyText.setVisibility(msgInfo.transcribedTextAvailable ? View.VISIBLE : View.GONE);
        optionsMenu.findViewById(R.id.copy_text_divider).setVisibility(msgInfo.transcribedTextAvailable ? View.VISIBLE : View.GONE);
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.dismiss();
                Log.d("VVM_Analytics", "MessageViewActivity.java: Copy text selected");
                FlurryAgent.logEvent("Copy text selected");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(msgInfo.text);
            }
        });
    }

    private void addSettingsOption() {
        TextView settings = (TextView) optionsMenu.findViewById(R.id.menuSettings);
        settings.setTypeface(VVM.getRobotoLightTypeface(getApplicationContext()));
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.dismiss();
                Intent i = new Intent(MessageViewActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("VVM_Analytics", "MessageViewActivity.java:onDestroy");
        // Sends a final Browser_Message event for the page shown when the activity is destroyed.
        reportEvent();
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VVM_Analytics", "MessageViewActivity.java:onStop end session");
        // Ends the analytics session started in onStart, so sessions follow the visible lifetime
        // of the activity.
        FlurryAgent.onEndSession(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a sort order from the intent, rows are ordered by DATE descending, so with that
        // order index 0 is the newest message.
        String order = mSortOrder == null ? "DATE DESC" : mSortOrder;
        return new CursorLoader(this, MESSAGE_URI, null, null, null, order);
    }

    /**
     * Asks for confirmation before deleting the message whose messageUid is given; locked messages
     * get a toast instead.
     */
    public void deleteMessage(String messageId) {
        if (messageId != null) {
            if (getLockStatus()) {
                showLockWarning();
            } else {
                final String msgId = messageId;
                View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
                deleteDialog = new AlertDialog.Builder(this).setView(dialogView)
                        .create();
                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setText(R.string.deleteVoicemailDialog_title);
                TextView message = (TextView) dialogView.findViewById(R.id.message);
                message.setText(R.string.deleteVoicemailDialog_text);
                Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
                okButton.setText(R.string.okay_action);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The lock is checked again on confirm because it may have changed since
                        // the dialog was built.
                        if (getLockStatus()) {
                            deleteDialog.dismiss();
                            showLockWarning();
                        } else {
                            deleteDialog.dismiss();
                            // Stop playing that message once it's about to be deleted
                            MessageViewFragment mvf = mPagerAdapter
                                    .getFragment(mCurrentPosition);
                            if (mvf != null) {
                                // The current player is released before its row is deleted.
                                mvf.releasePlayer();
                            }
                            // Deletes by the MSG_ID column with the messageUid as the bound
                            // argument, then closes the viewer instead of staying on a page the
                            // reload would remove.
                            getContentResolver().delete(Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox"), "MSG_ID = ?", new String[] {
                                    msgId
                            });
                            finish();
                        }
                    }
                });
                Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
                cancelButton.setText(R.string.cancel_label);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();

                    }
                });
                // Not shown while the options menu is open; the dialog is still stored in
                // deleteDialog.
                if(optionsMenu == null || !optionsMenu.isShowing())
                deleteDialog.show();
            }
        }
    }

    private void showLockWarning() {
        // The toast is kept in toastDialog.
        toastDialog = Toast.makeText(this,
                getString(R.string.delete_unlock_alert),
                Toast.LENGTH_SHORT);
        toastDialog.show();
    }

    /**
     * Returns the messageUid of the current page, or null if the adapter, fragment or MessageInfo
     * is not ready yet.
     */
    public String getCurrentMessageId() {
        String s = null;
        if (mPagerAdapter != null) {
            MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
            if (mvf != null) {
                MessageInfo msgInfo = mvf.getMessageInfo();
                if (msgInfo != null) {
                    s = msgInfo.messageUid;
                }
            }
        }
        return s;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.mCursor = cursor;
        // An empty Inbox closes the viewer; if a message id was requested, the settings screen is
        // opened first.
        if (mCursor.getCount() == 0) {
            Log.d(TAG, "onLoadFinished: cursor count is zero. Closing the activity...");

            if(mMessageId >= 0) {
                // message id was specified from intent.
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
            finish();
        } else {

			// validate the incoming message id
			if(mMessageId >= 0) {
				Log.d(TAG, "Searching for message ID: " + mMessageId);

		        boolean messageFound = false;
				// Scans every row for an _id equal to the requested id and uses its position; e.g.
				// ids 12, 7, 3 with request 7 give position 1. The scan does not stop at a match,
				// so the last match wins.
				int idColumnIndex = cursor.getColumnIndex("_id");
				if(idColumnIndex >= 0) {
					cursor.moveToPosition(-1);
					while(cursor.moveToNext()) {
						if(cursor.getLong(idColumnIndex) == mMessageId) {
							mCurrentPosition = cursor.getPosition();
							messageFound = true;
						}
					}
				}

				// Cleared so later reloads of the same loader keep the current position instead of
				// searching again.
				mMessageId = -1;

				// A requested id that is not in the cursor, or a cursor with no _id column, opens
				// settings and closes the viewer.
				if (!messageFound) {
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		            finish();
		            return;
				}
			}

            checkTip();

            // The adapter must hold the cursor before setCurrentItem, or the pager has no pages to
            // move to.
            mPagerAdapter.swapCursor(cursor);

            // make sure we're on the correct page.
            Log.d(TAG, "Loader finished, set page to " + mCurrentPosition);
            // No smooth scroll; if the pager has no window yet, VVMViewPager runs
            // onMessageSelected again after its first layout.
            mPager.setCurrentItem(mCurrentPosition, false);

            mIsInit = true;

            // On page 0 no page change may fire, since the pager already starts there, so this
            // does by hand part of what onMessageSelected does.
            if(mCurrentPosition == 0) {
                markCurrentRead();
                mBtnNext.setVisibility(View.INVISIBLE);
                mBtnPrev.setContentDescription(getString(R.string.message_previous));
            }

            // The counter is updated here for every position because the page change may not have
            // reached onMessageSelected yet.
            int pageCount = mPagerAdapter.getCount();
            String counterValue = getString(R.string.message_counter,
                    mCurrentPosition + 1, pageCount);
            mPageCounter.setText(counterValue);

    		setUpMessageViewActionBar();

            ((TextView)findViewById(R.id.message_loading)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped from the field and the adapter when the loader resets.
        mCursor = null;
        mPagerAdapter.swapCursor(null);
    }

    private void clearSystemNotificationsForMessage(MessageInfo msgInfo) {
        long trialNotifVoicemailId = -1;
        // The ending notice is checked before the ended notice; only one stored voicemail id is
        // compared with the message.
        if (Preferences.getPreferences(this).isTrialEndingNotificationShown()) {
            trialNotifVoicemailId = Preferences.getPreferences(this).getLastTrialEndingVoicemailId();
        } else if (Preferences.getPreferences(this).isTrialEndedNotificationShown()) {
            trialNotifVoicemailId = Preferences.getPreferences(this).getLastTrialEndedVoicemailId();
        }
        if (trialNotifVoicemailId >= 0
                && Long.toString(trialNotifVoicemailId).equals(msgInfo.messageUid)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(4);
            Preferences.getPreferences(this).setIsTrialEndingNotificationShown(false);
            Preferences.getPreferences(this).setIsTrialEndedNotificationShown(false);
        }
    }

    private void markCurrentRead() {
        MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
        if (mvf != null) {
            MessageInfo msgInfo = mvf.getMessageInfo();
            // Only unread messages with a uid are marked. A fax is marked as soon as it is
            // current; a voicemail only when it has a transcript and selection has set
            // canBeMarkedAsRead.
            if (msgInfo.messageUid != null && msgInfo.unread) {
                if (msgInfo.type == MessageInfo.Type.FAX_MESSAGE) {
                    Log.d(TAG, "mark fax message read, messageId = " + msgInfo.messageUid);
                    VoicemailsUtility.markMessageRead(getApplicationContext(), msgInfo);
                } else {
                    if (msgInfo.transcribedTextAvailable) {
                        Log.d(TAG, "Mark current read, messageId = " + msgInfo.messageUid);
                        if (msgInfo.canBeMarkedAsRead) {
                            VoicemailsUtility.markMessageRead(getApplicationContext(), msgInfo);
                        }
                    }
                }
            }
            // Runs for every current message, read or not.
            clearSystemNotificationsForMessage(msgInfo);
        }
        // Below API 17 page descriptions are set here; the existing note says newer versions
        // announce the page on their own.
        if (Build.VERSION.SDK_INT < 17) {
            setPageContentDescription(mCurrentPosition);
        }// Jelly Bean will announce the pages when message has been marked as
         // read
    }

    /**
     * Toggles the lock through VoicemailsUtility, passes the negated locked flag to the fragment
     * and rebuilds the action bar; nothing changes if the message has no uid.
     */
    private void changeLockState() {
        if (mPagerAdapter != null) {
            MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
            if (mvf != null) {
                MessageInfo msgInfo = mvf.getMessageInfo();
                if (msgInfo.messageUid != null) {
                    VoicemailsUtility.toggleMessageLock(getApplicationContext(), msgInfo);
                    mvf.setLockState(!msgInfo.locked);
                }
            }
            setUpMessageViewActionBar();
        }
    }

    /**
     * Returns false whenever the current MessageInfo is not available.
     */
    private boolean getLockStatus() {
        boolean rtn = false;
        if (mPagerAdapter != null) {
            MessageViewFragment mvf = mPagerAdapter.getFragment(mCurrentPosition);
            if (mvf != null) {
                MessageInfo msgInfo = mvf.getMessageInfo();
                if (msgInfo != null) {
                    rtn = msgInfo.locked;
                }
            }
        }
        return rtn;
    }

    /**
     * Read by the fragment to decide whether to start playback; processedAutoPlay clears it once
     * playback has begun.
     */
    public boolean shouldAutoPlay() {
        return mAutoPlay;
    }

    public void processedAutoPlay() {
        mAutoPlay = false;
        Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Listen from Actionable Notification");
        FlurryAgent.logEvent("Listen from Actionable Notification");
    }

    /**
     * Shows tutorial tip 1 only when it has not been shown before and there are at least two
     * messages, so there is somewhere to swipe.
     */
    private void checkTip() {
        if ((!TutorialActivity.isTipShown(this, 1))
                && mCursor != null && mCursor.getCount() > 1) {
            TutorialActivity.actionTutorial(this, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("VVM_Analytics", "MessageViewActivity.java:onStart start session");
        // Starts the analytics session that onStop ends.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    private void reportNavigationEvent(int position) {
        // report Event, direction navigation(button or swipe)
        if (mIsInit) {
            Map<String,String> logParams = new HashMap<String,String>();
            String direction = null;
            // Compares the new position with the old one still in mCurrentPosition: a higher index
            // is logged as next, any other as previous.
            direction = position > mCurrentPosition ? "next" : "previous";
            logParams.put( "direction", direction );
            logParams.put( "method", mNavigationButtonClicked ? "button" : "swipe" );
            Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Message navigation " + logParams);
            FlurryAgent.logEvent("Message navigation", logParams);
            mNavigationButtonClicked = false;
        }
    }

    private void reportEvent() {
        if (mIsInit) {
            boolean isPlayed=false;
            // The range check keeps an out-of-range position from reaching getFragment; the event
            // is sent even if the fragment is null, with Message_played set to no.
            if(mCurrentPosition > -1 && mCurrentPosition < mPagerAdapter.getCount()) {
                MessageViewFragment f = mPagerAdapter.getFragment(mCurrentPosition);
                if (f != null)
                    isPlayed = f.isPlayed();
                Map<String, String> logParams = new HashMap<String, String>();
                // Also reports whether the PVM subscription preference is set.
                logParams.put("Subscribe_VM2T",Preferences.getPreferences(this).isPVMSubscribed()?"yes":"no");
                logParams.put("Message_played",isPlayed == true ? "yes" : "no");
                Log.d("VVM_Analytics", "MessageViewActivity.java:reportEvent Browser_Message " + logParams);
                FlurryAgent.logEvent("Browser_Message", logParams);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is first passed to the current fragment and then to the default handling, so
        // returning super's result keeps normal keys such as back working.
        MessageViewFragment mvf=mPagerAdapter.getFragment(mCurrentPosition);
        if(mvf != null){
            mvf.onKeyEvent(keyCode);
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(TAG, "Device menu button pressed. Open custom options menu");

            ViewGroup actionbarLayout;
            // Below API 11 the compat action bar view is found by id; later versions use the
            // system action bar's custom view.
            if (Build.VERSION.SDK_INT < 11) {
                actionbarLayout = (ViewGroup)findViewById(R.id.actionbar_compat);
            } else {
                actionbarLayout = (ViewGroup)getActionBar().getCustomView();
            }

            View menuButton = null;
            if(actionbarLayout != null) {
                menuButton = actionbarLayout.findViewById(R.id.menuButton);
            }
            if(menuButton != null) {
                // The menu key opens the same options dialog as the action bar's menu button by
                // clicking it.
                menuButton.performClick();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the current page's content description with true and its two neighbours' with false,
     * choosing the voicemail or fax version by message type.
     */
    private void setPageContentDescription(int position) {
        MessageViewFragment f = mPagerAdapter.getFragment(position);
        if (f != null) {
            MessageInfo msgInfo = f.getMessageInfo();
            if (msgInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
                f.setVoicemailFragmentContentDescription(msgInfo, true);
            } else {
                f.setFaxFragmentContentDescription(msgInfo, true);
            }
        } else {
            Log.d(TAG, "Fragment = null?? " + getCurrentMessageId() + " pos " + position);
        }

        // The lower neighbour exists only when position is above 0.
        if (position > 0) {
            int previousPage = position - 1;
            MessageViewFragment pf = mPagerAdapter.getFragment(previousPage);
            if (pf != null) {
                MessageInfo msgInfo = pf.getMessageInfo();
                if (msgInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
                    pf.setVoicemailFragmentContentDescription(msgInfo, false);
                } else {
                    pf.setFaxFragmentContentDescription(msgInfo, false);
                }
            } else {
                Log.d(TAG, "Fragment = null??  pos " + previousPage);
            }
        }

        // getFragment may return null for the next page, which is only logged.
        if (position < mPagerAdapter.getCount()) {
            int nextPage = position + 1;
            MessageViewFragment nf = mPagerAdapter.getFragment(nextPage);
            if (nf != null) {
                MessageInfo msgInfo = nf.getMessageInfo();
                if (msgInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
                    nf.setVoicemailFragmentContentDescription(msgInfo, false);
                } else {
                    nf.setFaxFragmentContentDescription(msgInfo, false);
                }
            } else {
                Log.d(TAG, "Fragment = null??  pos " + nextPage);
            }
        }
    }
}

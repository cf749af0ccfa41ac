/*
 * Shows one voicemail, fax or built-in notice inside a MessageViewActivity, picking a layout from
 * the sender and type in MessageInfo. setMessageInfo stores the message and copies it into the
 * arguments bundle so onCreate can restore it after recreation. onCreateView then inflates a
 * layout, fills the header through loadInfoView or loadFaxInfoView, and attaches a
 * VoicemailsPlayer whose callbacks switch a proximity sensor that shows a key-blocking dialog.
 * MessagingController and SendersUpdateScheduler listeners refresh read state and sender details.
 * Lifecycle methods pause, restore and release the player, and the activity calls public methods
 * for accessibility text, lock state and autoplay.
 */
package com.gardeza.service.vvm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.SendersUpdateScheduler;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMSession;
import com.gardeza.service.vvm.activity.setup.PVMUpgradeActivity;
import com.gardeza.service.vvm.mail.Message;
import com.gardeza.service.vvm.proximity.ProximitySensor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host must be a MessageViewActivity, because onAttach, onCreateView and checkIfCurrent cast
 * to it and would throw ClassCastException for any other activity.
 */
public class MessageViewFragment extends Fragment{

	/**
	 * Set in onAttach and used as the Context for controllers, formatters and the player. It is
	 * only valid while the fragment is attached.
	 */
	private MessageViewActivity mActivity;
	private MessageViewListener mListener;

	/**
	 * The displayed message. Most lifecycle methods dereference it without a check, so it must be
	 * set before onCreateView. onMarkMessageAsUnread and setLockState change its fields in place.
	 */
	private MessageInfo mMessageInfo;

	/**
	 * These header views are reassigned by whichever of loadInfoView or loadFaxInfoView ran last.
	 * They stay null until a view has been built, which is why updateSender checks them.
	 */
	private TextView mDetailView, mFirstNameView, mLastNameView, mLongDateView;
	private TextView mLongDateView2;
	private ImageView mNewMsgDecoration;

	/**
	 * Call this before the fragment is added. The bundle copy is what onCreate reads back when the
	 * system recreates the fragment through the no-argument constructor and mMessageInfo is
	 * therefore null.
	 */
	public void setMessageInfo(MessageInfo messageInfo) {
		mMessageInfo = messageInfo;
		Log.d("MessageViewFragment", "setMessageInfo");
		final Bundle tmpBundle = new Bundle();
		tmpBundle.putParcelable("messageInfo", messageInfo);
		setArguments(tmpBundle);
	}

	/**
	 * Reset to false at the start of each loadTextView. It becomes true only when the upsell
	 * header is shown in place of a missing transcription.
	 */
	private boolean mIsDisplayUpsell = false;

	/**
	 * Looked up only for messages from senders other than the built-in one. The read and unread
	 * callbacks enable or disable it so it matches the current state.
	 */
	private View mMarkUnreadButton;
	private View mMessagePlayerView;
	private View mMessagePlayerSeparatorView;
	/**
	 * Created by attachPlayer and set back to null by releasePlayer, so every use checks for null
	 * first.
	 */
	private VoicemailsPlayer mVoiceMailsPlayer = null;
    private CustomQuickContactBadge mContactPhotoView;
    private View mLockIconView;
	private View mFaxIconView;

	/**
	 * A public no-argument constructor is needed so the framework can recreate the fragment. The
	 * message then comes back through the arguments bundle.
	 */
	public MessageViewFragment() {
	}

	/**
	 * Created only by initProximitySensor, which runs for voicemail views alone. It stays null for
	 * fax and built-in views, so every use is guarded.
	 */
	private ProximitySensor mProximitySensor = null;

	/**
	 * Reloads the sender's contact details whenever the scheduler reports an update. It is
	 * registered in onCreateView and unregistered in onDestroyView, so it is only active while a
	 * view exists.
	 */
	private SendersUpdateScheduler.SendersUpdateReceiver mUpdateReceiver = new SendersUpdateScheduler.SendersUpdateReceiver() {
		@Override
		public void updateHappened() {
			updateSender(getMessageInfo());
		}
	};


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		}

	/**
	 * Registers the sensor listener each time the fragment becomes visible. onStop makes the
	 * matching unregister call.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(mProximitySensor!=null){
			mProximitySensor.registerListener();
		}
	}

	@Override
	public void onAttach(Activity a) {

		Log.d("MessageViewFragment", "OnAttach ");
		super.onAttach(a);
		mActivity = (MessageViewActivity) a;
	}

	/**
	 * Chooses one of several builders. Built-in notices are keyed by substrings of attachmentUri,
	 * and other messages by their type. For an unsupported type it logs an error and returns a
	 * null view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		super.onCreateView(inflater, container, savedInstanceState);

		// Registered here rather than in onCreate so that onDestroyView, which runs on every view
		// teardown, can make the matching unregister call.
		SendersUpdateScheduler.getInstance(mActivity).registerReceiver(
				mUpdateReceiver);

		View messageView = null;

		// This log already dereferences mMessageInfo, so a fragment created without setMessageInfo
		// or saved arguments fails here.
		Log.d("MessageViewFragment",
				"messageInfo: " + mMessageInfo.messageUid + " "
						+ mMessageInfo.attachmentUri + " "
						+ mMessageInfo.phoneNumber + " " + mMessageInfo.type);

		// For the built-in sender, attachmentUri must be non-null. Each substring test selects one
		// notice layout, and any other URI falls back to the plain local view.
		if ("GardeZa".equals(mMessageInfo.phoneNumber)) {
			// intro message from GardeZa
			if (mMessageInfo.attachmentUri.contains("trial-vm2t-congrats")) {
				messageView = createTrialCongratsMessageView(inflater,
						container);
			} else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ending")) {
				messageView = createTrialIsEndingMessageView(inflater,
						container);
			} else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ended")) {
				messageView = createTrialEndedMessageView(inflater, container);
			} else if (mMessageInfo.attachmentUri
					.contains("welcome-upsell-multiline")) {
				messageView = createUpsellMessageView(inflater, container);
			} else {
				messageView = createLocalMessageView(inflater, container);
			}

			// Every built-in notice hides the reply and call button panel if its layout has one.
			if (messageView != null) {
				View buttonPanelView = messageView
						.findViewById(R.id.button_panel);
				if (buttonPanelView != null) {
					buttonPanelView.setVisibility(View.GONE);
				}
			}
            // Built-in notices also go through setUpMessageView for the header. attachPlayer then
            // hides the player for this sender. The method returns at once for a null view.
            setUpMessageView(messageView);
		} else if (mMessageInfo.type == MessageInfo.Type.VOICE_MESSAGE) {
			messageView = createVoicemailMessageView(inflater, container);
		} else if (mMessageInfo.type == MessageInfo.Type.FAX_MESSAGE) {
			messageView = createFaxMessageView(inflater, container);
		} else {
			// messageView stays null here, so the fragment shows no content for this message.
			Log.e("MessageViewFragment", "Can't load voicemail. "
					+ "Unsupported type: " + mMessageInfo.type);
		}

		((MessageViewActivity) getActivity()).setUpMessageViewActionBar();
		return messageView;
	}

	/**
	 * Non-null from showScreenLockDialog until hideScreenLockDialog. This field is the guard that
	 * stops a second dialog from stacking.
	 */
	private Dialog mScreenLockDialog;

	/**
	 * The field is cleared even when the dialog was not showing, so the next sensor activation can
	 * create a fresh one.
	 */
	private void hideScreenLockDialog() {
		if (mScreenLockDialog != null && mScreenLockDialog.isShowing()) {
			Log.d("MessageViewFragment", "Dismiss block dialog");
			mScreenLockDialog.dismiss();
		}
		mScreenLockDialog = null;
	}

	/**
	 * Runs when the proximity sensor fires during playback. The empty dialog is made
	 * non-cancelable, so the back key cannot dismiss it; only sensorDeactivated removes it.
	 */
	private void showScreenLockDialog() {
		Log.d("MessageViewFragment", "Create dialog to block keys");
		if (mScreenLockDialog != null) {
			Log.e("MessageViewFragment",
					"mPlaybackInProximityDialog not null, skipping!");
			return;
		}

		mScreenLockDialog = new AlertDialog.Builder(getActivity())
				.setCancelable(false).create();
		mScreenLockDialog.setOwnerActivity(getActivity());
		mScreenLockDialog.show();
		Log.d("MessageViewFragment", "Dialog shown");
	}

	/**
	 * Builds the text-only view for built-in messages that match no notice substring. The header
	 * and player are set up afterwards by setUpMessageView in onCreateView.
	 */
	private View createLocalMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createLocalMessageView");
		View messageView = inflater.inflate(R.layout.message_view, container,
				false);

		loadTextView(messageView, mMessageInfo);

		return messageView;
	}

	/**
	 * The order matters. loadTextView fills the body first. setUpMessageView then builds the
	 * header and creates the player, which checkAutoPlay needs before it can press play. The
	 * proximity sensor is created last, and onStart registers its listener.
	 */
	private View createVoicemailMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createVoicemailMessageView");
		View messageView = inflater.inflate(R.layout.message_view, container,
				false);

		loadTextView(messageView, mMessageInfo);
        setUpMessageView(messageView);
        checkAutoPlay();

        initProximitySensor();
		return messageView;
	}

	/**
	 * Fax messages get their own layout and header loader and skip setUpMessageView. No player is
	 * attached, so mMessagePlayerView stays null and attachPlayer and checkAutoPlay do nothing for
	 * them.
	 */
	private View createFaxMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createVoicemailMessageView");
		View faxMessageView = inflater.inflate(R.layout.message_view_fax,
				container, false);
		if (faxMessageView != null) {
			loadFaxInfoView(faxMessageView, mMessageInfo);
			TextView mFaxMessageView = (TextView) faxMessageView
					.findViewById(R.id.message_text);
			mFaxMessageView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
			// Clearing the listener makes sure a tap on the fax text starts nothing.
			mFaxMessageView.setOnClickListener(null);
		}

		return faxMessageView;
	}

	/**
	 * Shows the trial-start notice text with phone numbers turned into links. Only users who are
	 * not premium paid get the voicemail-to-text link.
	 */
	private View createTrialCongratsMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createTrialCongratsMessageView");
		View messageView = inflater.inflate(R.layout.message_view_trial_congrats, container,
				false);

		TextView messageTextView = (TextView) messageView.findViewById(R.id.message_text);
		messageTextView.setText(mMessageInfo.text);
		messageTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		ReportLinkify.addLinks(messageTextView, Linkify.PHONE_NUMBERS);
		// Set up the voicemail-to-text link for users without a premium subscription.
		Preferences prefs = Preferences.getPreferences(messageTextView.getContext().getApplicationContext());
		if (!prefs.isPremiumPaidUser()) {
			setUpVoicemailToTextLink(messageView);
		}

		return messageView;
	}

	/**
	 * Shows the trial-ending notice. Its subscribe button opens PVMUpgradeActivity with the
	 * UPGRADE extra set to true and logs an analytics event. For premium paid users the button is
	 * disabled instead of linked.
	 */
	private View createTrialIsEndingMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createTrialIsEndingMessageView");
		View messageView = inflater.inflate(R.layout.message_view_trial_ending, container,
				false);

		TextView messageTextView = (TextView) messageView.findViewById(R.id.message_text);
		messageTextView.setText(mMessageInfo.text);
		messageTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		ReportLinkify.addLinks(messageTextView, Linkify.PHONE_NUMBERS);

		Button subscribeButton = (Button) messageView.findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext().getApplicationContext();
				Intent subscribeIntent = new Intent(context,
						PVMUpgradeActivity.class);
				// The extra is read by PVMUpgradeActivity. The same key and value are used by the
				// trial-ended view.
				subscribeIntent
						.putExtra("com.valsaro.vvm.intent.extra.UPGRADE",
								true);
				view.getContext().startActivity(subscribeIntent);
				Log.d("VVM_Analytics",
						"MessageViewFragment.java: reportEvent Clicked Subscribe from 1st reminder");
				FlurryAgent.logEvent("Clicked Subscribe from 1st reminder");
			}
		});

		// Premium users get a disabled subscribe button; others get the voicemail-to-text link.
		Preferences prefs = Preferences.getPreferences(subscribeButton.getContext().getApplicationContext());
		if (prefs.isPremiumPaidUser()) {
			subscribeButton.setEnabled(false);
		}
		else {
			setUpVoicemailToTextLink(messageView);
		}

		return messageView;
	}

	/**
	 * Same structure as the trial-ending view. Only the layout and the analytics event name
	 * differ.
	 */
	private View createTrialEndedMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createTrialEndedMessageView");
		View messageView = inflater.inflate(R.layout.message_view_trial_ended, container,
				false);

		TextView messageTextView = (TextView) messageView.findViewById(R.id.message_text);
		messageTextView.setText(mMessageInfo.text);
		messageTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		ReportLinkify.addLinks(messageTextView, Linkify.PHONE_NUMBERS);

		Button subscribeButton = (Button) messageView.findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext().getApplicationContext();
				Intent subscribeIntent = new Intent(context,
						PVMUpgradeActivity.class);
				subscribeIntent
						.putExtra("com.valsaro.vvm.intent.extra.UPGRADE",
								true);
				view.getContext().startActivity(subscribeIntent);
				Log.d("VVM_Analytics",
						"MessageViewFragment.java: reportEvent Clicked Subscribe from expired reminder");
				FlurryAgent.logEvent("Clicked Subscribe from expired reminder");
			}
		});

		// Premium users get a disabled subscribe button; others get the voicemail-to-text link.
		Preferences prefs = Preferences.getPreferences(subscribeButton.getContext().getApplicationContext());
		if (prefs.isPremiumPaidUser()) {
			subscribeButton.setEnabled(false);
		}
		else {
			setUpVoicemailToTextLink(messageView);
		}

		return messageView;

	}

	/**
	 * Renders the multiline welcome upsell as HTML with clickable links. If the layout has no
	 * message_text view it returns null, and onCreateView then shows nothing.
	 */
	private View createUpsellMessageView(LayoutInflater inflater,
			ViewGroup container) {
		Log.d("MessageViewFragment", "createUpsellMessageView");
		View messageView = inflater.inflate(R.layout.message_view, container,
				false);

		TextView mMessageView = (TextView) messageView
				.findViewById(R.id.message_text);
		if (mMessageView == null) {
			return null;
		}

		mMessageView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		mMessageView.setOnClickListener(null);
		mMessageView.setLinkTextColor(getResources().getColor(
				R.color.gardeza_color));
		mMessageView.setText(Html
				.fromHtml(getString(R.string.initial_voicemail_upsell_message)));
		// LinkMovementMethod is what makes the anchors produced by Html.fromHtml respond to taps.
		mMessageView.setMovementMethod(LinkMovementMethod.getInstance());

		return messageView;
	}

	/**
	 * Restores mMessageInfo from the arguments only when the setter did not already provide it.
	 * The MessagingController listener added here is removed in onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MessageViewFragment", "onCreate()");
		super.onCreate(savedInstanceState);

		Log.d("MessageViewFragment", "onCreate "
				+ ((mMessageInfo != null) ? "" + mMessageInfo.messageUid : "null"));
		if (mMessageInfo == null) {
			final Bundle b = getArguments();
			// getArguments must be non-null here, which holds whenever setMessageInfo was called
			// on this instance or on the instance that was recreated.
			final MessageInfo t = (MessageInfo) b.getParcelable("messageInfo");
			if (t != null) {
				mMessageInfo = t;
			}
		}

		mListener = new MessageViewListener();
		MessagingController.getInstance(mActivity).addListener(mListener);
	}

	/**
	 * The controller callbacks arrive for any message, so each fragment reacts only when its
	 * messageUid equals the activity's current id. A null current id means no fragment matches.
	 */
	private boolean checkIfCurrent() {
		MessageViewActivity a = (MessageViewActivity) getActivity();

		String currId = a.getCurrentMessageId();

		if (currId != null) {
			return currId.equals(mMessageInfo.messageUid);
		} else {
			return false;
		}
	}


	/**
	 * Header and player setup shared by voicemail and built-in views. It stores the player views
	 * first because loadInfoView and attachPlayer both read mMessagePlayerView.
	 */
	private void setUpMessageView(View messageView) {

        if (messageView == null) {
            return;
        }

        mMessagePlayerView = messageView.findViewById(R.id.message_player);
        mMessagePlayerSeparatorView = messageView.findViewById(R.id.player_separator);
        mLockIconView = messageView.findViewById(R.id.lock_icon);
		// The voicemail layout can contain the fax icon, so it is hidden here. loadFaxInfoView
		// shows it for faxes.
		mFaxIconView = messageView.findViewById(R.id.fax_icon);
		if (mFaxIconView != null) {
			mFaxIconView.setVisibility(View.GONE);
		}

        loadInfoView(messageView, mMessageInfo);
        attachPlayer();
    }

	/**
	 * The callbacks show the blocking dialog only while the sensor is enabled. attachPlayer's
	 * listener enables it when playback starts and disables it on stop, pause, completion or
	 * failure.
	 */
	private void initProximitySensor() {
		mProximitySensor = new ProximitySensor(getActivity(),
				new ProximitySensor.Callback() {
					@Override
					public void sensorActivated() {
						if (mProximitySensor != null
								&& mProximitySensor.isEnabled()) {
							showScreenLockDialog();
						}
					}

					@Override
					public void sensorDeactivated() {
						hideScreenLockDialog();
					}
				});
	}

    // load default view
	private void loadInfoView(View messageView, MessageInfo mMessageInfo) {
		mDetailView = (TextView) messageView.findViewById(R.id.detail);
		mFirstNameView = (TextView) messageView.findViewById(R.id.first_name);
		mLastNameView = (TextView) messageView.findViewById(R.id.last_name);
	    mContactPhotoView = (CustomQuickContactBadge) messageView.findViewById(R.id.photo);
		// This local lookup shadows the field of the same name. setUpMessageView already assigned
		// the field from the same view.
		View mLockIconView = messageView.findViewById(R.id.lock_icon);
		mNewMsgDecoration = (ImageView) messageView
				.findViewById(R.id.newDecoration);

	    mFirstNameView.setSingleLine();
		mLastNameView.setSingleLine();

		// Unread messages show the name, number and dates in bold. The read and unread callbacks
		// switch these typefaces later.
		mFirstNameView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mLastNameView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mDetailView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mDetailView.getLayoutParams();
		// Align the detail line with the new-message decoration unless the font is scaled up.
		if (getScale() <= 1.0f) {
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.newDecoration);
        } else {
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        }

		mLongDateView = (TextView) messageView.findViewById(R.id.tstamp);
		if (mLongDateView != null) {
			mLongDateView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mLongDateView.setText(FormatUtil.formatDateStringInSMV(
					mMessageInfo.date, 10L, mActivity));
			// Below API 17 the date view gets a non-breaking space as its description. From API 17
			// it gets the long spoken form of the date.
			if (Build.VERSION.SDK_INT < 17) {
				mLongDateView.setContentDescription("\u00a0");
			} else {
				mLongDateView.setContentDescription(FormatUtil.formatLongDateStringInSMV(mMessageInfo.date, 10L, mActivity));
			}
		}
		mLongDateView2 = (TextView) messageView.findViewById(R.id.tstamp2);
		if (mLongDateView2 != null) {
			mLongDateView2.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mLongDateView2.setText(FormatUtil.formatTimeStringInSMV(
					mMessageInfo.date, 10L, mActivity));
			mLongDateView2.setContentDescription("\u00a0");
		}
		if (mNewMsgDecoration != null) {
			mNewMsgDecoration
					.setVisibility(mMessageInfo.unread ? View.VISIBLE : View.INVISIBLE);
		}

		mLockIconView.setVisibility(mMessageInfo.locked ? View.VISIBLE
				: View.GONE);

		// For the built-in sender the photo is a fixed image and the badge is disabled: its
		// contact URI is cleared on API 11 and later, or it is made unclickable before that. The
		// name line shows the sender string, and the detail line is hidden.
		if ("GardeZa".equals(mMessageInfo.phoneNumber)) {
			// welcome voicemail
			Log.d("MessageViewFragment", "Welcome voicemail, special treatment");
			mContactPhotoView
					.setImageResource(R.drawable.metro_pcs_intro_image);

			if (Build.VERSION.SDK_INT >= 11) {
				mContactPhotoView.assignContactUri(null);
			} else {
				mContactPhotoView.setClickable(false);
			}
			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));

            mFirstNameView.setText(mMessageInfo.phoneNumber);
            mLastNameView.setText(" ");
			if (Build.VERSION.SDK_INT < 17) {
				mFirstNameView.setContentDescription("\u00a0");
				mLastNameView.setContentDescription("\u00a0");
			}
			mDetailView.setVisibility(View.INVISIBLE);
		} else {
			// mMessagePlayerView must already be set by setUpMessageView, because this branch
			// looks the mark-unread button up inside it.
			mMarkUnreadButton = mMessagePlayerView.findViewById(R.id.markUnreadButton);
            if (mMarkUnreadButton != null) {
                mMarkUnreadButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VoicemailsUtility.markMessageUnread(mActivity.getApplicationContext(),
                                MessageViewFragment.this.mMessageInfo);
                    }
                });
            }

			// updateSender returns false once the contact details are filled in, so the
			// accessibility labels below are applied only after a successful load.
			if (!updateSender(mMessageInfo)) {
				// need to update accessibility
				View CallTextView = mMessagePlayerView
						.findViewById(R.id.call_text_view);
				View SendTextView = mMessagePlayerView
						.findViewById(R.id.send_text_view);
				View MarkUnReadTextView = mMessagePlayerView.findViewById(R.id.mark_unread_text_view);
				if (Build.VERSION.SDK_INT < 17) {
					mFirstNameView.setContentDescription("\u00a0");
					mLastNameView.setContentDescription("\u00a0");
					mDetailView.setContentDescription("\u00a0");
					if (CallTextView != null) {
						CallTextView.setContentDescription("\u00a0");
					}
					if (SendTextView != null) {
						SendTextView.setContentDescription("\u00a0");
					}
					if (MarkUnReadTextView != null) {
						MarkUnReadTextView.setContentDescription("\u00a0");
					}
				} else {
					if (CallTextView != null) {
						CallTextView.setContentDescription(getString(R.string.player_call));
					}
					if (SendTextView != null) {
						SendTextView.setContentDescription(getString(R.string.player_send_description));
					}
					if (MarkUnReadTextView != null) {
						MarkUnReadTextView.setContentDescription(getString(R.string.player_mark_unread_description));
					}
				}
			}
		}
	}

	// load fax info view
	private void loadFaxInfoView(View faxMessageView, MessageInfo mMessageInfo) {
		mDetailView = (TextView) faxMessageView.findViewById(R.id.detail);
		mFirstNameView = (TextView) faxMessageView.findViewById(R.id.first_name);
		mLastNameView = (TextView) faxMessageView.findViewById(R.id.last_name);
		mContactPhotoView = (CustomQuickContactBadge) faxMessageView.findViewById(R.id.photo);
		mLockIconView = faxMessageView.findViewById(R.id.lock_icon);
		mFaxIconView = faxMessageView.findViewById(R.id.fax_icon);
		if (mFaxIconView != null) {
			mFaxIconView.setVisibility(View.VISIBLE);
		}
		mNewMsgDecoration = (ImageView) faxMessageView
				.findViewById(R.id.newDecoration);
		mFirstNameView.setSingleLine();
		mLastNameView.setSingleLine();

		mFirstNameView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD
				: Typeface.DEFAULT);
		mLastNameView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD
				: Typeface.DEFAULT);
		mDetailView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD
				: Typeface.DEFAULT);

		mLongDateView = (TextView) faxMessageView.findViewById(R.id.tstamp);
		if (mLongDateView != null) {
			mLongDateView.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD
					: Typeface.DEFAULT);
			mLongDateView.setText(FormatUtil.formatDateStringInSMV(
					mMessageInfo.date, 10L, mActivity));
			if (Build.VERSION.SDK_INT < 17) {
				mLongDateView.setContentDescription("\u00a0");
			} else {
				mLongDateView.setContentDescription(FormatUtil.formatLongDateStringInSMV(mMessageInfo.date, 10L, mActivity));
			}
		}
		mLongDateView2 = (TextView) faxMessageView.findViewById(R.id.tstamp2);
		if (mLongDateView2 != null) {
			mLongDateView2.setTypeface(mMessageInfo.unread ? Typeface.DEFAULT_BOLD
					: Typeface.DEFAULT);
			mLongDateView2.setText(FormatUtil.formatTimeStringInSMV(
					mMessageInfo.date, 10L, mActivity));
			mLongDateView2.setContentDescription("\u00a0");
		}
		if (mNewMsgDecoration != null) {
			mNewMsgDecoration
					.setVisibility(mMessageInfo.unread ? View.VISIBLE
							: View.INVISIBLE);
		}
		mLockIconView.setVisibility(mMessageInfo.locked ? View.VISIBLE
				: View.GONE);
		setFaxIconViewParams(mMessageInfo);

		// As in loadInfoView, this block runs only when updateSender succeeded. It hides the fax
		// action row and forwarded info, then sets their descriptions by API level.
		if (!updateSender(mMessageInfo)) {
			// update accessibility
			View mForwardFax = faxMessageView.findViewById(R.id.fax_forward);
			View mShareFax = faxMessageView.findViewById(R.id.fax_share);
			View mSaveFax = faxMessageView.findViewById(R.id.fax_save);
			mForwardFax.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mShareFax.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mSaveFax.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			View mFaxActionButtons = faxMessageView.findViewById(R.id.fax_action_buttons);
			mFaxActionButtons.setVisibility(View.INVISIBLE);
			View mForwardedFaxInfo = faxMessageView.findViewById(R.id.fax_forwarded_info);
			mForwardedFaxInfo.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT < 17) {
				mFirstNameView.setContentDescription("\u00a0");
				mLastNameView.setContentDescription("\u00a0");
				mDetailView.setContentDescription("\u00a0");
				if (mForwardFax != null) {
					mForwardFax.setContentDescription("\u00a0");
				}
				if (mShareFax != null) {
					mShareFax.setContentDescription("\u00a0");
				}
				if (mSaveFax != null) {
					mSaveFax.setContentDescription("\u00a0");
				}
			} else {
				if (mForwardFax != null) {
					mForwardFax.setContentDescription(
							getString(R.string.fax_forward_content_description));
				}
				if (mShareFax != null) {
					mShareFax.setContentDescription(
							getString(R.string.fax_share_content_description));
				}
				if (mSaveFax != null) {
					mSaveFax.setContentDescription(
							getString(R.string.fax_save_content_description));
				}
			}
		}
	}

	/**
	 * With the message locked, the fax icon sits left of the lock icon and loses its parent-right
	 * alignment. With it unlocked, it aligns to the parent's right edge. Passing 0 to addRule
	 * removes that rule.
	 */
	private void setFaxIconViewParams(MessageInfo mMessageInfo) {
		if (mFaxIconView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout
					.LayoutParams) mFaxIconView.getLayoutParams();
			if (mMessageInfo.locked) {
				// fax icon should left side of lock icon
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.lock_icon);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			}
			mFaxIconView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Makes the message_text_extra view act as a link by handling raw touches. DOWN dims it, or
	 * clears its click listener for premium paid users. UP logs an event chosen by attachmentUri
	 * and opens PVMUpgradeActivity. UP and CANCEL both restore the normal link color.
	 */
	private void setUpVoicemailToTextLink(View messageView) {
		TextView voicemailToTextLink = null;
		if (messageView != null) {
			voicemailToTextLink = (TextView)
					messageView.findViewById(R.id.message_text_extra);
		}
		if (voicemailToTextLink != null) {
			voicemailToTextLink.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Preferences prefs = Preferences.getPreferences(
									v.getContext().getApplicationContext());
							if (prefs.isPremiumPaidUser()) {
								v.setOnClickListener(null);
							} else {
								((TextView) v).setTextColor(getResources().
										getColor(R.color.gardeza_color_alpha_50));
							}
							// Returning true on DOWN is what makes the view receive the UP or
							// CANCEL that follows.
							return true;
						case MotionEvent.ACTION_UP:
							if (mMessageInfo.attachmentUri.contains("trial-vm2t-congrats")) {
								Log.d("VVM_Analytics",
										"MessageViewFragment.java: reportEvent Clicked Subscribe from trial start message");
								FlurryAgent.logEvent("Clicked Subscribe from trial start message");
							} else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ending")) {
								Log.d("VVM_Analytics",
										"MessageViewFragment.java: reportEvent Clicked Subscribe from 1st reminder");
								FlurryAgent.logEvent("Clicked Subscribe from 1st reminder");
							} else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ended")) {
								Log.d("VVM_Analytics",
										"MessageViewFragment.java: reportEvent Clicked Subscribe from expired reminder");
								FlurryAgent.logEvent("Clicked Subscribe from expired reminder");
							}
							Intent pvmIntent = new Intent(getActivity().getApplicationContext(),
									PVMUpgradeActivity.class);
							startActivity(pvmIntent);
						// ACTION_UP has no break or return, so after starting the activity it
						// continues into this case. That resets the color and consumes the event.
						case MotionEvent.ACTION_CANCEL:
							((TextView) v).setTextColor(getResources().getColor(R.color.gardeza_color));
							return true;
					}
					return false;
				}
			});
		}
	}

	// Fills in the sender's contact details; returns true if they could not be loaded.
	private boolean updateSender(MessageInfo mMessageInfo) {

		if ("GardeZa".equals(mMessageInfo.phoneNumber)) {
			// skip
			return false;
		}

		ContactUtility contactUtility = ContactUtility.getInstance();
		if (contactUtility == null) {
			return true;
		}

		final ContactUtility.ContactInfo contactInfo = contactUtility.loadContactInfo(mActivity,
				mMessageInfo.phoneNumber);
		if (contactInfo == null) {
			return true;
		}

		// These views are null until a view has been built, for example if onResume or the senders
		// receiver run first.
		if (mContactPhotoView == null || mDetailView == null) {
			return true;
		}

		// A number equal to "Unknown", ignoring case, gets a badge that cannot open a contact.
		// Other numbers get a badge bound to the phone number.
		if (mMessageInfo.phoneNumber.equalsIgnoreCase("Unknown")) {
			if (Build.VERSION.SDK_INT >= 11) {
				mContactPhotoView.assignContactUri(null);
			} else {
				mContactPhotoView.setClickable(false);
			}
			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
		} else {
			mContactPhotoView.setClickable(true);
			// The listener returns false, so the badge's own touch handling still runs. It only
			// adds an analytics event on UP when the number has no existing contact.
			mContactPhotoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							if (!contactInfo.isExistingContact()) {
								Log.d("VVM_Analytics",
										"MessageViewFragment.java: reportEvent Create new contact");
								FlurryAgent.logEvent("Create new contact");
							}
							break;
						default:
							break;
					}
					return false;
				}
			});
			mContactPhotoView.assignContactFromPhone(mMessageInfo.phoneNumber, true);
			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
		}

		setName(contactInfo, mFirstNameView, mLastNameView);

		// Both branches show the formatted number on the detail line. A contact without a display
		// name always gets the default icon. Otherwise the photo comes from ImageCache, falling
		// back to a fresh load.
		if (TextUtils.isEmpty(contactInfo.mDisplayName)) {
			mDetailView.setText(PhoneNumberUtils.formatNumber(contactInfo.mPhoneNumber));
			mContactPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.contact_icon));
		} else {
			mDetailView.setText(PhoneNumberUtils.formatNumber(contactInfo.mPhoneNumber));
			Bitmap contactPhoto = ImageCache.getImage(contactInfo.mId);
			if (contactPhoto == null) {
				try {
					// An OutOfMemoryError while decoding is caught, which leaves contactPhoto null
					// so the default icon is shown.
					contactPhoto = contactUtility.loadContactPhoto(mActivity, contactInfo.mId);
				} catch (OutOfMemoryError e) {
				}
			}
			if (contactPhoto != null) {
				mContactPhotoView.setImageBitmap(contactPhoto);
			} else {
				mContactPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.contact_icon));
			}
		}
		return false;
	}

	/**
	 * Unregisters the senders receiver registered in onCreateView, so a torn-down view is never
	 * updated.
	 */
	public void onDestroyView() {
		Log.d("MessageViewFragment", "OnDestroyView " + mMessageInfo.messageUid);
		SendersUpdateScheduler.getInstance(mActivity).unregisterReceiver(
				mUpdateReceiver);
		super.onDestroyView();
	}

	public void onDetach() {
		super.onDetach();
		Log.d("MessageViewFragment", "OnDetach " + mMessageInfo.messageUid);
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d("MessageViewFragment", "OnHiddenChanged " + mMessageInfo.messageUid
				+ " hidden " + hidden);
	}

	/**
	 * When the fragment's menu is hidden, for example when it stops being the current page, a
	 * playing message is paused.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible != true
				&& mVoiceMailsPlayer != null
				&& mVoiceMailsPlayer.isPlaying()) {
			mVoiceMailsPlayer.pause();
		}
	}

	/**
	 * When the fragment is no longer visible to the user, the player is soft-stopped whether or
	 * not it is playing.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser
				&& mVoiceMailsPlayer != null) {
			mVoiceMailsPlayer.softStop();
		}
	}


	/**
	 * Returns false when the view has no player area, as for faxes. Otherwise it replaces any
	 * previous player and returns true. For the built-in sender the player and separator are
	 * hidden and no new player is created.
	 */
	public boolean attachPlayer() {
		Log.d("MessageViewFragment","attach player");
		if (mMessagePlayerView != null) {
			Log.d("MessageViewFragment","message uri: " + mMessageInfo.attachmentUri);
			final View playPauseButton = mMessagePlayerView
					.findViewById(R.id.playPauseButton);
			// Resetting the tag before the old player is released makes isPlayed report false for
			// the newly attached message.
			playPauseButton.setTag(R.id.isPlayed, false);
			releasePlayer();

			if ("GardeZa".equals(mMessageInfo.phoneNumber)) {
				mMessagePlayerView.setVisibility(View.GONE);
				mMessagePlayerSeparatorView.setVisibility(View.GONE);
			} else {
				mVoiceMailsPlayer = new VoicemailsPlayer(mActivity, mMessageInfo, mMessagePlayerView);
				mMessagePlayerView.setVisibility(View.VISIBLE);
				// The proximity sensor is enabled only between the start of playback and the stop,
				// pause, completion or failure that follows, so the blocking dialog cannot appear
				// while the player is idle.
				mVoiceMailsPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener() {
					@Override
					public void onPlayStart() {
						if(mProximitySensor!=null){
							mProximitySensor.enable();
						}
					}

					@Override
					public void onPlayStop() {
						if(mProximitySensor!=null){
							mProximitySensor.disable();
						}
					}

					@Override
					public void onPlayPause() {
						if(mProximitySensor!=null){
							mProximitySensor.disable();
						}
					}

					@Override
					public void onPlayCompleted() {
						if(mProximitySensor!=null){
							mProximitySensor.disable();
						}
					}

					@Override
					public void onPlayFailed() {
						if(mProximitySensor!=null){
							mProximitySensor.disable();
						}
					}

				});
			}
			return true;
		}
		return false;
	}


	/**
	 * Chooses the body text. A transcription is always shown with quote marks and phone links.
	 * With no transcription, subscribers see the raw text, while other users see the upsell header
	 * only if preferences allow it. The text view is registered for the context menu in every
	 * case.
	 */
	private void loadTextView(View parent, MessageInfo mMessageInfo){
		mIsDisplayUpsell = false;
		TextView mMessageView = (TextView) parent
				.findViewById(R.id.message_text);
		mMessageView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		Preferences prefs = Preferences.getPreferences(getActivity());
		mMessageView.setOnClickListener(null);
		if (prefs.isPVMSubscribed()) {
			if (mMessageInfo.transcribedTextAvailable) {
				mMessageView.setText(getTextWithQuotes(mMessageInfo.text));
				// The quote-mark layout fix must be set up before linking, and it runs after the
				// first layout pass.
				checkSpannedText(mMessageView);
				ReportLinkify.addLinks(mMessageView, Linkify.PHONE_NUMBERS);

			} else {
				mMessageView.setText(mMessageInfo.text);
			}
		} else { // not PVM
			boolean showUpsell = prefs.showUpsellMessage();
			Log.d("MessageViewFragment", "Should show upsell? "
					+ showUpsell);

			if (mMessageInfo.transcribedTextAvailable) {
				mMessageView.setText(getTextWithQuotes(mMessageInfo.text));
				checkSpannedText(mMessageView);
				ReportLinkify.addLinks(mMessageView, Linkify.PHONE_NUMBERS);
			} else if (showUpsell) {
				mIsDisplayUpsell = showUpsell;
				// Users in a trial get the promo variant of the upsell header. Others get the
				// variant without a promo.
				String showText = getString(prefs.isUserInTrial() ?
						R.string.pvm_upsell_header_message_with_promo :
						R.string.pvm_upsell_header_message_no_promo);
				mMessageView.setText(getHtmlColorFormat(showText));
				mMessageView.setMovementMethod(LinkMovementMethod
						.getInstance());
				mMessageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent launchSubscribe = new Intent(
								Intent.ACTION_VIEW);
						// Tapping the upsell body fires an ACTION_VIEW intent with the app's own
						// subscribe URI scheme.
						launchSubscribe
								.setData(Uri
										.parse("com.gardeza.service.vvm.subscribe://android.intent.action.VIEW/upsell"));
						mActivity.startActivity(launchSubscribe);
					}

				});
			}
		}

        registerForContextMenu(mMessageView);

	}

	/**
	 * text is a format string whose first two %s placeholders receive the opening and closing link
	 * tags in that order. The result is parsed by Html.fromHtml into styled underlined text.
	 */
	private CharSequence getHtmlColorFormat(String text) {
		String LINK_START_TAG = String.format("<u><font color=\"#f15c22\">",
				Integer.toHexString(R.color.pvm_upsell_link_color));
		String LINK_END_TAG = "</font></u>";
		String upsellHeaderMessage =
               String.format(text,
                       LINK_START_TAG, LINK_END_TAG);
		return Html.fromHtml(upsellHeaderMessage);
	}

	/*
	* Get text with quote mark included on both end of formatted text
	*/
	private SpannableStringBuilder getTextWithQuotes(String gmsMessageText) {
		ImageSpan imgSpan1 = new ImageSpan(getActivity(),
				R.drawable.message_view_quote_mark_begin, ImageSpan.ALIGN_BASELINE);

		ImageSpan imgSpan2 = new ImageSpan(getActivity(),
				R.drawable.message_view_quote_mark_end, ImageSpan.ALIGN_BASELINE);

		SpannableStringBuilder mSpannableString1 = new SpannableStringBuilder("    ");
		mSpannableString1.setSpan(imgSpan1, 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		SpannableStringBuilder mSpannableString2 = new SpannableStringBuilder(gmsMessageText + "    ");
		mSpannableString2.setSpan(imgSpan2, gmsMessageText.length() + 2,
				gmsMessageText.length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		SpannableStringBuilder mSpannableString3 = new SpannableStringBuilder();
		mSpannableString3.append(mSpannableString1);
		mSpannableString3.append(mSpannableString2);

		return mSpannableString3;
	}

	/**
	 * Runs once after the first layout. The listener removes itself first, so the setText below
	 * cannot trigger it again. If the closing quote wrapped onto a line of its own, the last word
	 * of the previous line is moved down beside it.
	 */
	private void checkSpannedText(final TextView gmsTextView) {
		ViewTreeObserver vto = gmsTextView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
			    ViewTreeObserver obs = gmsTextView.getViewTreeObserver();
			    obs.removeGlobalOnLayoutListener(this);
				// if the last line holds only whitespace, move the last word of the line before it down
				try{
					if (gmsTextView.getText().subSequence(gmsTextView.getLayout().getLineStart(
							gmsTextView.getLineCount()-1),gmsTextView.getLayout()
							.getLineEnd(gmsTextView.getLineCount()-1)).toString().matches("\\s+")) {
						// Keeps every line before the next-to-last one. For example, the lines
						// "Call me back ", "tomorrow please  " and "  " give "    Call me back "
						// here, "tomorrow\nplease  " from the split, and after trimming "Call me
						// back tomorrow\nplease", which is then quoted again.
						StringBuilder newText = new StringBuilder(gmsTextView.getText().subSequence(
								gmsTextView.getLayout().getLineStart(0),gmsTextView
										.getLayout().getLineEnd(
												gmsTextView.getLineCount()-3)).toString());
						String lastSecondLineText = gmsTextView.getText().subSequence(
								gmsTextView.getLayout().getLineStart(gmsTextView.getLineCount()-2),
								gmsTextView
								.getLayout().getLineEnd(gmsTextView.getLineCount()-2)).toString();
						// The match starts at the space before the final word and its trailing
						// spaces. That space is replaced by a newline.
						Matcher matcher = Pattern.compile(" [^ ]+[ ]*$").matcher(lastSecondLineText);
						int index = -1;
						if (matcher.find()) {
							index = matcher.start();
						}
						newText.append(lastSecondLineText.substring(0,index)+"\n"+lastSecondLineText.substring(index+1));
						
						//If gmsText has leading or ending spaces, trim them off
						String gmsText = newText.toString();
						gmsText = gmsText.replaceFirst("^[ ]+", "");
						gmsText = gmsText.replaceAll("[ ]+$", "");
						
						gmsTextView.setText(getTextWithQuotes(gmsText));
					}
				}catch(Exception e) {
					// Any exception while measuring or splitting the lines leaves the original
					// quoted text in place.
					Log.w("MessageViewFragment","check spanned text failed!");
				}
			}
		});
	}

	/**
	 * Bridges MessagingController events to this fragment. Any local deletion finishes the
	 * activity, while read and unread changes update the view only when this fragment's message is
	 * the current one.
	 */
	class MessageViewListener extends MessagingListener {

		@Override
		public void deleteLocalMessage(Account account, String folder,
				Message messageContext) {

			mActivity.finish();
		}

		@Override
		public void markLocalMessageRead(Account account, String folder,
                com.gardeza.service.vvm.mail.Message message) {

            if (checkIfCurrent()) {
				onMarkMessageAsRead();
			}
		}

		@Override
		public void markLocalMessageUnread(Account account, String folder,
                com.gardeza.service.vvm.mail.Message message) {

            if (checkIfCurrent()) {
				onMarkMessageAsUnread();
			}
		}
	}

	/**
	 * Shows the header in normal weight, hides the unread decoration and enables the mark-unread
	 * button. For faxes it also logs a read event.
	 */
	private void onMarkMessageAsRead() {
		Log.d("MessageViewFragment","Mark message read");
		mFirstNameView.setTypeface(Typeface.DEFAULT);
        mLastNameView.setTypeface(Typeface.DEFAULT);
        mDetailView.setTypeface(Typeface.DEFAULT);
        if (mNewMsgDecoration != null) {
            mNewMsgDecoration.setVisibility(View.INVISIBLE);
        }

        if (mMarkUnreadButton != null) {
            mMarkUnreadButton.setEnabled(true);
        }

		if (mMessageInfo.type == MessageInfo.Type.FAX_MESSAGE) {
			Log.d("VVM_Analytics", "FlurryAgent: logEvent Fax Notification Read");
			FlurryAgent.logEvent("Fax Notification Read");
		}
	}

    /**
     * Sets the unread flag, bolds the header, shows the decoration and disables the mark-unread
     * button, since the message is already unread.
     */
    private void onMarkMessageAsUnread() {
		Log.d("MessageViewFragment","Mark message unread");
        mMessageInfo.unread = true;
        mFirstNameView.setTypeface(Typeface.DEFAULT_BOLD);
        mLastNameView.setTypeface(Typeface.DEFAULT_BOLD);
        mDetailView.setTypeface(Typeface.DEFAULT_BOLD);
        if (mNewMsgDecoration != null) {
            mNewMsgDecoration.setVisibility(View.VISIBLE);
        }
        if (mMarkUnreadButton != null) {
            mMarkUnreadButton.setEnabled(false);
        }
        // Keep the player's copy of the message info in sync.
        if (mVoiceMailsPlayer != null) {
            mVoiceMailsPlayer.setMessagePlayerInfo(mMessageInfo);
        }
	}

	/**
	 * preservedRelease frees the player during pause. onResume calls restore to bring it back.
	 */
	@Override
	public void onPause() {
		Log.d("MessageViewFragment", "onPause(): " + mMessageInfo.messageUid);
		super.onPause();
		Log.d("MessageViewFragment","releasing player resource on fragment onPause()");
		if (mVoiceMailsPlayer != null) {
			mVoiceMailsPlayer.preservedRelease();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("MessageViewFragment", "onResume(): " + mMessageInfo.messageUid);

		// Reloads the sender when preferences flag that the senders database needs a refresh, for
		// example after contacts changed while the fragment was paused.
		if (Preferences.getPreferences(getActivity()).getRefreshSendersDatabase()) {
			Log.d("MessageViewFragment", "contact information changed, update fragment");
			updateSender(getMessageInfo());
		}

		if (mVoiceMailsPlayer != null) {
			Log.d("MessageViewFragment","restoring player resource in fragment onResume()");
			mVoiceMailsPlayer.restore();
		}

		// Autoplay is checked again here, so a message that becomes current while paused can start
		// playing on resume.
		checkAutoPlay();
	}

	/**
	 * Removes the listener added in onCreate before the player is fully released.
	 */
	public void onDestroy() {
		Log.d("MessageViewFragment", "OnDestroy " + mMessageInfo.messageUid);
		MessagingController.getInstance(mActivity).removeListener(mListener);

		super.onDestroy();
		releasePlayer();
	}

	/**
	 * Pairs with onStart, so the sensor only listens while the fragment is started.
	 */
	@Override
	public void onStop() {
		Log.d("MessageViewFragment", "OnStop " + mMessageInfo.messageUid);
		super.onStop();
		if(mProximitySensor!=null){
			mProximitySensor.unregisterListener();
		}
	}

	public MessageInfo getMessageInfo() {
		return mMessageInfo;
	}

	/**
	 * Updates the model first. The lock icon and the fax icon's position both follow
	 * mMessageInfo.locked.
	 */
	public void setLockState(boolean setLocked) {
		mMessageInfo.locked = setLocked;
		if (mLockIconView != null) {
			mLockIconView.setVisibility(mMessageInfo.locked ? View.VISIBLE
					: View.GONE);
			mLockIconView.invalidate();
		}
		setFaxIconViewParams(mMessageInfo);
	}

	/**
	 * Reads the Boolean tag on the play button. It returns false when there is no player area or
	 * the tag was never set.
	 */
	public boolean isPlayed() {
		boolean isPlayed = false;
		if (mMessagePlayerView != null) {
			final View playPauseButton = mMessagePlayerView
					.findViewById(R.id.playPauseButton);
			Object played = playPauseButton.getTag(R.id.isPlayed);
			if (played != null) {
				isPlayed = (Boolean) played;
			}
		}
		return isPlayed;
	}

	/**
	 * The field is cleared after release, so later player calls become no-ops and attachPlayer can
	 * build a fresh player.
	 */
	public void releasePlayer() {
		if (mVoiceMailsPlayer != null) {
			mVoiceMailsPlayer.release();
			mVoiceMailsPlayer= null;
		}
	}

	public void pausePlayer() {
		if (mVoiceMailsPlayer != null && mVoiceMailsPlayer.isPlaying()) {
			mVoiceMailsPlayer.pause();
		}
	}

	/**
	 * Key codes are forwarded only while a message is actually playing.
	 */
	public void onKeyEvent(int keyCode) {
		if (mVoiceMailsPlayer != null) {
			if (mVoiceMailsPlayer.isPlaying()) {
				VoicemailsUtility.reportKeyEvent(keyCode);
			}
		}
	}

	/**
	 * Call this only after the view exists. The player's text labels are always blanked. With
	 * focus, the header and buttons get full spoken descriptions, and without focus every
	 * description becomes a non-breaking space. The mMessageInfo parameter shadows the field.
	 */
	public void setVoicemailFragmentContentDescription(MessageInfo mMessageInfo, boolean mHasFocus) {
		if (mLongDateView2 != null) {
			mLongDateView2.setContentDescription("\u00a0");
		}

		if (mLongDateView != null) {
			View mCallTextView = null;
			View mSendTextView = null;
			View mMarkUnReadTextView = null;
			View mCallButtonView = null;
			View mSendButtonView = null;
			View mMarkUnReadButtonView = null;

			if (mMessagePlayerView != null) {
				mCallTextView = mMessagePlayerView.findViewById(R.id.call_text_view);
				mSendTextView = mMessagePlayerView.findViewById(R.id.send_text_view);
				mMarkUnReadTextView = mMessagePlayerView.findViewById(R.id.mark_unread_text_view);
				mCallButtonView = mMessagePlayerView.findViewById(R.id.callButton);
				mSendButtonView = mMessagePlayerView.findViewById(R.id.sendButton);
				mMarkUnReadButtonView = mMessagePlayerView.findViewById(R.id.markUnreadButton);
			}
			if (mCallTextView != null) {
				mCallTextView.setContentDescription("\u00a0");
			}
			if (mSendTextView != null) {
				mSendTextView.setContentDescription("\u00a0");
			}
			if (mMarkUnReadTextView != null) {
				mMarkUnReadTextView.setContentDescription("\u00a0");
			}
			if (mHasFocus) {
				mLongDateView.setContentDescription(FormatUtil.formatLongDateString(mMessageInfo.date,
						10L, mActivity));
				mFirstNameView.setContentDescription(mFirstNameView.getText()
						+ " " + mLastNameView.getText());
				mLastNameView.setContentDescription("\u00a0");
				mDetailView.setContentDescription(mMessageInfo.phoneNumber
						+ "\u00a0");
				if (mCallButtonView != null) {
					mCallButtonView.setContentDescription(getActivity()
							.getString(R.string.player_call));
				}
				if (mSendButtonView != null) {
					mSendButtonView.setContentDescription(getActivity()
							.getString(R.string.player_send_description));
				}
				if (mMarkUnReadButtonView != null) {
					mMarkUnReadButtonView.setContentDescription(getString(R.string.player_mark_unread_description));
				}
				mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
			} else {
				mLongDateView.setContentDescription("\u00a0");
				mFirstNameView.setContentDescription("\u00a0");
				mLastNameView.setContentDescription("\u00a0");
				mDetailView.setContentDescription("\u00a0");
				if (mCallButtonView != null) {
					mCallButtonView.setContentDescription("\u00a0");
				}
				if (mSendButtonView != null) {
					mSendButtonView.setContentDescription("\u00a0");
				}
				if (mMarkUnReadButtonView != null) {
					mMarkUnReadButtonView.setContentDescription("\u00a0");
				}
                mContactPhotoView.setContentDescription("\u00a0");
			}
		}
	}

	public void setFaxFragmentContentDescription(MessageInfo mMessageInfo, boolean mHasFocus) {
        if (mLongDateView2 != null) {
            mLongDateView2.setContentDescription("\u00a0");
        }

        if (mLongDateView != null) {
            // These fax action views are looked up in the activity's whole view hierarchy, not in
            // this fragment's view.
            View mForwardFaxView = getActivity().findViewById(R.id.fax_forward);
            View mShareFaxView = getActivity().findViewById(R.id.fax_share);
            View mSaveFaxView = getActivity().findViewById(R.id.fax_save);
            if (mHasFocus) {
                mLongDateView.setContentDescription(FormatUtil.formatLongDateString(mMessageInfo.date,
                     10L, mActivity));
                mFirstNameView.setContentDescription(mFirstNameView.getText()
                     + " " + mLastNameView.getText());
                mLastNameView.setContentDescription("\u00a0");
                mDetailView.setContentDescription(mMessageInfo.phoneNumber + "\u00a0");
                if (mForwardFaxView != null) {
                    mForwardFaxView.setContentDescription(
                             getString(R.string.fax_forward_content_description));
                }
                if (mShareFaxView != null) {
                    mShareFaxView.setContentDescription(
                            getString(R.string.fax_share_content_description));
                }
                if (mSaveFaxView != null) {
                    mSaveFaxView.setContentDescription(
                            getString(R.string.fax_save_content_description));
                }
                mContactPhotoView.setContentDescription(getResources().getString(
                        R.string.add_or_edit_contact));
            } else {
                mLongDateView.setContentDescription("\u00a0");
                mFirstNameView.setContentDescription("\u00a0");
                mLastNameView.setContentDescription("\u00a0");
                mDetailView.setContentDescription("\u00a0");
                if (mForwardFaxView != null) {
                    mForwardFaxView.setContentDescription("\u00a0");
                }
                if (mShareFaxView != null) {
                    mShareFaxView.setContentDescription("\u00a0");
                }
                if (mSaveFaxView != null) {
                    mSaveFaxView.setContentDescription("\u00a0");
                }
                mContactPhotoView.setContentDescription("\u00a0");
            }
        }
    }
	
	/**
	 * Shows the contact's name split over the two name views.
	 */
	private void setName(ContactUtility.ContactInfo info, final TextView firstView, final TextView lastView) {
		if (TextUtils.isEmpty(info.mDisplayName)) {
			firstView.setText(getString
					(R.string.unknown_number_first_line));
			lastView.setText(getString
					(R.string.unknown_number_second_line));
			firstView.setContentDescription(getString(R.string.unknown_number));
			lastView.setContentDescription("\u00a0");
		} else {
			String firstName = "";
			String lastName = "";

			if (!TextUtils.isEmpty(info.mPrefix)) {
				firstName = info.mPrefix + " ";
		    }
			if (!TextUtils.isEmpty(info.mFirstName)) {
				firstName += info.mFirstName + " ";
			}
			if (!TextUtils.isEmpty(info.mMiddleName)) {
				firstName += info.mMiddleName;
			}
			if (!TextUtils.isEmpty(info.mLastName)) {
				lastName = info.mLastName;
			}
			if (!TextUtils.isEmpty(info.mSuffix)) {
				lastName += ", " + info.mSuffix;
			}

			if (TextUtils.isEmpty(firstName)) {
				firstView.setText(lastName);
				lastView.setText("");
				firstView.setContentDescription(info.mDisplayName);
				lastView.setContentDescription("\u00a0");
			} else {
				firstView.setText(firstName);
				lastView.setText(lastName);
				firstView.setContentDescription(info.mDisplayName);
				lastView.setContentDescription("\u00a0");
			}
		}
	}

	/**
	 * Returns the user's font scale, where 1.0 is the default size. loadInfoView uses it to choose
	 * the detail line's alignment.
	 */
	private float getScale() {
		final Configuration config = getResources().getConfiguration();
		return config.fontScale;
	}

	/**
	 * Passes the paused state on to the player.
	 */
	public void setPlayerPaused(boolean isPaused) {
		if (mVoiceMailsPlayer != null) {
			mVoiceMailsPlayer.setPlayerPaused(isPaused);
		}
	}


	/**
	 * Starts playback automatically when the activity asks for it, this
	 * message is the current one, the session is still active and the
	 * auto-start tip has been shown.
	 */
	public void checkAutoPlay() {
		Log.d("MessageViewFragment", "autoPlay()");
		// All five conditions must hold. The press is simulated with performClick, so the player
		// reacts as it would to a real tap. processedAutoPlay then lets the activity record that
		// the request was used, even if no play button was found.
		if (mActivity.shouldAutoPlay() && checkIfCurrent() && !VVMSession.isSessionEnded()
				&& TutorialActivity.isTipShown(getActivity(), 1)
				&& mMessagePlayerView != null) {
			View playPauseButton = null;

			playPauseButton = mMessagePlayerView.findViewById(R.id.playPauseButton);

			if (playPauseButton != null) {
				playPauseButton.performClick();
			}
			mActivity.processedAutoPlay();
		}
	}
}

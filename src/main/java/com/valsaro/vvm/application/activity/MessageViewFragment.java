/*
 * Shows one voicemail, fax or locally generated message inside a MessageViewActivity. onCreateView
 * picks the layout from the message type or, when phoneNumber is "GardeZa", from substrings of
 * attachmentUri. setMessageInfo also stores the MessageInfo in the arguments, so onCreate can
 * restore it after the fragment is recreated. For voicemail, loadTextView and loadInfoView fill
 * the view, then attachPlayer creates a VoicemailsPlayer. The player's play callbacks turn the
 * proximity sensor on and off, and the sensor shows or hides a screen-lock dialog. Lifecycle
 * methods pause, preserve, restore and release the player, and a MessagingListener posts
 * read/unread/delete events through actionsHandler back onto the fragment for that message.
 */
package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.SendersUpdateScheduler;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.dialogs.ScreenLockDialogManager;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialogFactory;
import com.valsaro.vvm.application.activity.setup.PVMUpgradeActivity;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.calleryd.CallerYdBeaconSender;
import com.valsaro.vvm.application.common.SelectableMovementMethod;
import com.valsaro.vvm.application.mail.internet.MimeUtility;
import com.valsaro.vvm.application.proximity.ProximitySensor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageViewFragment extends Fragment
{
	private static final String TAG = "MessageViewFragment";
	/**
	 * Closes the underline and font tags opened by FONT_COLOR_BEGIN_TAG; getHtmlColorFormat passes
	 * both into the upsell string as its two format arguments.
	 */
	private static final String FONT_COLOR_END_TAG = "</font></u>";

	/**
	 * Set by setMessageInfo or restored from the arguments in onCreate. onCreateView, the
	 * lifecycle logs and most helpers read it without a null check, so it must be present before
	 * the view is created.
	 */
	private MessageInfo mMessageInfo;
	/**
	 * Assigned in onAttach by casting the host. Used as the Context for formatting, contact
	 * lookups and autoplay state, and finished when the message is deleted.
	 */
	private MessageViewActivity mActivity;
	/**
	 * Found only by setUpMessageView. Fax views never set it, so attachPlayer, isPlayed and
	 * checkAutoPlay fall through to their no-player results for faxes.
	 */
	private View mMessagePlayerView;
	private View mMessagePlayerSeparatorView;
	/**
	 * Registered with MessagingControllerListeners in onCreate and removed in onDestroy; the two
	 * calls must stay paired or a destroyed fragment keeps receiving events.
	 */
	private MessageViewListener mListener;
	private View mLockIconView;
	/**
	 * Only found for non-local messages whose player view holds a markUnreadButton. Kept enabled
	 * while the message is read and disabled while it is unread.
	 */
	private View mMarkUnreadButton;
	private View mFaxIconView;

	private CustomQuickContactBadge mContactPhotoView;
	private TextView mDetailView;
	private TextView mFirstNameView;
	private TextView mLastNameView;
	private TextView mLongDateView;
	private TextView mLongDateView2;
	/**
	 * Created in onCreate, so the runnables posted by MessageViewListener run on the thread that
	 * created the fragment. onStop clears anything still queued.
	 */
	private Handler actionsHandler;
	private ImageView mNewMsgDecoration;

	/**
	 * Null until attachPlayer creates a player and again after releasePlayer. Every use checks for
	 * null because fax and local-message views never get one.
	 */
	@Nullable
	private VoicemailsPlayer mVoiceMailsPlayer = null;
	/**
	 * Only created for voice messages in createVoicemailMessageView. The player listener enables
	 * it while audio plays and disables it on stop, pause, completion or failure.
	 */
	private ProximitySensor mProximitySensor = null;
	/**
	 * Built with the fragment so onDestroyView can always hide the dialog, even when no sensor was
	 * ever created.
	 */
	private ScreenLockDialogManager screenLockDialog = new ScreenLockDialogManager();

	/**
	 * Only assigned for the CYD welcome layout; for every other view it stays null and
	 * setupECIButton does nothing.
	 */
	private Button mEnableEciButton;

	/**
	 * The %06X takes the color with its alpha byte masked off. For example 0xFF123456 & 0xffffff
	 * formats to "<u><font color=\"#123456\">".
	 */
	private String FONT_COLOR_BEGIN_TAG = "<u><font color=\"#%06X\">";

	/**
	 * Keeps the message both in the field and in the fragment arguments. When the system recreates
	 * the fragment the field is empty, and onCreate reads the "messageInfo" parcelable back.
	 */
	public void setMessageInfo(MessageInfo messageInfo)
	{
		mMessageInfo = messageInfo;
		VVMLog.d(TAG, "setMessageInfo");

		Bundle args = new Bundle();
		args.putParcelable("messageInfo", messageInfo);
		setArguments(args);
	}
	
	/**
	 * Enables mark-unread only for an already read message; does nothing before loadInfoView has
	 * found the button.
	 */
	public void updateState(){
		if (mMarkUnreadButton != null) mMarkUnreadButton.setEnabled(!mMessageInfo.unread);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Request code 1234 matches startECISettingActivity. Only an ENABLE_ECI_RESULT extra of 1
	 * finishes the host; a missing extra reads as -1 and a missing Intent is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1234 && data!=null) {
			if (data.getIntExtra("ENABLE_ECI_RESULT", -1) == 1)
				getActivity().finish();
		}
	}

	/**
	 * Pairs with unregisterListener in onStop, so the sensor only listens while the fragment is
	 * started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mProximitySensor != null) {
			mProximitySensor.registerListener();
		}
	}

	/**
	 * The cast requires the host to be a MessageViewActivity; any other host throws
	 * ClassCastException here.
	 */
	@Override
	public void onAttach(Activity activity) {
		VVMLog.d(TAG, "OnAttach ");
		super.onAttach(activity);
		mActivity = (MessageViewActivity)activity;
	}

	/**
	 * Chooses a builder by message kind. Local "GardeZa" messages are routed by attachmentUri,
	 * then voice and fax messages by type, and an unknown type is logged and returns a null view.
	 * The receiver registered here is unregistered in onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		SendersUpdateScheduler.getInstance(mActivity).registerReceiver(mUpdateReceiver);

		VVMLog.d(TAG, "messageInfo: " + mMessageInfo.messageUid + " " + mMessageInfo.attachmentUri + " " + mMessageInfo.phoneNumber + " " + mMessageInfo.type);

		View view = null;

		if ("GardeZa".equals(mMessageInfo.phoneNumber))
		{
			// Order matters: "welcome-upsell-multiline" also contains "welcome-", so it must be
			// tested before the generic welcome branch. The CYD welcome view needs CallerYd
			// enabled and a brand name other than "MVNO"; anything else falls back to the plain
			// local view.
			if (mMessageInfo.attachmentUri.contains("trial-vm2t-congrats"))
				view = createTrialCongratsMessageView(inflater, container);
			else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ending"))
				view = createTrialIsEndingMessageView(inflater, container);
			else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ended"))
				view = createTrialEndedMessageView(inflater, container);
			else if (mMessageInfo.attachmentUri.contains("welcome-upsell-multiline"))
				view = createUpsellMessageView(inflater, container);
			else if (mMessageInfo.attachmentUri.contains("welcome-") && CallerYDVisbilityController.isCallerYdEnabled() && !"MVNO".equals(BrandFeatures.getInstance().getBrandName()))
				view = createLocalMessageViewWithEnableCYD(inflater, container);
			else
				view = createLocalMessageView(inflater, container);

			// createUpsellMessageView can return null, hence the check. Local messages never show
			// the button panel.
			if (view != null) {
				View buttonPanel = view.findViewById(R.id.button_panel);
				if (buttonPanel != null) {
					buttonPanel.setVisibility(View.GONE);
				}
			}
			// setUpMessageView accepts a null view and then does nothing.
			setUpMessageView(view);
		}
		else if (mMessageInfo.type == MessageInfo.Type.VOICE_MESSAGE)
		{
			view = createVoicemailMessageView(inflater, container);
		}
		else if (mMessageInfo.type == MessageInfo.Type.FAX_MESSAGE)
		{
			view = createFaxMessageView(inflater, container);
		}
		else
			VVMLog.e(TAG, "Can't load voicemail. Unsupported type: " + mMessageInfo.type);

		// Runs for every branch, including the unsupported-type one, so the action bar is set up
		// even when no view is returned.
		MessageViewActivity localMessageViewActivity = (MessageViewActivity)getActivity();
		localMessageViewActivity.setUpMessageViewActionBar();

		return view;
	}

	private View createLocalMessageView(LayoutInflater inflater, ViewGroup container) {
		VVMLog.d(TAG, "createLocalMessageView");
		View localView = inflater.inflate(R.layout.message_view, container, false);
		loadTextView(localView, this.mMessageInfo, false);
		return localView;
	}

	/**
	 * Same as the local view, but uses the CYD layout, binds the enable button and appends the CYD
	 * suffix to the transcribed text. setupECIButton must run after the button is found, because
	 * it does nothing while the field is null.
	 */
	private View createLocalMessageViewWithEnableCYD(LayoutInflater inflater, ViewGroup container) {
		VVMLog.d(TAG, "createLocalMessageViewWithEnableCYD");
		View localView = inflater.inflate(R.layout.message_view_cyd, container, false);


		mEnableEciButton = (Button) localView.findViewById(R.id.enable_eci_button);
		setupECIButton();

		loadTextView(localView, this.mMessageInfo, true);
		CallerYdBeaconSender.send(260, 0, getContext());

		return localView;
	}

	/**
	 * Shows the button only while CallerYd is available but not yet enabled, and clicking it opens
	 * ECISettingActivity. onResume calls this again, so visibility is re-evaluated after returning
	 * from settings.
	 */
	private void setupECIButton() {
		if (mEnableEciButton != null) {
			if(CallerYDVisbilityController.isCallerYdEnabled() && !CallerYd.getInstance(getActivity()).isEnabled()) {
				mEnableEciButton.setVisibility(View.VISIBLE);
				InstrumentationCallbacks.setOnClickListenerCalled(mEnableEciButton, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					CallerYdBeaconSender.send(260, 1, getContext());
					startECISettingActivity();
					}
				});
			} else {
				mEnableEciButton.setVisibility(View.GONE);
			}
			handleOverlayPermissionChanges();
		}
	}

	/**
	 * Only acts when CallerYd is enabled. It reports and stores a changed overlay permission, then
	 * asks CallerYd to silently disable itself if that permission is off.
	 */
	private void handleOverlayPermissionChanges() {
		// If CallerYd is not supported or disabled, no need to check overlay permission status.
		if (!CallerYDVisbilityController.isCallerYdEnabled())
			return;

		if(CallerYd.getInstance(getContext()).didOverlayPermissionChanged()) {
		// Notify about the overlay permission change and then persist the state of the permission.
		CallerYd.getInstance(getContext()).notifyOverlayPermissionChanged();
		CallerYd.getInstance(getContext()).persistOverlayPermissionState();
		}

		// Disable CallerYd in case the overlay permission has been disabled
		CallerYd.getInstance(getContext()).silentlyDisableCallerYDIfOverlayPermissionDisabled(new CallerYd.Listener() {
			@Override
			public void onResult(CallerYd.Result result) {
				// A successful silent disable shows the enable button again, even if
				// setupECIButton hid it just before because CallerYd had been enabled.
				if(result == CallerYd.Result.SUCCESS) {
					mEnableEciButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Started for a result so onActivityResult can finish the host when the setting was turned on.
	 */
	private void startECISettingActivity() {
		Intent intent = new Intent(getActivity(), ECISettingActivity.class);
		startActivityForResult(intent, 1234);
	}

	/**
	 * Voicemail path. setUpMessageView has to run before checkAutoPlay, because autoplay clicks
	 * the play button inside mMessagePlayerView, which that call assigns.
	 */
	private View createVoicemailMessageView(LayoutInflater inflater, ViewGroup container) {
		VVMLog.d(TAG, "createVoicemailMessageView");
		View localView = inflater.inflate(R.layout.message_view, container, false);
		loadTextView(localView, this.mMessageInfo, false);
		setUpMessageView(localView);
		checkAutoPlay();
		initProximitySensor();
		return localView;
	}

	/**
	 * Faxes get their own layout and loadFaxInfoView instead of setUpMessageView, so no player or
	 * proximity sensor is created for them.
	 */
	private View createFaxMessageView(LayoutInflater inflater, ViewGroup container)
	{
		VVMLog.d(TAG, "createVoicemailMessageView");
		View localView = inflater.inflate(R.layout.message_view_fax, container, false);

		if (localView != null) {
			loadFaxInfoView(localView, this.mMessageInfo);

			TextView localTextView = (TextView)localView.findViewById(R.id.message_text);
			localTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
			InstrumentationCallbacks.setOnClickListenerCalled(localTextView, null);
		}
		return localView;
	}

	/**
	 * Shows the message text with phone numbers linked. Only users who are not premium paid get
	 * the touchable extra text that opens the upgrade screen.
	 */
	private View createTrialCongratsMessageView(LayoutInflater inflater, ViewGroup container)
	{
		VVMLog.d(TAG, "createTrialCongratsMessageView");

		View localView = inflater.inflate(R.layout.message_view_trial_congrats, container, false);

		TextView localTextView = (TextView) localView.findViewById(R.id.message_text);
		localTextView.setText(mMessageInfo.text);
		localTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		ReportLinkify.addLinks(localTextView, Linkify.PHONE_NUMBERS);

		Context context = localTextView.getContext();
		Preferences preferences = Preferences.getPreferences(context.getApplicationContext());
		if (!preferences.isPremiumPaidUser())
		{
			setUpVoicemailToTextLink(localView);
		}

		return localView;
	}

	/**
	 * The subscribe button opens PVMUpgradeActivity with the UPGRADE extra and logs the reminder
	 * event. Premium paid users get a disabled button and no extra-text link.
	 */
	private View createTrialIsEndingMessageView(LayoutInflater inflater, ViewGroup container)
	{
		VVMLog.d(TAG, "createTrialIsEndingMessageView");

		View localView = inflater.inflate(R.layout.message_view_trial_ending, container, false);

		TextView localTextView = (TextView) localView.findViewById(R.id.message_text);
		localTextView.setText(mMessageInfo.text);
		localTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		ReportLinkify.addLinks(localTextView, Linkify.PHONE_NUMBERS);

		Button subscribe_button = (Button) localView.findViewById(R.id.subscribe_button);
		InstrumentationCallbacks.setOnClickListenerCalled(subscribe_button, new View.OnClickListener() {
			public void onClick(View subscribeButtonView)
			{
				subscribeButtonView.getContext().startActivity(
						new Intent(subscribeButtonView.getContext().getApplicationContext(), PVMUpgradeActivity.class)
								.putExtra("com.valsaro.vvm.intent.extra.UPGRADE", true));
				VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Clicked Subscribe from 1st reminder");
				ExternalLogger.logEvent("Clicked Subscribe from 1st reminder");
			}
		});

		Context context = subscribe_button.getContext();
		Preferences preferences = Preferences.getPreferences(context.getApplicationContext());
		if (preferences.isPremiumPaidUser()) {
			subscribe_button.setEnabled(false);
		}
		else
		{
			setUpVoicemailToTextLink(localView);
		}

		return localView;
	}

	/**
	 * Same structure as the trial-ending view, but uses its own layout and the expired-reminder
	 * analytics event.
	 */
	private View createTrialEndedMessageView(LayoutInflater inflater, ViewGroup container)
	{
		VVMLog.d(TAG, "createTrialEndedMessageView");
		View localView = inflater.inflate(R.layout.message_view_trial_ended, container, false);

		TextView localTextView = (TextView) localView.findViewById(R.id.message_text);
		localTextView.setText(mMessageInfo.text);
		localTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		ReportLinkify.addLinks(localTextView, Linkify.PHONE_NUMBERS);

		Button subscribe_button = (Button) localView.findViewById(R.id.subscribe_button);
		InstrumentationCallbacks.setOnClickListenerCalled(subscribe_button, new View.OnClickListener() {
			public void onClick(View subscribeButtonView)
			{
				subscribeButtonView.getContext().startActivity(
						new Intent(subscribeButtonView.getContext().getApplicationContext(), PVMUpgradeActivity.class)
								.putExtra("com.valsaro.vvm.intent.extra.UPGRADE", true));
				VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Clicked Subscribe from expired reminder");
				ExternalLogger.logEvent("Clicked Subscribe from expired reminder");
			}
		});

		Context context = subscribe_button.getContext();
		Preferences preferences = Preferences.getPreferences(context.getApplicationContext());
		if (preferences.isPremiumPaidUser()) {
			subscribe_button.setEnabled(false);
		}
		else
		{
			setUpVoicemailToTextLink(localView);
		}

		return localView;
	}

	/**
	 * Returns null when the layout lacks message_text, and onCreateView handles that. The upsell
	 * string takes the self-service portal name as its format argument and is rendered as HTML
	 * with magenta links.
	 */
	private View createUpsellMessageView(LayoutInflater inflater, ViewGroup container) {
		VVMLog.d(TAG, "createUpsellMessageView");
		View localView = inflater.inflate(R.layout.message_view, container, false);

		TextView localTextView = (TextView) localView.findViewById(R.id.message_text);

		if (localTextView == null)
			return null;

		localTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));
		InstrumentationCallbacks.setOnClickListenerCalled(localTextView, null);
		localTextView.setLinkTextColor(this.getResources().getColor(R.color.tmus_magenta));
		localTextView.setText(Html.fromHtml(getString(R.string.initial_voicemail_upsell_message, Utility.getSelfServicePortalNameString(getActivity()))));
		return localView;
	}

	/**
	 * Restores mMessageInfo from the arguments only when setMessageInfo has not already set it.
	 * The handler is created here, before any listener event can post to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		VVMLog.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		VVMLog.d(TAG, "onCreate " + (mMessageInfo != null ? mMessageInfo.messageUid : "null"));
		if (mMessageInfo == null) {
			Bundle localBundle = getArguments();
			MessageInfo messageInfo = localBundle.getParcelable("messageInfo");
			if (messageInfo != null)
				mMessageInfo = messageInfo;
		}

		mListener = new MessageViewListener();

		MessagingControllerListeners.addListener(mListener);
		actionsHandler = new Handler();
	}

	/**
	 * True only when the host's current message id equals this fragment's uid; a missing activity
	 * or id gives false. checkAutoPlay relies on this so that only the displayed page auto-plays.
	 */
	private boolean checkIfCurrent()
	{
		VVMLog.d(TAG, "checkIfCurrent()");

		final MessageViewActivity localMessageViewActivity = (MessageViewActivity)getActivity();
		if (null != localMessageViewActivity)
		{
			String currentMessageId = localMessageViewActivity.getCurrentMessageId();
			if (null != currentMessageId)
				return currentMessageId.equals(mMessageInfo.messageUid);
		}
		else
			VVMLog.d(TAG, "Activity is null..");
		return false;
	}

	/**
	 * Delegates to the host, because a listener event may concern a message shown by another
	 * fragment; returns null once detached.
	 */
	private MessageViewFragment getFragmentWithId(String messageId)
	{
		VVMLog.d(TAG, "getFragmentWithId for: " + messageId);

		final MessageViewActivity localMessageViewActivity = (MessageViewActivity)getActivity();
		if (null != localMessageViewActivity)
			return localMessageViewActivity.getFragmentWithId(messageId);
		VVMLog.d(TAG, "Activity is null..");

		return null;
	}

	/**
	 * Assigns the player views before loadInfoView, because loadInfoView looks up markUnreadButton
	 * inside mMessagePlayerView. The fax icon is hidden because this path only serves non-fax
	 * messages.
	 */
	private void setUpMessageView(View view) {
		if (view != null) {
			mMessagePlayerView = view.findViewById(R.id.message_player);
			mMessagePlayerSeparatorView = view.findViewById(R.id.player_separator);
			mLockIconView = view.findViewById(R.id.lock_icon);
			mFaxIconView = view.findViewById(R.id.fax_icon);
			if (mFaxIconView != null) {
				mFaxIconView.setVisibility(View.GONE);
			}

			loadInfoView(view, this.mMessageInfo);
			attachPlayer();
		}
	}

	/**
	 * The sensor is created but only acts while enabled; the player listener in attachPlayer
	 * enables it during playback.
	 */
	private void initProximitySensor() {
		VVMLog.d(TAG, "initProximitySensor()");
		
		mProximitySensor = new ProximitySensor(getActivity(), new ProximitySensor.Callback()
		{
			@Override
			public void sensorActivated()
			{
				VVMLog.d(TAG, "ProximitySensor activated");

				// Activation only shows the lock dialog while playback has the sensor enabled,
				// whereas deactivation always hides it.
				if ((mProximitySensor != null) && (mProximitySensor.isEnabled())) {
					screenLockDialog.showScreenLockDialog(getActivity());
				}
			}

			@Override
			public void sensorDeactivated()
			{
				VVMLog.d(TAG, "ProximitySensor deactivated");
				screenLockDialog.hideScreenLockDialog();
			}
		});
	}

	/**
	 * Binds the header views and styles them bold for unread messages. Local "GardeZa" messages
	 * get a fixed image and return early, and updateSender returning true also skips the button
	 * descriptions below.
	 */
	private void loadInfoView(View rootView, MessageInfo messageInfo)
	{
		mDetailView = ((TextView)rootView.findViewById(R.id.detail));
		mFirstNameView = ((TextView)rootView.findViewById(R.id.first_name));
		mLastNameView = ((TextView)rootView.findViewById(R.id.last_name));
		mContactPhotoView = ((CustomQuickContactBadge)rootView.findViewById(R.id.photo));
		View localLockIconView = rootView.findViewById(R.id.lock_icon);
		mNewMsgDecoration = (ImageView)rootView.findViewById(R.id.newDecoration);

		mFirstNameView.setSingleLine();
		mLastNameView.setSingleLine();

		mFirstNameView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mLastNameView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mDetailView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mDetailView.getLayoutParams();
		// With the default font scale of 1.0 or less, the detail line is aligned to the bottom of
		// the new-message decoration. At a larger scale, for example 1.15, passing 0 clears that
		// rule.
		if (getScale() <= 1.0F)
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.newDecoration);
		else {
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		}

		this.mLongDateView = ((TextView)rootView.findViewById(R.id.tstamp));
		if (this.mLongDateView != null)
		{
			this.mLongDateView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mLongDateView.setText(FormatUtil.formatDateStringInSMV(messageInfo.date, 10L, mActivity));
			// Below API 17 the views get a non-breaking space as their content description instead
			// of the spoken date.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				this.mLongDateView.setContentDescription("\u00a0");
			} else {
				this.mLongDateView.setContentDescription(FormatUtil.formatLongDateStringInSMV(messageInfo.date, 10L, mActivity));
			}
		}
		this.mLongDateView2 = ((TextView)rootView.findViewById(R.id.tstamp2));
		if (this.mLongDateView2 != null)
		{
			this.mLongDateView2.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mLongDateView2.setText(FormatUtil.formatTimeStringInSMV(messageInfo.date, 10L, mActivity));
			mLongDateView2.setContentDescription("\u00a0");
		}

		if (this.mNewMsgDecoration != null) {
			this.mNewMsgDecoration.setVisibility(messageInfo.unread ? View.VISIBLE : View.INVISIBLE);
		}

		localLockIconView.setVisibility(messageInfo.locked ? View.VISIBLE : View.GONE);

		// Local messages show the phone number string itself as the name, have no contact link and
		// hide the detail line. Returning here also leaves mMarkUnreadButton unset.
		if ("GardeZa".equals(messageInfo.phoneNumber))
		{
			VVMLog.d(TAG, "Welcome voicemail, special treatment");

			mContactPhotoView.setImageResource(R.drawable.tmo_intro_image);
			mContactPhotoView.assignContactUri(null);
			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));

			mFirstNameView.setText(messageInfo.phoneNumber);
			mLastNameView.setText(" ");
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mFirstNameView.setContentDescription("\u00a0");
				mLastNameView.setContentDescription("\u00a0");
			}
			mDetailView.setVisibility(View.INVISIBLE);
			return;
		}

		// Clicking disables the button at once and asks VoicemailsUtility to mark the message
		// unread; the listener callback later restyles the view.
		mMarkUnreadButton = mMessagePlayerView.findViewById(R.id.markUnreadButton);
		if (mMarkUnreadButton != null) {
			InstrumentationCallbacks.setOnClickListenerCalled(mMarkUnreadButton, new View.OnClickListener() {
				public void onClick(View markUnreadView) {
					mMarkUnreadButton.setEnabled(false);
					VoicemailsUtility.markMessageUnread(mActivity.getApplicationContext(), mMessageInfo);
				}});
		}

		// True means the contact data could not be loaded, so the accessibility setup for the
		// player buttons is skipped.
		if (updateSender(messageInfo)) {
			return;
		}

		View localTextView1 = this.mMessagePlayerView.findViewById(R.id.call_text_view);
		View localTextView2 = this.mMessagePlayerView.findViewById(R.id.send_text_view);
		View localTextView3 = this.mMessagePlayerView.findViewById(R.id.mark_unread_text_view);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mFirstNameView.setContentDescription("\u00a0");
			mLastNameView.setContentDescription("\u00a0");
			mDetailView.setContentDescription("\u00a0");
			
			if (localTextView1 != null) localTextView1.setContentDescription("\u00a0");
			if (localTextView2 != null) localTextView2.setContentDescription("\u00a0");
			if (localTextView3 != null) localTextView3.setContentDescription("\u00a0");
		} else {
			if (localTextView1 != null) localTextView1.setContentDescription(getString(R.string.player_call_description));
			if (localTextView2 != null) localTextView2.setContentDescription(getString(R.string.player_send_description));
			if (localTextView3 != null) localTextView3.setContentDescription(getString(R.string.player_mark_unread_description));
		}
	}

	/**
	 * Fax counterpart of loadInfoView. It binds the fax header, makes the fax icon visible and
	 * positions it by lock state. After a successful sender update it hides the action buttons and
	 * the forwarded-info view.
	 */
	private void loadFaxInfoView(View rootView, MessageInfo messageInfo)
	{
		mDetailView = ((TextView)rootView.findViewById(R.id.detail));
		mFirstNameView = ((TextView)rootView.findViewById(R.id.first_name));
		mLastNameView = ((TextView)rootView.findViewById(R.id.last_name));
		mContactPhotoView = ((CustomQuickContactBadge)rootView.findViewById(R.id.photo));
		mLockIconView = rootView.findViewById(R.id.lock_icon);
		mFaxIconView = rootView.findViewById(R.id.fax_icon);
		if (mFaxIconView != null) {
			mFaxIconView.setVisibility(View.VISIBLE);
		}

		mNewMsgDecoration = (ImageView)rootView.findViewById(R.id.newDecoration);

		mFirstNameView.setSingleLine();
		mLastNameView.setSingleLine();

		mFirstNameView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mLastNameView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		mDetailView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

		this.mLongDateView = ((TextView)rootView.findViewById(R.id.tstamp));
		if (this.mLongDateView != null)
		{
			mLongDateView.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mLongDateView.setText(FormatUtil.formatDateStringInSMV(messageInfo.date, 10L, mActivity));
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mLongDateView.setContentDescription("\u00a0");
			} else {
				mLongDateView.setContentDescription(FormatUtil.formatLongDateStringInSMV(messageInfo.date, 10L, mActivity));
			}
		}
		this.mLongDateView2 = ((TextView)rootView.findViewById(R.id.tstamp2));
		if (this.mLongDateView2 != null)
		{
			mLongDateView2.setTypeface(messageInfo.unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mLongDateView2.setText(FormatUtil.formatTimeStringInSMV(messageInfo.date, 10L, mActivity));
			mLongDateView2.setContentDescription("\u00a0");
		}

		if (mNewMsgDecoration != null) {
			mNewMsgDecoration.setVisibility(messageInfo.unread ? View.VISIBLE : View.INVISIBLE);
		}

		mLockIconView.setVisibility(messageInfo.locked ? View.VISIBLE : View.GONE);

		// Runs after the lock icon's visibility is set, so the fax icon moves beside it when the
		// message is locked.
		setFaxIconViewParams(messageInfo);

		// Returning on true leaves the fax action buttons with their layout defaults.
		if (updateSender(messageInfo)) {
			return;
		}

		View btnForward = rootView.findViewById(R.id.fax_forward);
		View btnShare = rootView.findViewById(R.id.fax_share);
		View btnSave = rootView.findViewById(R.id.fax_save);

		InstrumentationCallbacks.setOnClickListenerCalled(btnForward, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}});

		InstrumentationCallbacks.setOnClickListenerCalled(btnShare, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}});

		InstrumentationCallbacks.setOnClickListenerCalled(btnSave, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}});

		// The forward, share and save handlers do nothing, and their container is made invisible.
		View faxActionButtonsView = rootView.findViewById(R.id.fax_action_buttons);
		faxActionButtonsView.setVisibility(View.INVISIBLE);

		View faxForwardedInfoView = rootView.findViewById(R.id.fax_forwarded_info);
		faxForwardedInfoView.setVisibility(View.INVISIBLE);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mFirstNameView.setContentDescription("\u00a0");
			mLastNameView.setContentDescription("\u00a0");
			mDetailView.setContentDescription("\u00a0");
			
			btnForward.setContentDescription("\u00a0");
			btnShare.setContentDescription("\u00a0");
			btnSave.setContentDescription("\u00a0");
		} else {
			btnForward.setContentDescription(getString(R.string.fax_forward_content_description));
			btnShare.setContentDescription(getString(R.string.fax_share_content_description));
			btnSave.setContentDescription(getString(R.string.fax_save_content_description));
		}
	}

	/**
	 * A locked message clears ALIGN_PARENT_RIGHT and places the fax icon left of the lock icon; an
	 * unlocked one does the reverse. A value of 0 in addRule removes that rule. Also called from
	 * setLockState.
	 */
	private void setFaxIconViewParams(MessageInfo messageInfo)
	{
		if (mFaxIconView == null)
			return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFaxIconView.getLayoutParams();

		if (messageInfo.locked) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.LEFT_OF, R.id.lock_icon);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.LEFT_OF, 0);
		}

		mFaxIconView.setLayoutParams(params);
	}

	/**
	 * Turns the optional message_text_extra into a pressable link by hand. The text dims on down,
	 * is restored on cancel or up, and on up PVMUpgradeActivity opens with an analytics event
	 * chosen by attachmentUri.
	 */
	private void setUpVoicemailToTextLink(View view)
	{
		final TextView messageTextExtra = view != null ? (TextView) view.findViewById(R.id.message_text_extra) : null;

		if (messageTextExtra != null)
		{
			messageTextExtra.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true for down, up and cancel consumes them, so no click listener
					// on the view fires. Other actions such as move return false.
					switch (event.getAction())
					{
						case MotionEvent.ACTION_CANCEL:
						{
							messageTextExtra.setTextColor(getResources().getColor(R.color.tmus_magenta));
						}
						return true;
						// For premium paid users a press clears the click listener and does not
						// dim the text, but the later up event still runs below.
						case MotionEvent.ACTION_DOWN:
						{
							Preferences preferences = Preferences.getPreferences(v.getContext().getApplicationContext());
							if (preferences.isPremiumPaidUser())
							{
								InstrumentationCallbacks.setOnClickListenerCalled(v, null);
							}
							else
								messageTextExtra.setTextColor(getResources().getColor(R.color.tmus_magenta_alpha_50));

						}
						return true;
						// Only the three trial attachment types log an event; any other attachment
						// still opens the upgrade screen.
						case MotionEvent.ACTION_UP:
						{
							if (mMessageInfo.attachmentUri.contains("trial-vm2t-congrats"))
							{
								VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Clicked Subscribe from trial start message");
								ExternalLogger.logEvent("Clicked Subscribe from trial start message");
							}
							else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ending"))
							{
								VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Clicked Subscribe from 1st reminder");
								ExternalLogger.logEvent("Clicked Subscribe from 1st reminder");
							}
							else if (mMessageInfo.attachmentUri.contains("trial-vm2t-ended"))
							{
								VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Clicked Subscribe from expired reminder");
								ExternalLogger.logEvent("Clicked Subscribe from expired reminder");
							}

							Intent intent = new Intent(getActivity().getApplicationContext(), PVMUpgradeActivity.class);
							startActivity(intent);
							messageTextExtra.setTextColor(getResources().getColor(R.color.tmus_magenta));
						}
						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Fills the photo, name and number from the contacts lookup for this phone number. It returns
	 * true when the lookup cannot run or the views are missing, and false both for "GardeZa"
	 * (which is left untouched) and after a full update.
	 */
	private boolean updateSender(MessageInfo messageInfo)
	{
		if ("GardeZa".equals(messageInfo.phoneNumber))
			return false;

		ContactUtility contactUtility = ContactUtility.getInstance();
		if (contactUtility == null)
			return true;

		final ContactUtility.ContactInfo contactInfo = contactUtility.loadContactInfo(this.mActivity, messageInfo.phoneNumber);
		if (contactInfo == null)
			return true;

		if ((this.mContactPhotoView == null) || (this.mDetailView == null))
			return true;

		// Unknown numbers get no contact link. Known ones attach the contact by phone number and
		// log "Create new contact" on a touch-up when no existing contact matched, while returning
		// false so the badge still handles the touch.
		if (ContactUtility.isUnknown(messageInfo.phoneNumber)) {
			mContactPhotoView.assignContactUri(null);
			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
		} else {
			mContactPhotoView.setClickable(true);
			mContactPhotoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (!contactInfo.isExistingContact()) {
							VVMLog.d("VVM_Analytics", "MessageViewFragment.java: reportEvent Create new contact");
							ExternalLogger.logEvent("Create new contact");
						}
					}
					return false;
				}
			});
			mContactPhotoView.assignContactFromPhone(messageInfo.phoneNumber, true);
			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
		}
		
		setName(contactInfo, mFirstNameView, mLastNameView);
		mDetailView.setText(MsisdnUtility.getSingleMessageViewMsisdnFormatted(contactInfo, mActivity.getApplicationContext()));

		// An empty display name means no contact, so the grey icon is shown without a photo
		// lookup.
		if (TextUtils.isEmpty(contactInfo.mDisplayName)) {
			mContactPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.contact_icon_grey));
		} else {
			// Tries the cache first and then loads from contacts. An OutOfMemoryError during
			// loading is logged and leaves photo null, which falls back to the grey icon.
			Bitmap photo = ImageCache.getImage(contactInfo.mId);
			if (photo == null) {
				try {
					photo = contactUtility.loadContactPhoto(mActivity, contactInfo.mId);
				} catch (java.lang.OutOfMemoryError e) {
					VVMLog.d(TAG, "Not enough memory for the photo!", e);
				}
			}

			if (photo != null) {
				mContactPhotoView.setImageBitmap(photo);
			} else {
				mContactPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.contact_icon_grey));
			}
		}

		return false;
	}

	/**
	 * Created with the fragment. It is registered in onCreateView and unregistered in
	 * onDestroyView, and it re-runs updateSender when senders are refreshed.
	 */
	private SendersUpdateScheduler.SendersUpdateReceiver mUpdateReceiver = new SendersUpdateScheduler.SendersUpdateReceiver() {
		@Override
		public void updateHappened() {
			updateSender(getMessageInfo());
		}
	};

	/**
	 * Unregisters the senders receiver and hides the lock dialog so neither outlives the view they
	 * touch.
	 */
	@Override
	public void onDestroyView() {
		VVMLog.d(TAG, "OnDestroyView " + mMessageInfo.messageUid);

		SendersUpdateScheduler.getInstance(mActivity).unregisterReceiver(mUpdateReceiver);
		screenLockDialog.hideScreenLockDialog();

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		VVMLog.d(TAG, "OnDetach " + mMessageInfo.messageUid);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		VVMLog.d(TAG, "OnHiddenChanged " + mMessageInfo.messageUid + " hidden " + hidden);
	}

	/**
	 * A hidden menu pauses playback that is in progress; a paused or absent player is left alone.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		if (!menuVisible)
		{
			if ((mVoiceMailsPlayer != null) && mVoiceMailsPlayer.isPlaying())
			{
				mVoiceMailsPlayer.pause();
			}
		}
	}

	/**
	 * Leaving the user's view soft-stops the player whether or not it is playing.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (!isVisibleToUser)
		{
			if (mVoiceMailsPlayer != null)
				mVoiceMailsPlayer.softStop();
		}
	}

	/**
	 * Returns true whenever a player view exists, including local messages where the player is
	 * hidden, and false for faxes. Any earlier player is released first, so the fragment never
	 * holds two.
	 */
	public boolean attachPlayer()
	{
		VVMLog.d(TAG, "attach player");

		if (mMessagePlayerView != null)
		{
			VVMLog.d(TAG, "message uri: " + mMessageInfo.attachmentUri);
			
			View localView = mMessagePlayerView.findViewById(R.id.playPauseButton);
			// attachPlayer resets the isPlayed tag to false; isPlayed reads it back.
			localView.setTag(R.id.isPlayed, false);

			releasePlayer();

			if ("GardeZa".equals(mMessageInfo.phoneNumber))
			{
				mMessagePlayerView.setVisibility(View.GONE);
				mMessagePlayerSeparatorView.setVisibility(View.GONE);
			}
			else
			{
				mVoiceMailsPlayer = new VoicemailsPlayer(mActivity, mMessageInfo, mMessagePlayerView);		
				mMessagePlayerView.setVisibility(View.VISIBLE);

				mVoiceMailsPlayer.requestPlayPauseFocus();

				// Every event except start disables the sensor, so the screen-lock dialog can only
				// appear while audio is playing.
				mVoiceMailsPlayer.setVoicemailsPlayerListener(new VoicemailsPlayer.VoicemailsPlayerListener()
				{
					@Override
					public void onPlayStart()
					{
						if (mProximitySensor != null)
							mProximitySensor.enable();
					}

					@Override
					public void onPlayStop()
					{
						if (mProximitySensor != null)
							mProximitySensor.disable();
					}

					@Override
					public void onPlayPause()
					{
						if (mProximitySensor != null)
							mProximitySensor.disable();
					}

					@Override
					public void onPlayCompleted()
					{
						if (mProximitySensor != null)
							mProximitySensor.disable();
					}

					@Override
					public void onPlayFailed()
					{
						if (mProximitySensor != null)
							mProximitySensor.disable();
					}
				});
			}

			return true;
		}

		return false;
	}

	/* This loads text views for transcribed initial voicemail, and pvm on-demand transcribed voicemail*/
	private void loadTextView(View view, final MessageInfo messageInfo, boolean includeCYDSuffix)
	{
		// Transcribed text is shown in decoded quote marks with phone links, and is checked for a
		// dangling last line. Untranscribed text is shown raw for subscribers. For others it
		// becomes a clickable upsell header, or the view is hidden when upsell is off.
		TextView localTextView = (TextView) view.findViewById(R.id.message_text);
		localTextView.setTypeface(VVM.getRobotoLightTypeface(getActivity()));

		Preferences preferences = Preferences.getPreferences(getActivity());
		InstrumentationCallbacks.setOnClickListenerCalled(localTextView, null);
		// Both subscription branches treat transcribed text the same way; they differ only when no
		// transcription is available.
		if (preferences.isPVMSubscribed())
		{
			if (messageInfo.transcribedTextAvailable)
			{
				if (includeCYDSuffix)
					localTextView.setText(getTextWithQuotes(MimeUtility.decode(messageInfo.text), getString(R.string.initial_voicemail_text_cyd_suffix)));
				else
					localTextView.setText(getTextWithQuotes(MimeUtility.decode(messageInfo.text)));
				checkSpannedText(localTextView);
				ReportLinkify.addLinks(localTextView, Linkify.PHONE_NUMBERS);
			}
			else
				localTextView.setText(messageInfo.text);
		}
		else
		{
			// Read once here, so a change to the upsell preference only applies the next time the
			// view is built.
			boolean showUpsellMessage = preferences.showUpsellMessage();
			VVMLog.d(TAG, "Should show upsell? " + showUpsellMessage);

			if (messageInfo.transcribedTextAvailable)
			{
				if (includeCYDSuffix)
					localTextView.setText(getTextWithQuotes(MimeUtility.decode(messageInfo.text), getString(R.string.initial_voicemail_text_cyd_suffix)));
				else
					localTextView.setText(getTextWithQuotes(MimeUtility.decode(messageInfo.text)));
				checkSpannedText(localTextView);
				ReportLinkify.addLinks(localTextView, Linkify.PHONE_NUMBERS);
			}
			else
			{
				// The header wording depends on whether the user is in trial. The click handler
				// re-reads the preferences, because the subscription may have changed since the
				// view was built.
				if (showUpsellMessage)
				{
					// Show upsell message
					boolean InTrial = preferences.isUserInTrial();
					String messageText = getString(InTrial ? R.string.pvm_upsell_header_message_with_promo : R.string.pvm_upsell_header_message_no_promo);

					if (BrandFeatures.getInstance().useMovementMethod())
						localTextView.setMovementMethod(SelectableMovementMethod.getInstance());

					localTextView.setText(getHtmlColorFormat(messageText));

					// At click time subscribers are ignored. Eligible users, when VM2T
					// subscription is on, get the eligible dialog and everyone else gets the
					// not-eligible one.
					InstrumentationCallbacks.setOnClickListenerCalled(localTextView, v -> {
						Preferences pref = Preferences.getPreferences(requireContext());

						if(pref.isPVMSubscribed()) {
							VVMLog.d(TAG, "User is PVMSubscribed: ignore upsell link click.");
						} else {
							if (VVM.VM2T_SUBSCRIPTION_ENABLED && pref.isUserUpgradeEligible()) {
								VVMLog.d(TAG, "User is NOT PVMSubscribed: Show EligibleForSubscriptionsDialog.");
								showEligibleForSubscriptionsDialog();
							} else {
								VVMLog.d(TAG, "User is NOT PVMSubscribed: Show NotEligibleForSubscriptionsDialog.");
								showNotEligibleForSubscriptionsDialog();
							}
						}
					});
				}
				else
				{
					// Show nothing
					localTextView.setVisibility(View.GONE);
				}
			}
		}

		registerForContextMenu(localTextView);
	}

	/**
	 * Builds the colored begin tag from R.color.pvm_upsell_link_color without alpha. The resource
	 * string is formatted with the begin tag as first and the end tag as second argument, then
	 * parsed as HTML.
	 */
	private CharSequence getHtmlColorFormat(String format)
	{
		String FONT_COLOR_BEGIN_TAG_COLORFUL = String.format(FONT_COLOR_BEGIN_TAG, getResources().getColor(R.color.pvm_upsell_link_color) & 0xffffff);
		VVMLog.d("COLOUR2", FONT_COLOR_BEGIN_TAG_COLORFUL);
		String source = String.format(format, FONT_COLOR_BEGIN_TAG_COLORFUL, FONT_COLOR_END_TAG);
		return Html.fromHtml(source);
	}

	/**
	 * Quotes text+suffix, then shrinks only the suffix to 0.8 size. The +4 accounts for the four
	 * leading spaces. For text "Hi" and suffix "abc" the result is "    Hiabc    ", and the size
	 * span covers 6..9, which is "abc".
	 */
	private SpannableStringBuilder getTextWithQuotes(String text, String suffix)
	{
		SpannableStringBuilder builder = getTextWithQuotes(text + suffix);
		builder.setSpan(new RelativeSizeSpan(0.8f), text.length()+4, (text+suffix).length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Wraps text in four spaces on each side. Image spans cover the first two leading spaces and
	 * the last two trailing spaces, so those characters draw as the opening and closing quote
	 * marks.
	 */
	private SpannableStringBuilder getTextWithQuotes(String text)
	{
		ImageSpan is_begin = new ImageSpan(getActivity(), R.drawable.message_view_quote_mark_begin, ImageSpan.ALIGN_BASELINE);
		ImageSpan is_end = new ImageSpan(getActivity(), R.drawable.message_view_quote_mark_end, ImageSpan.ALIGN_BASELINE);

		SpannableStringBuilder beginStr = new SpannableStringBuilder("    ");
		beginStr.setSpan(is_begin, 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		SpannableStringBuilder endStr = new SpannableStringBuilder(text+"    ");
		// For text "Hi" the end string is "Hi    " and the closing image spans 4..6, its last two
		// spaces.
		endStr.setSpan(is_end,  text.length()+2, text.length()+4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(beginStr);
		builder.append(endStr);
		return builder;
	}

	/**
	 * After the first layout, if the last wrapped line is only whitespace (for example the closing
	 * quote spaces wrapped alone), it moves the last word of the line above onto a new line. It
	 * then re-quotes the result so the closing mark stays with a word.
	 */
	private void checkSpannedText(final TextView textView)
	{
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removed before any change, so the setText below cannot trigger this listener
				// again.
				textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				try
				{
					if (textView.getLayout() != null && null != textView.getText())
					{
						CharSequence lastLine = textView.getText().subSequence(textView.getLayout().getLineStart(textView.getLineCount() - 1),
								textView.getLayout().getLineEnd(textView.getLineCount() - 1));

						// Only a last line made entirely of whitespace is reworked; otherwise the
						// text stays as set.
						if (lastLine.toString().matches("\\s+"))
						{
							// Keeps every line up to and including the third-to-last; the
							// second-to-last line is rebuilt below and the blank last line is
							// dropped.
							StringBuilder output = new StringBuilder(
									textView.getText().subSequence(textView.getLayout().getLineStart(0), textView.getLayout().getLineEnd(textView.getLineCount() - 3))
											.toString());

							// Taking the second-to-last line, move its last
							// word onto a new line
							String secondLastLineStr = textView.getText()
									.subSequence(textView.getLayout().getLineStart(textView.getLineCount() - 2), textView.getLayout().getLineEnd(textView.getLineCount() - 2))
									.toString();
							// Matches the final space, the last word and any trailing spaces of
							// the line. The match's start is the space that is replaced by a
							// newline.
							Pattern pattern = Pattern.compile(" [^ ]+[ ]*$");
							Matcher matcher = pattern.matcher(secondLastLineStr);

							int index = -1;
							if (matcher.find())
								index = matcher.start();

							// If nothing matched, index stays -1 and substring throws; the catch
							// below logs that and keeps the earlier text.
							output.append(secondLastLineStr.substring(0, index) + "\n" + secondLastLineStr.substring(index + 1));

							String processedString = output.toString();

							// Removing spaces from the beginning and end
							// of the string
							processedString = processedString.replaceFirst("^[ ]+", "");
							processedString = processedString.replaceAll("[ ]+$", "");

							// Trimming first removes the old four-space padding, so re-quoting
							// does not double it.
							textView.setText(getTextWithQuotes(processedString));
						}
					}
				}
				catch (Exception e)
				{
					VVMLog.w(TAG, "check spanned text failed!", e);
				}
			}
		});
	}

	/**
	 * Each callback is posted to actionsHandler and applied to whichever fragment shows that uid,
	 * not necessarily this one.
	 */
	class MessageViewListener extends MessagingListener
	{
		MessageViewListener()
		{
		}

		@Override
		public void markLocalMessageRead(Account account, String folderName, final String messageUid)
		{
			// Posting defers the change to the handler thread, and onStop drops it if it is still
			// pending.
			actionsHandler.post(new Runnable()
			{
				public void run()
				{
					MessageViewFragment fragment = getFragmentWithId(messageUid);

					if (fragment != null)
					{
						fragment.onMarkMessageAsRead();
					}
				}
			});
		}

		@Override
		public void markLocalMessageUnread(Account account, String folderName, final String messageUid)
		{
			actionsHandler.post(new Runnable()
			{
				public void run()
				{
					MessageViewFragment fragment = getFragmentWithId(messageUid);

					if (fragment != null)
					{
						fragment.onMarkMessageAsUnread();
					}
				}
			});
		}

		/**
		 * Any deleted message finishes the host, whatever its uid.
		 */
		@Override
		public void deleteLocalMessage(Account account, final String messageUid) {
			//finish activity on message delete
			mActivity.finish();
		}
	}

	/**
	 * Removes the unread styling and enables mark-unread. For faxes it also logs the read event.
	 */
	private void onMarkMessageAsRead() {
		VVMLog.d(TAG, "Mark message read");

		mFirstNameView.setTypeface(Typeface.DEFAULT);
		mLastNameView.setTypeface(Typeface.DEFAULT);
		mDetailView.setTypeface(Typeface.DEFAULT);
		if (mNewMsgDecoration != null) mNewMsgDecoration.setVisibility(View.INVISIBLE);
		if (mMarkUnreadButton != null) mMarkUnreadButton.setEnabled(true);
		if(mMessageInfo.type == MessageInfo.Type.FAX_MESSAGE) {
			VVMLog.d("VVM_Analytics", "ExternalLogger: logEvent Fax Notification Read");
			ExternalLogger.logEvent("Fax Notification Read");
		}
	}

	/**
	 * Sets the unread flag on the shared MessageInfo, restyles the header, and passes the updated
	 * info to the player.
	 */
	private void onMarkMessageAsUnread() {
		VVMLog.d(TAG, "Mark message unread");

		mMessageInfo.unread = true;

		mFirstNameView.setTypeface(Typeface.DEFAULT_BOLD);
		mLastNameView.setTypeface(Typeface.DEFAULT_BOLD);
		mDetailView.setTypeface(Typeface.DEFAULT_BOLD);
		if (mNewMsgDecoration != null) mNewMsgDecoration.setVisibility(View.VISIBLE);
		if (mMarkUnreadButton != null) mMarkUnreadButton.setEnabled(false);
		if (mVoiceMailsPlayer != null) mVoiceMailsPlayer.setMessagePlayerInfo(mMessageInfo);
	}

	/**
	 * preservedRelease here pairs with restore in onResume, so the player keeps its state while
	 * the fragment is paused.
	 */
	@Override
	public void onPause() {
		VVMLog.d(TAG, "onPause(): " + mMessageInfo.messageUid);
		super.onPause();

		// release player on pause
		VVMLog.d(TAG, "releasing player resource on fragment onPause()");
		if (mVoiceMailsPlayer != null) {
			mVoiceMailsPlayer.preservedRelease();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		VVMLog.d(TAG, "onResume(): " + mMessageInfo.messageUid);

		// contact information changed, update
		if (Preferences.getPreferences(getActivity()).getRefreshSendersDatabase()) {
			VVMLog.d(TAG, "contact information changed, update fragment");
			updateSender(getMessageInfo());
		}

		if (mVoiceMailsPlayer != null) {
			VVMLog.d(TAG, "restoring player resource in fragment onResume()");
			mVoiceMailsPlayer.restore();
		}

		// Runs on every resume. Autoplay still requires this page to be current, and the ECI
		// button re-checks CallerYd state after returning from settings.
		checkAutoPlay();
		setupECIButton();
	}

	/**
	 * The listener is removed and the player released; together with onDestroyView this undoes
	 * what onCreate and onCreateView set up.
	 */
	@Override
	public void onDestroy() {
		VVMLog.d(TAG, "OnDestroy " + mMessageInfo.messageUid);
		
		MessagingControllerListeners.removeListener(mListener);
		super.onDestroy();

		releasePlayer();
	}

	@Override
	public void onStop() {
		VVMLog.d(TAG, "OnStop " + mMessageInfo.messageUid);
		super.onStop();

		if (mProximitySensor != null) {
			mProximitySensor.unregisterListener();
		}

		// A null token removes all pending callbacks and messages, so no queued read/unread update
		// runs on a stopped fragment.
		actionsHandler.removeCallbacksAndMessages(null);
	}

	public MessageInfo getMessageInfo() {
		return mMessageInfo;
	}

	/**
	 * Updates the shared MessageInfo, shows or hides the lock icon, and repositions the fax icon
	 * to match.
	 */
	public void setLockState(boolean isLocked) {
		mMessageInfo.locked = isLocked;

		if (mLockIconView != null)
		{
			mLockIconView.setVisibility((this.mMessageInfo.locked) ? View.VISIBLE : View.GONE);
			mLockIconView.invalidate();
		}

		setFaxIconViewParams(this.mMessageInfo);
	}

	/**
	 * Reads the isPlayed tag of the play button; no player view or a missing tag gives false.
	 */
	public boolean isPlayed()
	{
		if (mMessagePlayerView == null)
			return false;
		View localView = mMessagePlayerView.findViewById(R.id.playPauseButton);
		Object localObject = localView.getTag(R.id.isPlayed);
		if (localObject != null)
			 return (Boolean)localObject;
		return false;
	}

	/**
	 * Nulling the field after release makes repeated calls harmless and lets the null checks
	 * elsewhere see that no player exists.
	 */
	public void releasePlayer()
	{
		VVMLog.d(TAG, "releasePlayer()");
		
		if (mVoiceMailsPlayer != null)
		{
			mVoiceMailsPlayer.release();
			mVoiceMailsPlayer = null;
		}
	}

	public void pausePlayer()
	{
		if ((mVoiceMailsPlayer != null) && (mVoiceMailsPlayer.isPlaying()))
			mVoiceMailsPlayer.pause();
	}

	/**
	 * Key codes are forwarded only while audio is playing.
	 */
	public void onKeyEvent(int keyCode)
	{
		if ((mVoiceMailsPlayer != null) && (mVoiceMailsPlayer.isPlaying()))
			VoicemailsUtility.reportKeyEvent(keyCode);
	}

	/**
	 * Landscape gives full spoken descriptions for date, name, number, buttons and photo; portrait
	 * blanks them with a non-breaking space. The timestamp text is always blanked, and nothing
	 * else changes before loadInfoView has found mLongDateView.
	 */
	public void setVoicemailFragmentContentDescription(MessageInfo messageInfo, boolean isLandscape)
	{
		if (mLongDateView2 != null) mLongDateView2.setContentDescription("\u00a0");

		if (mLongDateView == null) {
			return;
		}

		View callButtonText = null;
		View sendButtonText = null;
		View markReadButtonText = null;
		View callButton = null;
		View sendButton = null;
		// This local variable shadows the field of the same name, so the lookup below never
		// changes the field.
		View mMarkUnreadButton = null;
		if (mMessagePlayerView != null) {
			callButtonText = this.mMessagePlayerView.findViewById(R.id.call_text_view);
			sendButtonText = this.mMessagePlayerView.findViewById(R.id.send_text_view);
			markReadButtonText = this.mMessagePlayerView.findViewById(R.id.mark_unread_text_view);
			callButton = this.mMessagePlayerView.findViewById(R.id.callButton);
			sendButton = this.mMessagePlayerView.findViewById(R.id.sendButton);
			mMarkUnreadButton = this.mMessagePlayerView.findViewById(R.id.markUnreadButton);
		}

		if (callButtonText != null) callButtonText.setContentDescription("\u00a0");
		if (sendButtonText != null) sendButtonText.setContentDescription("\u00a0");
		if (markReadButtonText != null) markReadButtonText.setContentDescription("\u00a0");

		if (isLandscape)
		{
			mLongDateView.setContentDescription(FormatUtil.formatLongDateString(messageInfo.date, 10L, mActivity));
			// The first-name view speaks the whole name, and the last-name view is blanked so the
			// name is not read twice.
			mFirstNameView.setContentDescription(mFirstNameView.getText() + " " + mLastNameView.getText());
			mLastNameView.setContentDescription("\u00a0");
			mDetailView.setContentDescription(messageInfo.phoneNumber + "\u00a0");

			if (callButton != null) callButton.setContentDescription(getActivity().getString(R.string.player_call_description));
			if (sendButton != null) sendButton.setContentDescription(getActivity().getString(R.string.player_send_description));
			if (mMarkUnreadButton != null) mMarkUnreadButton.setContentDescription(getString(R.string.player_mark_unread_description));

			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
		}
		else
		{
			mLongDateView.setContentDescription("\u00a0");
			mFirstNameView.setContentDescription("\u00a0");
			mLastNameView.setContentDescription("\u00a0");
			mDetailView.setContentDescription("\u00a0");

			if (callButton != null) callButton.setContentDescription("\u00a0");
			if (sendButton != null) sendButton.setContentDescription("\u00a0");
			if (mMarkUnreadButton != null) mMarkUnreadButton.setContentDescription("\u00a0");

			mContactPhotoView.setContentDescription("\u00a0");
		}
	}

	/**
	 * Fax counterpart of the voicemail descriptions, with forward, share and save in place of
	 * call, send and mark unread.
	 */
	public void setFaxFragmentContentDescription(MessageInfo messageInfo, boolean isLandscape)
	{
		if (mLongDateView2 != null) mLongDateView2.setContentDescription("\u00a0");

		if (mLongDateView == null) {
			return;
		}

		// These are searched in the whole activity hierarchy rather than this fragment's root
		// view.
		View btnForward = (View)getActivity().findViewById(R.id.fax_forward);
		View btnShare = (View)getActivity().findViewById(R.id.fax_share);
		View btnSave = (View)getActivity().findViewById(R.id.fax_save);

		if (isLandscape)
		{
			mLongDateView.setContentDescription(FormatUtil.formatLongDateString(messageInfo.date, 10L, mActivity));
			mFirstNameView.setContentDescription(mFirstNameView.getText() + " " + mLastNameView.getText());
			mLastNameView.setContentDescription("\u00a0");
			mDetailView.setContentDescription(messageInfo.phoneNumber + "\u00a0");

			if (btnForward != null) btnForward.setContentDescription(getString(R.string.fax_forward_content_description));
			if (btnShare != null) btnShare.setContentDescription(getString(R.string.fax_share_content_description));
			if (btnSave != null) btnSave.setContentDescription(getString(R.string.fax_save_content_description));

			mContactPhotoView.setContentDescription(getResources().getString(R.string.add_or_edit_contact));
		}
		else
		{
			mLongDateView.setContentDescription("\u00a0");
			mFirstNameView.setContentDescription("\u00a0");
			mLastNameView.setContentDescription("\u00a0");
			mDetailView.setContentDescription("\u00a0");

			if (btnForward != null) btnForward.setContentDescription("\u00a0");
			if (btnShare != null) btnShare.setContentDescription("\u00a0");
			if (btnSave != null) btnSave.setContentDescription("\u00a0");

			mContactPhotoView.setContentDescription("\u00a0");
		}
	}

	/**
	 * An empty display name shows the unknown-number lines. Otherwise prefix, first and middle
	 * name form the first line, and last name plus suffix the second.
	 */
	private void setName(ContactUtility.ContactInfo contactInfo, TextView paramTextView1, TextView paramTextView2)
	{
		if (TextUtils.isEmpty(contactInfo.mDisplayName))
		{
			paramTextView1.setText(getString(R.string.unknown_number_first_line));
			paramTextView2.setText(getString(R.string.unknown_number_second_line));
			paramTextView1.setContentDescription(getString(R.string.unknown_caller));
			paramTextView2.setContentDescription(getString(R.string.unknown_caller));
			return;
		}

		// For prefix "Dr", first "Ann", no middle, last "Lee", suffix "Jr" the lines become "Dr
		// Ann " and "Lee, Jr". A missing last name with suffix "Jr" gives a second line of ", Jr".
		String name = "";
		String lastName = "";
		if (!TextUtils.isEmpty(contactInfo.mPrefix))
			name = name + contactInfo.mPrefix + " ";
		if (!TextUtils.isEmpty(contactInfo.mFirstName))
			name = name + contactInfo.mFirstName + " ";
		if (!TextUtils.isEmpty(contactInfo.mMiddleName))
			name = name + contactInfo.mMiddleName;

		if (!TextUtils.isEmpty(contactInfo.mLastName))
		{
			lastName = contactInfo.mLastName;
		}

		if (!TextUtils.isEmpty(contactInfo.mSuffix))
			lastName = lastName + ", " + contactInfo.mSuffix;

		// With no given names, the last-name line (or the display name if that is empty too) moves
		// to the first line and the second line is set to null.
		if (TextUtils.isEmpty(name))
		{
			if (TextUtils.isEmpty(lastName))
				name = contactInfo.mDisplayName;
			else {
				name = lastName;
			}
			lastName = null;
		}

		paramTextView1.setText(name);
		paramTextView2.setText(lastName);

		paramTextView1.setContentDescription(contactInfo.mDisplayName);
		paramTextView2.setContentDescription("\u00a0");
	}

	/**
	 * Returns the user's font scale, 1.0 by default; loadInfoView compares it against 1.0.
	 */
	private float getScale() {
		return (float)getResources().getConfiguration().fontScale;
	}

	public void setPlayerPaused(boolean playerPaused)
	{
		if (mVoiceMailsPlayer != null)
			mVoiceMailsPlayer.setPlayerPaused(playerPaused);
	}

	/**
	 * Clicks play only when the host wants autoplay, this page is current, the session is live and
	 * tutorial tip 1 has been shown. processedAutoPlay is reported only when a player view exists,
	 * so one autoplay request is used up at most once.
	 */
	public void checkAutoPlay()
	{
		VVMLog.d(TAG, "autoPlay()");

		if (mActivity.shouldAutoPlay() && checkIfCurrent() && !VVMSession.isSessionEnded()) {
			if (TutorialActivity.isTipShown(getActivity(), 1)) {
				 if (mMessagePlayerView != null) {
					 View view = mMessagePlayerView.findViewById(R.id.playPauseButton);

					 if (view != null) {
						 view.performClick();
					 }

					 mActivity.processedAutoPlay();
				 }
			}
		}
	}
	/**
	 * The linked text calls customer care through the factory's callback, and the button only
	 * dismisses the dialog.
	 */
	private void showNotEligibleForSubscriptionsDialog() {
		SuzySheepDialogFactory suzySheepDialogFactory = SuzySheepDialogFactory.getInstance();
		SuzySheepDialog suzySheepDialog = suzySheepDialogFactory.getNotEligibleForSubscriptionsDialog(
				requireContext(),
				dialogLinkedTextListener -> VoicemailsUtility.callCustomerCare(requireContext()));

		suzySheepDialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
			@Override
			public void onDialogButtonClick() {
				suzySheepDialog.dismiss();
			}
			@Override
			public void onDialogLinkedTextClick() { /* nothing */ }
		});

		suzySheepDialog.show(requireActivity());
	}

	/**
	 * The button opens AccountSettingsActivity before dismissing; the linked text only dismisses.
	 */
	private void showEligibleForSubscriptionsDialog() {
		SuzySheepDialogFactory suzySheepDialogFactory = SuzySheepDialogFactory.getInstance();
		SuzySheepDialog suzySheepDialog = suzySheepDialogFactory.getEligibleForSubscriptionsDialog(requireContext());
		suzySheepDialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
			@Override
			public void onDialogButtonClick() {
				Intent intent = new Intent(requireContext(), AccountSettingsActivity.class);
				startActivity(intent);
				suzySheepDialog.dismiss();
			}
			@Override
			public void onDialogLinkedTextClick() {
				suzySheepDialog.dismiss();
			}
		});
		suzySheepDialog.show(requireActivity());
	}

}

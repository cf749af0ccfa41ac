package com.valsaro.vvm.application.activity;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.setup.LaunchSetupActivity;

/**
 * Contains helper code that sets up and updates the activity's action bar.
 */
public class ActionBarHelper implements ActionBar.OnNavigationListener {

	private final static String TAG = "ActionBarHelper";

    /**
     * Cap in dp for the Spanish inbox title; used with TEXT_SCALE_LIMIT in setupInboxActionBar.
     */
    public static final int TEXT_SIZE_LIMIT = 27;
    public static final float TEXT_SCALE_LIMIT = 1.4f;

	public interface OnNavigationListener {
		boolean onNavigationItemSelected(int position, int id);
	}

	protected AppCompatActivity mActivity;

	private OnNavigationListener mListener;

	/**
	 * The first navigation selection is consumed without reaching the listener.
	 */
	private boolean mInitialNavigationDone;

	protected ActionBarHelper(AppCompatActivity activity) {
		mActivity = activity;
		mInitialNavigationDone = false;
	}

	public void onPostCreate(Bundle savedInstanceState) {
		// Only activities that are not the task root have the home icon and up caret hidden;
		// getActionBar must not return null here.
		if (!mActivity.isTaskRoot()) {
			ActionBar actionBar = mActivity.getActionBar();
			// Hide the App Icon and the Caret next to it
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);

		}
	}

	public void setSubtitle(CharSequence subTitle) {
		ActionBar actionBar = mActivity.getActionBar();
		actionBar.setSubtitle(subTitle);
	}

	public void setSubtitle(int subtitleId) {
		ActionBar actionBar = mActivity.getActionBar();
		actionBar.setSubtitle(subtitleId);
	}

	public void clearActionButtons() {

	}

	public void setOnNavigationListener(OnNavigationListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The first callback is swallowed, so the listener only sees selections after the initial
		// one.
		if (!mInitialNavigationDone) {
			mInitialNavigationDone = true;
			return true;
		}
		if (mListener != null) {
			// The long id is narrowed to int; ids outside int range are truncated.
			mListener.onNavigationItemSelected(itemPosition, (int)itemId);
		}
		return true;
	}

	/** Sets the number of max line for action bar title */
	public void setTitleMaxLines(int maxLinesCount) {
		if (null != mActivity) {
			Resources resources = mActivity.getResources();
			if (null != resources) {
				// Looks up the framework's own title view by name; a result of 0 means it was not
				// found and nothing is changed.
				int actionBarTitleId = resources.getIdentifier("action_bar_title", "id", "android");
				if (0 != actionBarTitleId) {
					View actionBarTitle = mActivity.findViewById(actionBarTitleId);
					if (null != actionBarTitle && actionBarTitle instanceof TextView) {
						TextView actionBarTitleView = (TextView) actionBarTitle;
						// Single-line mode is only turned off for more than one line, and a count
						// of 1 or less never re-enables it.
						if (maxLinesCount > 1) {
							actionBarTitleView.setSingleLine(false);
						}
						actionBarTitleView.setMaxLines(maxLinesCount);
					}
				}
			}
		}
	}
	public View getActionBar(){
		ActionBar actionBar = mActivity.getActionBar();
		View actionBarView = actionBar.getCustomView();
		return actionBarView;
	}

    public void setupInboxActionBar() {
        VVMLog.d(TAG, "setupInboxActionBar");
        ViewGroup customView = setupActionBarLayout(R.layout.actionbar_inbox);
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text_view);

	    android.content.res.Configuration config = mActivity.getResources().getConfiguration();
	    Preferences preferences = Preferences.getPreferences(mActivity.getApplicationContext());

        if (titleTextView != null) {
            titleTextView.setText(mActivity.getTitle());

            // If the language is Spanish and both font scale and title size are above the limits, cap the title size
	        String language = preferences.getCurrentVVMLanguage();
	        float currentFontScale = config.fontScale;
	        // Converts pixels to dp by dividing by density, for example 84px / 3.0 = 28. At a font
	        // scale of 1.5 that is above the limit of 27, so the title is capped.
	        float fontSize = titleTextView.getTextSize() / mActivity.getResources().getDisplayMetrics().density;

	        // All three conditions must hold: the language is Spanish, the font scale is above
	        // 1.4, and the size is above 27. The cap is set in dp, the same unit as the measured
	        // size, so the font scale is not applied to it again.
	        if (language.equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString()) && currentFontScale > TEXT_SCALE_LIMIT && fontSize > TEXT_SIZE_LIMIT){
		        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LIMIT);
	        }
        }
    }

    /**
     * Turn the action bar into the play all layout with a "playing all" subtitle.
     */
    public void setUpInboxPlayAllActionbar() {
        VVMLog.d(TAG, "setUpInboxPlayAllActionbar");
        ViewGroup customView = setupActionBarLayout(R.layout.actionbar_play_all);
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text_view);
        TextView actionbarSubtitleView = (TextView) customView.findViewById(R.id.actionbarSubtitle);
        if (titleTextView != null && actionbarSubtitleView != null) {
            titleTextView.setText(mActivity.getTitle());
            actionbarSubtitleView.setText(R.string.playing_all);
        }
    }

    /**
     * Turn the action bar into the delete multiple messages layout
     */
    public void setUpInboxDeleteActionbar() {
        VVMLog.d(TAG, "setUpInboxDeleteActionbar");
        ViewGroup customView = setupActionBarLayout(R.layout.actionbar_delete_multiple);
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text_view);
        TextView actionbarSubTitleTextView = (TextView) customView.findViewById(R.id.actionbarSubtitle);
        if (titleTextView != null && actionbarSubTitleTextView != null) {
            titleTextView.setText(mActivity.getTitle());
            actionbarSubTitleTextView.setText(R.string.select_messages_to_delete);
        }
    }

	public void setUpMessageViewActionbar() {
		VVMLog.d(TAG, "setUpMessageViewActionbar");
		ViewGroup customView = setupActionBarLayout(R.layout.actionbar_message_view);
		TextView titleTextView = (TextView) customView.findViewById(R.id.title_text_view);

		if (titleTextView != null) {
			titleTextView.setText(mActivity.getTitle());
		}
		View backNavigationButton = customView.findViewById(R.id.backButton);

		if (backNavigationButton != null) {
			finishOnClick(backNavigationButton);
		}
	}

    public void setupDefaultNewActionBar() {
        VVMLog.d(TAG, "setupDefaultNewActionBar");

        int titleResourceId = getActivityTitleResourceId();
        ViewGroup customView = setupActionBarLayout(R.layout.actionbar_default_new);
        TextView titleTextView = customView.findViewById(R.id.title);

        //if there is a title defined in the AndroidManifest explicitly use that
        //Otherwise pull the title from the activity itself using mActivity.getTitle()
        if (titleResourceId > 0) {
            titleTextView.setText(mActivity.getString(titleResourceId));
        } else {
            titleTextView.setText(mActivity.getTitle());
        }

        View backNavigationButton = customView.findViewById(R.id.backButton);

	    // The back button only shows once setup is complete and outside LaunchSetupActivity;
	    // otherwise it is hidden, so the user cannot leave setup with it.
	    if (!isActivityWithName(LaunchSetupActivity.class.getName()) && Preferences.getPreferences(mActivity).isNutComplete()) {
		    finishOnClick(backNavigationButton);
	    } else {
		    backNavigationButton.setVisibility(View.GONE);
	    }
    }

	private boolean isActivityWithName(final String className) {
		return mActivity.getClass().getName().equals(className);
		}

    private int getActivityTitleResourceId() {
        int labelResourceId = -1;
        // 128 is the value of PackageManager.GET_META_DATA.
        int activityMetaDataFlag = 128;  //constant defined in PackageManager.GET_META_DATA
        try {
            labelResourceId = mActivity.getPackageManager()
                    .getActivityInfo(mActivity.getComponentName(),
                            activityMetaDataFlag).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            VVMLog.d(TAG, "Unable to get Activity Title ResourceId", e);
        }
        return labelResourceId;
    }

	void setupEmailSettingsEdit() {
		VVMLog.d(TAG, "setupEmailSettingsEdit");
		ViewGroup customView = setupActionBarLayout(R.layout.actionbar_email_settings_edit);
		TextView titleTextView = (TextView) customView.findViewById(R.id.title);
		titleTextView.setText(mActivity.getTitle());
	}

	public void setupChangePinActionbar() {
		VVMLog.d(TAG, "setupChangePinActionbar");

        int titleResourceId = getActivityTitleResourceId();

		ViewGroup customView = setupActionBarLayout(R.layout.actionbar_change_pin);
		TextView title = customView.findViewById(R.id.title);

        //if there is a title defined in the AndroidManifest explicitly use that
        //Otherwise pull the title from the activity itself using mActivity.getTitle()
        if (titleResourceId > 0) {
            title.setText(mActivity.getString(titleResourceId));
        } else {
            title.setText(mActivity.getTitle());
        }

	}

	/**
	 *
	 * All the stuff that's the same across this helper methods for setting up
	 * the various action bars.
	 * @return The inflated custom view, useful for finding its child views.
	 */
	private ViewGroup setupActionBarLayout(int layoutId) {
		ActionBar actionBar = mActivity.getActionBar();
		clearActionButtons();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		// Inflated with a null parent, so layout params from the XML root are not applied; they
		// are set explicitly on the next line.
		ViewGroup customView = (ViewGroup) mActivity.getLayoutInflater().inflate(
			layoutId, null);
		customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setCustomView(customView);

		// On Lollipop and above the custom view sits inside a Toolbar whose default content insets
		// would leave a gap at its start; setting them to 0 lets the view fill the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Toolbar parent = (Toolbar) customView.getParent();
			if(parent!=null) {
				parent.setContentInsetsAbsolute(0, 0);
			}
		}
		return customView;
	}

	private void finishOnClick(View view) {
		// The click is routed through the instrumentation callback so the agent records it; the
		// click then finishes the activity.
		InstrumentationCallbacks.setOnClickListenerCalled(view, v -> mActivity.finish());
	}
}

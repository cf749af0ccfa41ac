/*
 * Builds custom action bars on the platform ActionBar for each screen of the app. Every setup
 * method follows one order: clear the action buttons, hide the home icon and built-in title,
 * enable the custom view, inflate a screen-specific layout, install it, then copy the activity
 * title into the layout's title view. Some screens also set a fixed subtitle from a string
 * resource, or put a back arrow on the title that finishes the activity when tapped. The subtitle
 * and navigation-listener overrides do nothing at this level; ActionBarHelperICS supplies them.
 * setTitleMaxLines reaches the built-in title view by its platform resource name.
 */
package com.gardeza.service.vvm.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.activity.setup.LaunchSetupActivity;

/**
 * Targets API 11, where Activity.getActionBar exists; every method calls getActionBar on the
 * inherited mActivity directly, so the activity is expected to have an action bar.
 */
@TargetApi(11)
public class ActionBarHelperHoneycomb extends ActionBarHelper {
    private static final String TAG = ActionBarHelperHoneycomb.class.getSimpleName();
    private View mRefreshIndeterminateProgressView = null;

    protected ActionBarHelperHoneycomb(Activity activity) {
        super(activity);
    }


    /**
     * Sets the subtitle.
     * @param stitle The subtitle.
     */
    @Override
    public void setSubtitle(CharSequence stitle) {
        // no-op
    }

    /**
     * Sets the subtitle.
     * @param id the subtitle.
     */
    @Override
    public void setSubtitle(int id) {
        // no-op
    }

    /**
     * The listener is dropped here; ActionBarHelperICS stores it and forwards selections.
     */
    @Override
    public void setOnNavigationListener(ActionBarHelper.OnNavigationListener listener) {
        // no-op
    }

    /**
     * Sets max lines of the title (shows a multi-line title)
     * @param maxlines the number of max lines to use
     */
    @Override
    public void setTitleMaxLines(int maxlines) {
        // Each lookup step can come back empty, and any missing link leaves the title as it was.
        if (mActivity != null) {
            Resources res = mActivity.getResources();
            if (res != null) {
                // getIdentifier returns 0 when the platform has no resource by that name, which
                // the check below treats as "no title view".
                int actionBarTitleId = res.getIdentifier("action_bar_title", "id", "android");
                if (actionBarTitleId != 0) {
                    View v = mActivity.findViewById(actionBarTitleId);
                    if (v != null && v instanceof TextView) {
                        TextView actionBarTitle = (TextView)v;
                        // A single-line TextView stays on one line whatever its max lines, so
                        // single-line is cleared first; e.g. maxlines 2 clears it and then allows
                        // two lines, while 1 or less leaves the single-line setting untouched.
                        if (maxlines > 1) {
                            actionBarTitle.setSingleLine(false);
                        }
                        actionBarTitle.setMaxLines(maxlines);
                    }
                }
            }
        }
    }

    @Override
    public View getActionBar() {
        // Returns the layout installed by the most recent setup method.
        return mActivity.getActionBar().getCustomView();
    }

    @Override
    public void setupDefaultActionBar(){
        Log.d(TAG, "setupDefaultActionBar");
        ActionBar actionBar = mActivity.getActionBar();
        // Runs before the custom view is replaced, the same order each setup method keeps.
        clearActionButtons();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Inflated without a parent, so the layout's root params are not taken from a container;
        // setCustomView then applies the action bar's own defaults.
        ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
                R.layout.actionbar_default, null);
        actionBar.setCustomView(actionBarLayout);

        // The title view is used without checking, so R.id.title must exist in actionbar_default.
        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.title);
        activityTitle.setText(mActivity.getTitle());

        // Enable Back button
        if (mActivity.getClass().getName() != LaunchSetupActivity.class.getName() && Preferences.getPreferences(mActivity).isNutComplete()) {
            // Reached only when the activity is not LaunchSetupActivity and Preferences reports
            // isNutComplete; the arrow sits left of the title and the whole title becomes the tap
            // target.
            activityTitle.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_holo_dark), null, null, null);
            activityTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing returns to whatever lies below this activity in its task.
                    mActivity.finish();
                }
            });
        }
    }

    @Override
    public void setupInboxActionBar(){
        Log.d(TAG, "setupInboxActionBar");
        ActionBar actionbar = mActivity.getActionBar();
        clearActionButtons();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
                R.layout.actionbar_inbox, null);
        actionbar.setCustomView(actionBarLayout);

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.title_text_view);
        // Here a missing title view is tolerated and simply leaves the bar without a title.
        if(activityTitle != null) {
            activityTitle.setText(mActivity.getTitle());
        }
    }

    @Override
    public void setUpInboxPlayAllActionbar() {
        Log.d(TAG, "setUpInboxPlayAllActionbar");
        ActionBar actionbar = mActivity.getActionBar();
        clearActionButtons();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
                R.layout.actionbar_play_all, null);
        actionbar.setCustomView(actionBarLayout);

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.title_text_view);
        TextView activitySubtitle = (TextView) actionBarLayout.findViewById(R.id.actionbarSubtitle);

        // Both views must be present; if either is missing, neither text is set. The subtitle
        // comes from a string resource rather than setSubtitle.
        if(activityTitle != null && activitySubtitle != null) {
            activityTitle.setText(mActivity.getTitle());
            activitySubtitle.setText(R.string.playing_all);
        }
    }

    @Override
    public void setUpInboxDeleteActionbar() {
        Log.d(TAG, "setUpInboxDeleteActionbar");
        ActionBar actionbar = mActivity.getActionBar();
        clearActionButtons();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
                R.layout.actionbar_delete_multiple, null);
        actionbar.setCustomView(actionBarLayout);

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.title_text_view);
        TextView activitySubtitle = (TextView) actionBarLayout.findViewById(R.id.actionbarSubtitle);

        // Same pattern as the play-all bar, with the delete-selection prompt as subtitle.
        if(activityTitle != null && activitySubtitle != null) {
            activityTitle.setText(mActivity.getTitle());
            activitySubtitle.setText(R.string.select_messages_to_delete);
        }
    }

    @Override
    public void setUpMessageViewActionbar() {
        Log.d(TAG, "setUpMessageViewActionbar");
        ActionBar actionbar = mActivity.getActionBar();
        clearActionButtons();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
                R.layout.actionbar_message_view, null);
        actionbar.setCustomView(actionBarLayout);

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.title_text_view);
        // The message view shows the back arrow whenever the title view exists, with no
        // setup-state check.
        if(activityTitle != null) {
            activityTitle.setText(mActivity.getTitle());
            activityTitle.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_holo_dark), null, null, null);
            activityTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        }
    }

    @Override
    public void setUpGreetingsActionbar() {
        Log.d(TAG, "setUpGreetingsActionbar");
        ActionBar actionbar = mActivity.getActionBar();
        clearActionButtons();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
                R.layout.actionbar_greetings, null);
        actionbar.setCustomView(actionBarLayout);

        TextView activityTitle = (TextView) actionBarLayout.findViewById(R.id.title_text_view);
        // Greetings use the same back-arrow title as the message view.
        if(activityTitle != null) {
            activityTitle.setText(mActivity.getTitle());
            activityTitle.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_holo_dark), null, null, null);
            activityTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        }
    }

}

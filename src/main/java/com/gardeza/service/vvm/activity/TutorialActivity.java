/*
 * Shows either a full-screen tutorial or a small tip placed at given screen coordinates, picked by
 * the "mode" intent extra, and closes itself after a timeout or when tapped. The static
 * actionTutorial and displayLocatedTip methods build the launching intent. isTipShown reads the
 * "tips" preferences that onResume writes, so callers can skip a tutorial the user has already
 * seen. A single Handler runnable does the timed finish, and a tap removes it before finishing. An
 * analytics session is opened in onStart and closed in onStop.
 */
package com.gardeza.service.vvm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

public class TutorialActivity extends Activity {
    /**
     * Posts mFinisher after the mode's timeout; the tap listener removes it again.
     */
    private Handler mHandler = new Handler();
    private Runnable mFinisher;
    /**
     * Read from the intent in onCreate, and used again in onResume to decide which preference
     * records the tutorial as seen.
     */
    private int mMode;

    /**
     * Modes that display a full screen tutorial.
     */
    public static final int MODE_INBOX_TUTORIAL = 1;
    public static final int MODE_MENU_TUTORIAL = 2;

    /**
     * Modes that display a small item over a location on screen.
     */
    public static final int MODE_LOCATED_MENU_TIP = 3;

    /**
     * Preferences file holding both flags: the inbox tutorial uses the boolean key tipShown, the
     * menu tutorial the int key tipsState.
     */
    private static final String PREF_TIP_NAME = "tips";
    private static final String PREF_TIPS_STATE = "tipsState";
    private static final String PREF_TIPS_SHOWN = "tipShown";


    /**
     * Value written under tipsState once the menu tutorial has been displayed; isTipShown compares
     * the stored int against it, and the default 0 means not yet shown.
     */
    private static final int TIPS_SHOWN = 1;

    /**
     * Invoked to display tutorial information to the user
     *
     * @param context
     * @param tutorialId The Id of the tutorial to be displayed
     */
    public static void actionTutorial(Context context, int tutorialId) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra("mode", tutorialId);
        context.startActivity(intent);
    }


    /**
     * Invoked to display some custom tip information to the user.
     *
     * @param context
     * @param mode The mode of the to be displayed tip
     * @param location Two element array, refer to the location on the screen where this tip should appear - (left, top margin)
     */
    public static void displayLocatedTip(Context context, int mode, int[] location) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra("mode", mode);
        // Must be a two-element int array; onCreate uses index 0 as the left margin and index 1 as
        // the top margin, in pixels.
        intent.putExtra("location", location);
        context.startActivity(intent);
    }


    /**
     * @param mode
     * @return True if the specified tip has been shown to the user previously.
     */
    public static boolean isTipShown(Context context, int mode) {
        // Starts as true, so any mode other than the two tutorials, such as MODE_LOCATED_MENU_TIP,
        // reports as already shown.
        boolean isShown = true;

        SharedPreferences pref = context.getSharedPreferences(PREF_TIP_NAME, Context.MODE_PRIVATE);
        if(mode == MODE_INBOX_TUTORIAL) {
            isShown = pref.getBoolean(PREF_TIPS_SHOWN, false);
        }
        else if(mode == MODE_MENU_TUTORIAL) {
            int tip = pref.getInt(PREF_TIPS_STATE, 0);
            isShown = tip == TIPS_SHOWN;
        }
        return isShown;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no "mode" extra the menu tutorial is shown.
        mMode = intent.getIntExtra("mode", MODE_MENU_TUTORIAL);

        // These defaults also cover a mode value that matches no case: menu layout and a 5000 ms
        // timeout.
        int contentViewId = R.layout.tutorial_menu;
        int timeoutValue = 5000;

        Log.d("TutorialActivity", "Mode: " + mMode);
        switch(mMode) {
            case MODE_INBOX_TUTORIAL:
                contentViewId = R.layout.tutorial_message;
                timeoutValue = 4000;
                break;

            case MODE_MENU_TUTORIAL:
                contentViewId = R.layout.tutorial_menu;
                timeoutValue = 5000;
                break;

            case MODE_LOCATED_MENU_TIP:
                contentViewId = R.layout.tutorial_located_tip;
                timeoutValue = 5000;
                break;
        }

        // The whole inflated view is the tap target, so a tap anywhere closes the tutorial.
        View contentView = getLayoutInflater().inflate(contentViewId, null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending finisher first keeps the timer from calling finish a second
                // time on an activity that is already finishing.
                mHandler.removeCallbacks(mFinisher);
                finish();
            }
        });

        setContentView(contentView);

        // Relocate the view if the sender wants us to display a custom tip
        if(mMode == MODE_LOCATED_MENU_TIP) {
            TextView locatedTip = (TextView)findViewById(R.id.menuTip);
            int[] margins = intent.getIntArrayExtra("location");

            final int desiredWidth = 200;
            int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
            float density = getApplication().getResources().getDisplayMetrics().density;
            // Converts 200 dp to pixels; at density 1.5 this gives 300 px.
            int adjustedWidth = (int)((float)desiredWidth * density);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(adjustedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The right margin is whatever is left of the window after the left margin and the tip
            // width. For example, a 720 px window, a 300 px tip and a left margin of 100 give a
            // right margin of 320. The top margin comes from the caller and the bottom margin is
            // 0.
            lp.setMargins(margins[0], margins[1], windowWidth - adjustedWidth - margins[0], 0);
            locatedTip.setLayoutParams(lp);
        }

        mFinisher = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        // The timeout counts from creation: 4000 ms for the inbox tutorial and 5000 ms otherwise.
        mHandler.postDelayed(mFinisher, timeoutValue);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("VVM_Analytics", "TutorialActivity.java:onStart start session");
        // Paired with onEndSession in onStop, so each start/stop cycle makes one analytics
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VVM_Analytics", "TutorialActivity.java:onStop stop session");
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recording in onResume marks the tutorial as seen as soon as it is visible, even if the
        // user dismisses it at once. The located tip records nothing.
        if(mMode == MODE_INBOX_TUTORIAL) {
            SharedPreferences pref = getSharedPreferences(PREF_TIP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_TIPS_SHOWN, true);
            // commit writes synchronously, so an isTipShown call made right afterwards already
            // sees the flag.
            editor.commit();
        }
        else if(mMode == MODE_MENU_TUTORIAL) {
            SharedPreferences pref = getSharedPreferences(PREF_TIP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_TIPS_STATE, TIPS_SHOWN);
            editor.commit();
        }
    }
}

/*
 * Shows a full-screen tip popup that closes itself after a timeout or when tapped. Callers start
 * it through the static launchers, which pass the mode and, for located tips, an anchor position
 * as intent extras. onCreate picks the layout and timeout from the mode and schedules a delayed
 * finish on a shared handler. onResume records in the private "tips" preferences that the message
 * or menu tip was seen, and isTipShown reads the same keys so callers can avoid repeating a tip.
 * An analytics session is opened in onStart and closed in onStop.
 */
package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMLog;

/**
 * Tutorial activity for tips.
 */
public class TutorialActivity extends Activity{
    private static final String TAG = "TutorialActivity";

    /*
     * A message popup.
     */
    public static final int MESSAGE = 1;

    /*
     * A menu item role popup.
     */
    public static final int MENU = 2;

    /*
     * A found anchor role popup.
     */
    public static final int LOCATED_TIP = 3;

    /*
     * The value should be saved in shared-perferences,
     * if this popup is initial log in the app.
     */
    private static final int TIP_START = 0;

    /*
     * The value should be saved in shared-perferences,
     * if this popup is closed under MENU popup mode.
     */
    private static final int TIP_MENU_SHOWN = 1;

    /**
     * Posts the auto-finish runnable; the tap listener must use this same instance to remove it.
     */
    private Handler mHandler = new Handler();
    private Runnable mFinisher;
    /**
     * Read from the intent in onCreate, defaulting to MENU; it chooses the layout, the timeout and
     * which preference onResume writes.
     */
    private int mMode;

    /**
     * Starts the tutorial in the given mode.
     */
    static public void actionTutorial(Context context, int mode) {
        Intent showMenuTip = new Intent(context, TutorialActivity.class);
        showMenuTip.putExtra("mode", mode);
        context.startActivity(showMenuTip);
    }

    /**
     * Displays a tutorial detected anchor of menu into a location.
     */
    static public void displayLocatedTip(Context context, int mode, int[] location) {
        Intent showMenuTip = new Intent(context, TutorialActivity.class);
        showMenuTip.putExtra("mode", mode);
        // onCreate uses entry 0 as the left margin and entry 1 as the top margin, so the array
        // needs at least two values.
        showMenuTip.putExtra("location", location);
        context.startActivity(showMenuTip);
    }

    /**
     * Checks if a tutorial mode has been shown before;
     * modes other than MESSAGE and MENU always count as shown.
     */
    static public boolean isTipShown(Context context, int mode) {
        SharedPreferences preferences = context.getSharedPreferences("tips", Context.MODE_PRIVATE);

        if (mode == TutorialActivity.MESSAGE) {
            return preferences.getBoolean("tipShown", false);
        } else if (mode == TutorialActivity.MENU) {
            // Stored as an int state rather than a boolean; a missing key reads as TIP_START,
            // which does not count as shown.
            return preferences.getInt("tipsState", TIP_START) == TIP_MENU_SHOWN;
        } else {

            // other modes count as already shown
            //
            return true;
        }
    }

    protected void attachBaseContext(android.content.Context newBase) {
        Preferences prefs = Preferences.getPreferences(newBase);
        // Wraps the base context with the user's chosen app language so that inflated layouts and
        // strings use it.
        super.attachBaseContext(VVMContextWrapper.wrap(newBase, prefs.getCurrentVVMLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mMode = intent.getIntExtra("mode", MENU);

        VVMLog.d(TAG, "Mode: " + mMode);

        int tipViewId = R.layout.tutorial_menu;
        // Display time in milliseconds: 5000 for MENU, LOCATED_TIP or any other mode, and 4000 for
        // MESSAGE.
        int showing = 5000;
        switch (mMode) {
        case MESSAGE:
            tipViewId = R.layout.tutorial_message;
            showing = 4000;
            break;

        case LOCATED_TIP:
            tipViewId = R.layout.tutorial_located_tip;
            break;
        }

        View tipView = getLayoutInflater().inflate(tipViewId, null);
        tipView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Drops the pending delayed finish, since the tap already closes the activity.
                mHandler.removeCallbacks(mFinisher);
                finish();
            }
        });
        setContentView(tipView);

        // If the activity plays the LOCATED_TIP mode, it will show
        // a located anchor into a correct position in screen.
        //
        if (mMode == LOCATED_TIP) {
            TextView locatedTip = (TextView)findViewById(R.id.menuTip);
            int[] anchor = intent.getIntArrayExtra("location");

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;

            Application application = getApplication();
            final float scale = application.getResources().getDisplayMetrics().density;
            // Tip width of 200 dp converted to pixels; for example, density 2.0 gives 400 px.
            int pixels = (int) (scale * 200.0f);

            int leftMargin = anchor[0];
            // Fills the rest of the row; for example, a 1080 px screen, a 400 px tip and anchor x
            // 300 give 1080 - 400 - 300 = 380.
            int rightMargin = screenWidth - pixels - leftMargin;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(leftMargin, anchor[1], rightMargin, 0);
            locatedTip.setLayoutParams(params);
        }

        mFinisher = new Runnable() {
            public void run() {
                finish();
            }
        };
        // mFinisher is assigned before posting, so the tap listener removes the same runnable that
        // was scheduled.
        mHandler.postDelayed(mFinisher, showing);
    }

    @Override
    protected void onStart() {
        super.onStart();

        VVMLog.d("VVM_Analytics", "TutorialActivity.java:onStart start session");
        // Each session opened here is closed in onStop, so there is one session per visible
        // period.
        ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
    }

    @Override
    protected void onStop(){
        super.onStop();

        VVMLog.d("VVM_Analytics", "TutorialActivity.java:onStop stop session");
        ExternalLogger.onEndSession(this);
    }

    @Override
    protected void onResume() {
         super.onResume();

         // Runs on every resume, so isTipShown returns true from then on; LOCATED_TIP and other
         // modes record nothing.
         if (mMode == MESSAGE) {
             SharedPreferences preferences =
                 getSharedPreferences("tips", Context.MODE_PRIVATE);
             SharedPreferences.Editor editor = preferences.edit();
             editor.putBoolean("tipShown", true);
             // commit writes synchronously, so the flag is stored before this method returns.
             editor.commit();
         } else if (mMode == MENU) {
             SharedPreferences preferences =
                 getSharedPreferences("tips", Context.MODE_PRIVATE);
             SharedPreferences.Editor editor = preferences.edit();
             editor.putInt("tipsState", TIP_MENU_SHOWN);
             editor.commit();
         }
    }
}

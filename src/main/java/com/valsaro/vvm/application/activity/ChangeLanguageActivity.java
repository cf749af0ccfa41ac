/*
 * Screen offering three language choices (system default, English and Spanish), each a row with a
 * title and a radio button. updateUI runs on each resume and after every row click. It checks the
 * radio that matches Preferences: the default row when isDefaultLanguage is set, otherwise English
 * or Spanish by a case-insensitive match on the current VVM language code. A click stores the
 * choice and, when the effective language changes, restarts the app so attachBaseContext wraps the
 * new process with the new locale. Rows absent from the layout are skipped.
 */
package com.valsaro.vvm.application.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;

import java.util.Locale;

public class ChangeLanguageActivity extends BaseVVMServiceProfileRetryActivity {

    private static final String TAG = ChangeLanguageActivity.class.getSimpleName();
    private View mDefaultLanguage;
    private View mEnglishLanguage;
    private View mSpanishLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VVMLog.d(TAG, "onCreate");
        setContentView(R.layout.change_language);

        mDefaultLanguage = findViewById(R.id.default_language_view);
        mEnglishLanguage = findViewById(R.id.english_language_view);
        mSpanishLanguage = findViewById(R.id.spanish_language_view);
    }

    @Override
    protected void onResume() {
        VVMLog.d(TAG, "onResume");
        super.onResume();

        updateUI();
    }

    @Override
    protected void onPause() {
        VVMLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        VVMLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void updateUI() {
        VVMLog.d(TAG, "updateUI");
        // Captured for use inside the click lambdas.
        final ChangeLanguageActivity activity = ChangeLanguageActivity.this;
        final Preferences preference = Preferences.getPreferences(activity);

        VVMLog.d(TAG, "current VVM Language " + preference.getCurrentVVMLanguage());
        VVMLog.d(TAG, "current system configuration language " + Resources.getSystem().getConfiguration().locale.getLanguage());
        VVMLog.d(TAG, "current default language " + Locale.getDefault().getLanguage());
        VVMLog.d(TAG, "current saved System language " + preference.getSavedSystemLanguage());

        // default language
        if (mDefaultLanguage != null) {
            TextView title = (TextView) mDefaultLanguage.findViewById(R.id.language_item_title);
            TextView desc = (TextView) mDefaultLanguage.findViewById(R.id.language_item_content);
            RadioButton radio = (RadioButton) mDefaultLanguage.findViewById(R.id.language_item_radio);
            // The radio is made non-clickable so it does not consume the tap and selection goes
            // through the row's listener.
            radio.setClickable(false);

            if (title != null) {
                title.setText(R.string.default_language_title);
            }

            if (desc != null) {
                desc.setText(R.string.default_language_description);
            }

            if (radio != null) {
                // The default row's radio depends only on the isDefaultLanguage flag, not on the
                // language code.
                if (preference.isDefaultLanguage()) {
                    VVMLog.d(TAG, "set current active option: DEFAULT");

                    radio.setChecked(true);
                }else {
                    radio.setChecked(false);
                }
            }

            InstrumentationCallbacks.setOnClickListenerCalled(mDefaultLanguage, v -> {
                preference.setIsDefaultLanguage(true);
                // Restarts only when the effective language changes: e.g. current "es" with saved
                // system "en" stores "en" and restarts, while matching values only set the flag
                // and refresh the radios.
                if(!preference.getCurrentVVMLanguage().equalsIgnoreCase(preference.getSavedSystemLanguage())) {
                    //1. set the language to the current system language.
                    preference.setCurrentVVMLanguage(preference.getSavedSystemLanguage());

                    //2. restart the application
                    activity.restartApplication();
                }
                // restartApplication ends with System.exit, so this line runs only when no restart
                // was needed.
                activity.updateUI();
            });
        }

        // English
        if (mEnglishLanguage != null) {
            TextView title = (TextView) mEnglishLanguage.findViewById(R.id.language_item_title);
            RadioButton radio = (RadioButton) mEnglishLanguage.findViewById(R.id.language_item_radio);
            radio.setClickable(false);

            if (title != null) {
                title.setText(R.string.english_language_title);
            }

            if (radio != null) {
                // Checked only when the default flag is off and the current language equals the EN
                // constant's string form.
                if (!preference.isDefaultLanguage() && preference.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.EN.toString())) {
                    VVMLog.d(TAG, "set current active option: ENGLISH");

                    radio.setChecked(true);
                }else {
                    radio.setChecked(false);
                }
            }

            InstrumentationCallbacks.setOnClickListenerCalled(mEnglishLanguage, v -> {
                // The default flag is cleared even when English is already current, so switching
                // from default to English on an English system needs no restart.
                preference.setIsDefaultLanguage(false);
                if(!preference.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.EN.toString())) {
                    //1. set the language to the VVM supported English manually, ignore the system settings
                    preference.setCurrentVVMLanguage(VVMConstants.VVMLanguages.EN.toString());

                    //2. restart the application
                    activity.restartApplication();
                }
                activity.updateUI();
            });
        }

        // Spanish
        if (mSpanishLanguage != null) {
            TextView title = (TextView) mSpanishLanguage.findViewById(R.id.language_item_title);
            RadioButton radio = (RadioButton) mSpanishLanguage.findViewById(R.id.language_item_radio);
            radio.setClickable(false);

            if (title != null) {
                title.setText(R.string.spanish_language_title);
            }

            if (radio != null) {
                if (!preference.isDefaultLanguage() && preference.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString())) {
                    VVMLog.d(TAG, "set current active option: SPANISH");

                    radio.setChecked(true);
                }else {
                    radio.setChecked(false);
                }
            }

            InstrumentationCallbacks.setOnClickListenerCalled(mSpanishLanguage, v -> {
                // As with English, the default flag is cleared even when no restart follows.
                preference.setIsDefaultLanguage(false);

                if (!preference.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString())) {
                    //1. set the language to the VVM supported Spanish manually, ignore the system settings
                    preference.setCurrentVVMLanguage(VVMConstants.VVMLanguages.ES.toString());

                    //2. restart the application
                    activity.restartApplication();
                }
                activity.updateUI();
            });
        }
    }

    /**
     * Relaunches this activity's own intent with NEW_TASK and CLEAR_TOP, finishes it, then calls
     * System.exit(0) to end the process so the next start rebuilds everything with the stored
     * language; startActivity must come before the exit.
     */
    private void restartApplication() {
        VVMLog.d(TAG, "restartApplication()");
        Intent i = getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        finish();
        startActivity(i);
        System.exit(0);
    }
}

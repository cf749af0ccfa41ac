/*
 * A settings screen that adds nothing and takes all its behaviour from BaseSettingsActivity.
 */
package com.valsaro.vvm.application.activity;

public class SettingsActivity extends BaseSettingsActivity {
}

/*
 * Shows a three-row language picker (device default, English, Spanish) and stores the choice in
 * Preferences. onCreate looks up the three row views once. onResume sets up the action bar and
 * calls updateUI, which labels each row, shows the tick on the active option and attaches the
 * click listeners. Each listener writes the default flag and, when the stored language differs
 * from its target, a language value, then ends the process through restartApplication. When no
 * restart is needed it only redraws the ticks through updateUI.
 */
package com.gardeza.service.vvm.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;

public class ChangeLanguageActivity extends ActionBarActivity {
    private static final String TAG = ChangeLanguageActivity.class.getSimpleName();
    // List to display languages
    private View mDefaultLanguage;
    private View mEnglishLanguage;
    private View mSpanishLanguage;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		setContentView(R.layout.change_language);
		// Any of these rows may be absent from the layout, so updateUI checks each one for null
		// before touching it.
		mDefaultLanguage = findViewById(R.id.default_language_view);
		mEnglishLanguage = findViewById(R.id.english_language_view);
		mSpanishLanguage = findViewById(R.id.spanish_language_view);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        setupActionBar();
        // updateUI runs on every resume, so the ticks follow the preferences even if they changed
        // while this screen was hidden. It also re-attaches the click listeners, replacing the
        // earlier ones.
        updateUI();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void updateUI() {
    	Log.d(TAG, "updateUI");
        // prefs is final so the anonymous click listeners below can read and write it.
        final Preferences prefs = Preferences.getPreferences(this);
        Log.d(TAG, "current App Language " + prefs.getCurrentVVMLanguage());
        // The device locale's language is what the default option is compared against in its click
        // handler.
        Log.d(TAG, "current device language " + Resources.getSystem().getConfiguration().locale.getLanguage());
    	if(mDefaultLanguage != null) {
    		TextView defaultLanguageText = (TextView) mDefaultLanguage.findViewById(R.id.language_item_title);
    		ImageView defaultTickImage = (ImageView) mDefaultLanguage.findViewById(R.id.language_item_tickimage);     		
    		
    		if(defaultLanguageText != null)
    			defaultLanguageText.setText(R.string.default_language_title);
    		if(defaultTickImage != null) { 		
    			// The default row is ticked only when the default flag is set. The English and
    			// Spanish rows below are ticked only when the flag is clear and the stored
    			// language matches their code, so while the default flag is set neither language
    			// row shows a tick.
    			if(prefs.isDefaultLanguage()) {
    				Log.d(TAG, "set current active option: DEFAULT");
    				defaultTickImage.setVisibility(View.VISIBLE);
    			}
	        	else {
	        		defaultTickImage.setVisibility(View.INVISIBLE);
	        	}
    		}
            
    		mDefaultLanguage.setOnClickListener(new View.OnClickListener() {            	 
                public void onClick(View v) {
                	prefs.setIsDefaultLanguage(true);
                	// A restart happens only when the stored app language differs from the device
                	// language, compared without case, for example Spanish stored while the device
                	// runs English. When they already match, only the flag changes and the ticks
                	// are redrawn.
                	if(!prefs.getCurrentVVMLanguage().equalsIgnoreCase(Resources.getSystem().getConfiguration().locale.getLanguage())) {
                		prefs.setCurrentVVMLanguage(prefs.getCurrentVVMLanguage());     
            			// restartApplication ends the process and never returns, so the updateUI
            			// call below runs only on the no-restart path.
            			restartApplication();
            		}
                	updateUI();
                }
    		});
        }    	
    	
    	if(mEnglishLanguage != null) {
    		TextView englishLanguageText = (TextView) mEnglishLanguage.findViewById(R.id.language_item_title);
    		ImageView englishTickImage = (ImageView) mEnglishLanguage.findViewById(R.id.language_item_tickimage);
    		
    		if(englishLanguageText != null)
        		englishLanguageText.setText(R.string.english_language_title);
    		if(englishTickImage != null) { 		
        		// The default flag is checked first, so a stored English code alone does not tick
        		// this row while the default option is active.
        		if(!prefs.isDefaultLanguage()) {
        			if(prefs.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.EN.toString())) {
        				Log.d(TAG, "set current active option: ENGLISH");
        				englishTickImage.setVisibility(View.VISIBLE);
        			}
    	        	else {
    	        		englishTickImage.setVisibility(View.INVISIBLE);
        			}
    	        }
    	        else {
    	        	englishTickImage.setVisibility(View.INVISIBLE);
    	        }
    		}        	
                    	
    		mEnglishLanguage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	prefs.setIsDefaultLanguage(false);
                	
                	// Tapping the already active language only clears the default flag and
                	// redraws. A different language is stored before restartApplication is called,
                	// because the process ends inside that call.
                	if(!prefs.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.EN.toString())) {
                		prefs.setCurrentVVMLanguage(VVMConstants.VVMLanguages.EN.toString());
                		restartApplication();        		
                	}
                	updateUI();        	
                }
            });
        }   

    	
    	if(mSpanishLanguage != null) {
    		TextView spanishLanguageText = (TextView) mSpanishLanguage.findViewById(R.id.language_item_title);
    		ImageView spanishTickImage = (ImageView) mSpanishLanguage.findViewById(R.id.language_item_tickimage);
    		
    		if(spanishLanguageText != null)
    			spanishLanguageText.setText(R.string.spanish_language_title);
    		if(spanishTickImage != null) {    		
    			if(!prefs.isDefaultLanguage()) {
    	        	if(prefs.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString())) {
    	        		Log.d(TAG, "set current active option: SPANISH");
    	        		spanishTickImage.setVisibility(View.VISIBLE);
    	        	}
    	        	else {
    	        		spanishTickImage.setVisibility(View.INVISIBLE);
    	        	}
    			}
    	        else { 
    	        	spanishTickImage.setVisibility(View.INVISIBLE);
    	        }
    		}        	
                
    		mSpanishLanguage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { 
                	prefs.setIsDefaultLanguage(false);
                	// Same steps as the English row, using the ES code.
                	if(!prefs.getCurrentVVMLanguage().equalsIgnoreCase(VVMConstants.VVMLanguages.ES.toString())) {
                		prefs.setCurrentVVMLanguage(VVMConstants.VVMLanguages.ES.toString());
                		restartApplication();        		
                	}
                	updateUI();                		                	
                }
            });
       }
    }

    private void setupActionBar() {
        ActionBarHelper actionBarHelper = getActionBarHelper();
        // Action buttons are cleared before the default bar is applied, so this screen shows none.
        actionBarHelper.clearActionButtons();
        actionBarHelper.setupDefaultActionBar();
    }
    
    private void restartApplication() {
    	Log.d(TAG, "restartApplication()");
    	// restart the app to show all UI elements with correct language
    	finish();
    	// finish() closes this screen before System.exit(0) ends the process. Because exit does
    	// not return, any statement after a call to this method is skipped.
    	System.exit(0);
    }
}

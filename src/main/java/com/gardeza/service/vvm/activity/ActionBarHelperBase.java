/*
 * Builds an action bar inside the window's custom title area and swaps its contents per screen:
 * default, inbox, play-all, delete-multiple, message view and greetings. onCreate must request the
 * custom title feature before the activity sets its content, and onPostCreate installs the compat
 * layout. The setup methods then find that container by id, inflate a layout into it, and bind the
 * title text, optional navigation spinner and subtitle views kept in fields. The navigation mode
 * chooses in checkTitlebarLayout whether the spinner or the title and subtitle are shown. A
 * wrapping menu inflater records which menu items show as actions before delegating.
 */
package com.gardeza.service.vvm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.activity.setup.LaunchSetupActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Action bar helper that builds a compatible action bar inside the window's
 * custom title area.
 */
public class ActionBarHelperBase extends ActionBarHelper {

    /**
     * Ids of menu items whose showAsAction is exactly always or ifRoom, filled by the wrapped
     * inflater and emptied by clearActionButtons; being a set, inflating the same menu twice
     * stores each id once.
     */
    protected Set<Integer> mActionItemIds = new HashSet<Integer>();

    /**
     * Title container inside the bar, bound by the setup methods; clearActionButtons nulls only
     * this field, so the title text, spinner and subtitle fields keep pointing at the removed
     * views until the next setup rebinds them.
     */
    private View mTitleView;
    private TextView mSubtitleView;
    private TextView mTitleText;
    private Spinner mNaviSpinner;
    private SpinnerAdapter mNaviAdapter;
    
    /**
     * Subtitle kept across setups so it survives the bar being rebuilt; null means
     * checkTitlebarLayout hides the subtitle view in MODE_NONE.
     */
    private CharSequence mSubtitle;
    
    private int mTitlebarBottomPadding;
    /**
     * Derived from the title's bottom padding at setup, plus 6 pixels; for example a padding of 4
     * stores 10.
     */
    private int mSpinnerlessBottomPadding;
    
    /**
     * Applied to the title text every time it is bound; the default of 1 leaves the layout's
     * single-line setting alone, and anything above 1 also turns single-line mode off.
     */
    private int mTitleMaxLines = 1;
    /**
     * May be null, in which case spinner selections are ignored.
     */
    private OnNavigationListener mNaviListener;
    
    /**
     * Values held in mNavigationMode: list mode is entered at setup only when a spinner adapter
     * exists, and none mode is forced by setSubtitle.
     */
    private final int MODE_NONE = 0;
    private final int MODE_LIST = 1;
    
    /**
     * Starts at 0, which is MODE_NONE.
     */
    private int mNavigationMode;

    protected ActionBarHelperBase(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Has to run before the activity sets its content view, because window features cannot be
        // requested afterwards; it reserves the title slot that onPostCreate fills.
        mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Puts the compat layout into the custom title slot; getActionBarCompat finds its
        // container by id, so every setup method does nothing until this has run.
        mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
                R.layout.actionbar_compat);
    }

    @Override
    public void clearActionButtons() {
        
        Log.d("ActionBarHelper", "Clear action buttons");
        
        // Removing every child discards the previously inflated layout, so the next setup method's
        // inflate does not stack a second copy; the null check covers windows without the compat
        // bar.
        ViewGroup actionBar = getActionBarCompat();
        if (actionBar != null) {
            
            // clear all buttons
            actionBar.removeAllViews();
        }
        
        mTitleView = null;
        // Emptied here, so the action ids are only known again after the menu is inflated once
        // more.
        mActionItemIds.clear();
    }
    
    /**
     * Appends the home-item layout (inflate with attachToRoot true adds it as a child) and binds
     * the title, spinner and subtitle views from it, then sets the activity's title.
     */
    @Override
    public void setupDefaultActionBar() {

        Log.d("ActionBarHelper","Enter setupActionBar, navi mode = " + 
            mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
        ViewGroup actionBar = getActionBarCompat();
        if (actionBar != null) {
            
           mActivity.getLayoutInflater().inflate(R.layout.actionbar_home_item, actionBar, true);
           final LinearLayout homeItem = 
                 (LinearLayout) actionBar.findViewById(R.id.actionbar_homeitem);
           final View appIconImage = actionBar.findViewById(R.id.actionbar_app_icon);
           mTitleView = homeItem.findViewById(R.id.actionbar_title);
           mTitleText = (TextView) mTitleView.findViewById(R.id.title_text_view);
           if (homeItem != null) {
               View backButton = actionBar.findViewById(R.id.actionbar_back);
               // The back button view is hidden in every case; any back arrow comes from
               // handleActionbarBackButton as a drawable on the title text.
               backButton.setVisibility(View.GONE);
                // The task root and the setup screen get the plain bar background; both branches
                // hide the app icon and call handleActionbarBackButton, so the background is the
                // only difference.
                if (mActivity.isTaskRoot() || 
                    mActivity.getClass().getName() == LaunchSetupActivity.class.getName()) {
                    homeItem.setBackgroundResource(R.drawable.actionbar_bg);
                    backButton = actionBar.findViewById(R.id.actionbar_back);
                    backButton.setVisibility(View.GONE);
                    appIconImage.setVisibility(View.GONE);
                    handleActionbarBackButton();
                } else {
                    handleActionbarBackButton();
                    appIconImage.setVisibility(View.GONE);
                }
           }
           
            // Single-line mode is turned off only when more than one line is allowed, since a
            // single-line TextView ignores a larger max lines.
            if (mTitleMaxLines > 1) {
                mTitleText.setSingleLine(false);
            }
            mTitleText.setMaxLines(mTitleMaxLines);
            
            mNaviSpinner = (Spinner) mTitleView.findViewById(R.id.navi_spinner);
            if (null != mNaviSpinner ) {
                // Each selection is forwarded as its position with an id of 0, not the adapter's
                // item id.
                mNaviSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int position, long id) {
                        
                        if (null != mNaviListener) {
                            mNaviListener.onNavigationItemSelected(position, 0);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //NO-OP
                    }
                    
                });
                
                if (mNaviAdapter != null) {
                    // List mode is chosen only when an adapter already exists at setup; otherwise
                    // the mode stays as it was.
                    mNavigationMode = MODE_LIST;
                    mNaviSpinner.setAdapter(mNaviAdapter);
                }
            }
            
            mSubtitleView = (TextView)mTitleView.findViewById(R.id.actionbar_subtitle);
            // Hidden by default; checkTitlebarLayout shows it again in MODE_NONE when a subtitle
            // has been stored.
            mSubtitleView.setVisibility(View.GONE);
            
            ViewGroup.MarginLayoutParams paras = 
                (ViewGroup.MarginLayoutParams)mTitleView.getLayoutParams();
            
            mTitlebarBottomPadding = mTitleText.getPaddingBottom();
            mSpinnerlessBottomPadding = mTitlebarBottomPadding + 6;
            
            // Must come after the views above are bound, since it toggles their visibility; in
            // MODE_NONE with a stored subtitle it shows the subtitle and title text and hides the
            // spinner.
            checkTitlebarLayout();
            
            Log.d("ActionBarHelper","Activity title:" + mActivity.getTitle());
            mTitleText.setText(mActivity.getTitle());
            
        
            
            // Try to find the title with the standard ID
            TextView tvTitle = (TextView) mActivity.findViewById(R.id.actionbar_compat_title);
            // The same title is also written to a view with the standard compat title id, which
            // may live in the activity's own content; absent views are skipped.
            if (tvTitle != null) {
                tvTitle.setText(mActivity.getTitle());
            }
        }
        
        
    }
    
    /**
     * Adds a back arrow left of the title and makes tapping the title finish the activity, but
     * only outside the setup screen and once the isNutComplete preference is true; otherwise the
     * title gets neither. It relies on mTitleText being bound before the call.
     */
    private void handleActionbarBackButton() {
        // The back arrow is shown only outside the setup screen and once setup is complete
        if(mActivity.getClass().getName() != LaunchSetupActivity.class.getName() &&
                Preferences.getPreferences(mActivity).isNutComplete()) {
            mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                    mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_holo_dark), null, null, null);
            mTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        }
    }

	/**
	 * Binds the title, spinner and subtitle the same way as setupDefaultActionBar, but inflates
	 * nothing and adds no back arrow or home item; the caller must already have inflated a layout
	 * containing actionbar_title, or the lookups below return null.
	 */
	public void setupActionBarTitle() {
		Log.d("ActionBarHelper","Enter setupActionBarTitle, navi mode = " + 
	            mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
	        ViewGroup actionBar = getActionBarCompat();
	        if (actionBar != null) {
	            
	           mTitleView = actionBar.findViewById(R.id.actionbar_title);
	           mTitleText = (TextView) mTitleView.findViewById(R.id.title_text_view);
	           if (mTitleMaxLines > 1) {
	                mTitleText.setSingleLine(false);
	            }
	            mTitleText.setMaxLines(mTitleMaxLines);
	            
	            mNaviSpinner = (Spinner) mTitleView.findViewById(R.id.navi_spinner);
	            if (null != mNaviSpinner ) {
	                mNaviSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	                    @Override
	                    public void onItemSelected(AdapterView<?> parent, View view,
	                            int position, long id) {
	                        
	                        if (null != mNaviListener) {
	                            mNaviListener.onNavigationItemSelected(position, 0);
	                        }
	                    }

	                    @Override
	                    public void onNothingSelected(AdapterView<?> parent) {
	                        //NO-OP
	                    }
	                    
	                });
	                
	                if (mNaviAdapter != null) {
	                    mNavigationMode = MODE_LIST;
	                    mNaviSpinner.setAdapter(mNaviAdapter);
	                }
	            }
	            
	            mSubtitleView = (TextView)mTitleView.findViewById(R.id.actionbar_subtitle);
	            mSubtitleView.setVisibility(View.GONE);
	            
	            ViewGroup.MarginLayoutParams paras = 
	                (ViewGroup.MarginLayoutParams)mTitleView.getLayoutParams();
	            
	            mTitlebarBottomPadding = mTitleText.getPaddingBottom();
	            mSpinnerlessBottomPadding = mTitlebarBottomPadding + 6;
	            
	            checkTitlebarLayout();
	            
	            Log.d("ActionBarHelper","Activity title:" + mActivity.getTitle());
	            mTitleText.setText(mActivity.getTitle());
	            
	        
	            
	            // Try to find the title with the standard ID
	            TextView tvTitle = (TextView) mActivity.findViewById(R.id.actionbar_compat_title);
	            if (tvTitle != null) {
	                tvTitle.setText(mActivity.getTitle());
	            }
	        }
	}
	
    
    @Override
    public void setupInboxActionBar() {
    	// Clearing first means the bar holds only the inbox layout; the app name set after
    	// setupActionBarTitle replaces the activity title that call wrote.
    	clearActionButtons();
    	
        Log.d("ActionBarHelper","Enter setupInboxActionBar, navi mode = " + 
                mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
            ViewGroup actionBar = getActionBarCompat();
            if (actionBar != null) {
                
               mActivity.getLayoutInflater().inflate(R.layout.actionbar_inbox_base, actionBar, true);
               setupActionBarTitle();
               mTitleText.setText(R.string.app_name);
	        }
    }
    
    @Override
    public void setUpInboxPlayAllActionbar() {
    	// Same sequence as the inbox bar, with the play-all layout and the app name as title.
    	clearActionButtons();
    	
        Log.d("ActionBarHelper","Enter setupPlayAllActionBar, navi mode = " + 
                mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
            ViewGroup actionBar = getActionBarCompat();
            if (actionBar != null) {
                
               mActivity.getLayoutInflater().inflate(R.layout.actionbar_play_all_base, actionBar, true);
               setupActionBarTitle();
               mTitleText.setText(R.string.app_name);
	        }
    }
    
    @Override
    public void setUpInboxDeleteActionbar() {
    	// Same sequence with the multi-delete layout; the title is the delete label instead of the
    	// app name.
    	clearActionButtons();
    	
        Log.d("ActionBarHelper","Enter setupInboxDeleteActionBar, navi mode = " + 
                mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
            ViewGroup actionBar = getActionBarCompat();
            if (actionBar != null) {
                
               mActivity.getLayoutInflater().inflate(R.layout.actionbar_delete_multiple_base, actionBar, true);
               setupActionBarTitle();
               mTitleText.setText(R.string.delete_label);
	        }
    }
    /**
     * Fixed message-view title with a back arrow that finishes the activity when tapped; unlike
     * handleActionbarBackButton it does not check the setup state or the current screen.
     */
    @Override
    public void setUpMessageViewActionbar() {
        clearActionButtons();
        
        Log.d("ActionBarHelper","Enter setupMessageViewActionBar, navi mode = " + 
                mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
            ViewGroup actionBar = getActionBarCompat();
            if (actionBar != null) {
                
               mActivity.getLayoutInflater().inflate(R.layout.actionbar_message_view_base, actionBar, true);
               setupActionBarTitle();
                    
               mTitleText.setText(R.string.message_view_title);
               mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                             mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_holo_dark), null, null, null);
               
               mTitleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.finish(); 
                    }
               });

            }
    }
    
    @Override
    public void setUpGreetingsActionbar() {
    	// Same pattern as the message view bar: greetings layout, fixed title, and an
    	// unconditional back arrow that finishes the activity.
    	clearActionButtons();
    	
        Log.d("ActionBarHelper","Enter setupGreetingsActionBar, navi mode = " + 
                mNavigationMode + "," + (mNavigationMode == MODE_LIST? "List":"None"));
            ViewGroup actionBar = getActionBarCompat();
            if (actionBar != null) {
                
               mActivity.getLayoutInflater().inflate(R.layout.actionbar_greetings_base, actionBar, true);
               setupActionBarTitle();
                    
               mTitleText.setText(R.string.greetings_title);
               mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                             mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_holo_dark), null, null, null);
               
               mTitleText.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       mActivity.finish(); 
                   }
               });
	        }
    	
    }
    
    /*
     * Check Navigation mode, render according to current mode
     */
    private void checkTitlebarLayout() {
        // In MODE_NONE nothing changes until the subtitle view is bound, so a subtitle set before
        // any setup stays in mSubtitle and is applied by the next setup's call here.
        switch(mNavigationMode) {
        case MODE_NONE:
            
            if (mSubtitleView != null) {
                
                if(mSubtitle != null) {
                    mSubtitleView.setText(mSubtitle); 
                    mSubtitleView.setVisibility(View.VISIBLE);
                }
                else {
                    mSubtitleView.setVisibility(View.GONE);
                }
                
                if(mTitleText != null) {
                    mTitleText.setVisibility(View.VISIBLE);
                }
                if (null != mNaviSpinner) {
                    mNaviSpinner.setVisibility(View.GONE);
                }
                // Gives the title container a transparent background and removes its click
                // handler; the back-arrow listener sits on the title text view and is left in
                // place.
                setTitleClickable(false);
            }
            
            break;
        case MODE_LIST:
            // List mode changes nothing unless an adapter exists; with one, the spinner replaces
            // the title text and the whole title area opens it.
            if( mNaviAdapter != null ) {
                if(null != mNaviSpinner) {
                    mNaviSpinner.setVisibility(View.VISIBLE);
                }
                if(mTitleText != null) {
                    mTitleText.setVisibility(View.GONE);
                }
                setTitleClickable(true);   
            }        
            break;
        default:
            break;
        }
    }
    
    /**
     * Keeps both the standard compat title view and the bound title text in step with the activity
     * title; either one may be absent.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        Log.d("ActionBarHelper","Title changed to " + title);

        TextView tvTitle = (TextView) mActivity.findViewById(R.id.actionbar_compat_title);
        if (tvTitle != null) {
            Log.d("ActionBarHelper","Title view found");
            tvTitle.setText(title);
        }

        if (null!=mTitleText) {
            Log.d("ActionBarHelper","mTitleText found");
            mTitleText.setText(title);
        }
    }

    @Override
    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        // Wrapping makes every menu inflation pass through loadActionBarMetadata before the
        // platform inflater fills the menu.
        return new WrappedMenuInflater(mActivity, superMenuInflater);
    }

    private class WrappedMenuInflater extends MenuInflater {
        MenuInflater mInflater;

        public WrappedMenuInflater(Context context, MenuInflater inflater) {
            super(context);
            mInflater = inflater;
        }

        @Override
        public void inflate(int menuRes, Menu menu) {
             // The metadata is read first, then the same XML is parsed again by the wrapped
             // inflater to build the actual menu.
             loadActionBarMetadata(menuRes);
             mInflater.inflate(menuRes, menu);
        }

        /**
         * Parses the menu XML and records the ids of the items whose showAsAction
         * attribute is "ifRoom" or "always".
         * @param menuResId
         */
        private void loadActionBarMetadata(int menuResId) {
            // Walks the menu XML until END_DOCUMENT and, for each item tag, reads the Android id
            // as a resource id (0 when absent, so skipped) and showAsAction as an int (-1 when
            // absent). Only the exact values 2 and 1 are recorded: an item with showAsAction 1 is
            // added, while 0 or a missing attribute is skipped.
            XmlResourceParser parser = null;
            try {
                parser = mActivity.getResources().getXml(menuResId);

                int eventType = parser.getEventType();
                int itemId;
                int showAsAction;
                boolean eof = false;

                // Attributes are looked up by this Android namespace plus their local name.
                String ns = "http://schemas.android.com/apk/res/android";
                
                while (!eof) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (!parser.getName().equals("item")) {
                                break;
                            }
                            itemId = parser.getAttributeResourceValue(ns, "id", 0);
                            if (itemId == 0) {
                                break;
                            }
                            showAsAction = parser.getAttributeIntValue(ns, "showAsAction", -1);
                            if (showAsAction != 2 /* always */ && showAsAction != 1 /* ifRoom */) {
                                break;
                            }
                            mActionItemIds.add(itemId);
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            eof = true;
                            break;
                        default:
                            break;
                    }
                    // Advances after handling the current event, so the first event read at the
                    // top is processed before any call to next.
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                // Parse and I/O failures are both rethrown as InflateException, an unchecked
                // exception, so callers of inflate need no checked handling.
                throw new InflateException("Error inflating menu XML", e);
            } catch (IOException e) {
                throw new InflateException("Error inflating menu XML", e);
            } finally {
                // Closes the parser whether the loop finished or threw; the null check covers a
                // failure inside getXml.
                if (parser != null) {
                    parser.close();
                }
            }
        }
    }

    private ViewGroup getActionBarCompat() {
        // Looked up on every call rather than cached, so it returns null while the compat layout
        // is not installed.
        return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
    }
    
    /**
     * Clickable mode gives the title container a selectable background and makes a tap open the
     * spinner, if one is bound; the other mode clears both.
     */
    private void setTitleClickable(boolean clickable) {
        ViewGroup actionBar = getActionBarCompat();
        if (actionBar != null) {
            View titleView =  actionBar.findViewById(R.id.actionbar_title);
            if(null != titleView) {
                if(clickable) {
                    titleView.setBackgroundResource(R.drawable.actionbar_compat_item);
                    titleView.setOnClickListener(new View.OnClickListener(){
                       @Override
                       public void onClick(View v) {
                           if(null != mNaviSpinner) {
                               mNaviSpinner.performClick();
                           }
                       }
                    });
                }
                else {
                    titleView.setBackgroundColor(
                            mActivity.getResources().getColor(android.R.color.transparent));
                    titleView.setOnClickListener(null);
                    // setOnClickListener makes a view clickable even when given null, so
                    // clickability is switched off afterwards.
                    titleView.setClickable(false);
                } 
            }
        }
    }
    
    /**
     * Forces MODE_NONE so the title and subtitle show and the spinner hides; passing null hides
     * the subtitle view.
     */
    @Override
    public void setSubtitle(CharSequence title) {
        mSubtitle = title;
        
        mNavigationMode = MODE_NONE;
        checkTitlebarLayout();
    }
    
    @Override
    public void setSubtitle(int id) {
        // The resource is resolved immediately; an unknown id makes getString throw.
        mSubtitle = mActivity.getString(id);
        
        mNavigationMode = MODE_NONE;
        checkTitlebarLayout();
    }

    @Override
    public void setOnNavigationListener(OnNavigationListener listener) {
        mNaviListener = listener;
    }
    
    /**
     * Stored for later setups and applied at once if the title is already bound; lowering back to
     * 1 only sets max lines and does not restore single-line mode.
     */
    @Override
    public void setTitleMaxLines(int maxlines) {
        mTitleMaxLines = maxlines;
        if(null != mTitleText) {
            if (mTitleMaxLines > 1) {
                mTitleText.setSingleLine(false);
            }
            mTitleText.setMaxLines(mTitleMaxLines);
        }
    }
    
    @Override
    public View getActionBar() {
        // Looked up through the window each time; returns null when the compat layout is not
        // installed.
        return mActivity.getWindow().findViewById(R.id.actionbar_compat);
    }
}

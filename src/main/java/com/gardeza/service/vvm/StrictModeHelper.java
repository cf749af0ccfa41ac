/*
 * Lazily creates one shared StrictModeHelper, choosing StrictModeHelperHC when SDK_INT is above 8
 * and the no-op StrictModeHelperBase otherwise.
 */
package com.gardeza.service.vvm;

import android.os.Build;

public abstract class StrictModeHelper {
	
	private static StrictModeHelper sInstance;

    public final static StrictModeHelper getInstance() {
        if (sInstance == null) {
        	if (Build.VERSION.SDK_INT > 8) {
        		sInstance = new StrictModeHelperHC();
        	} else {
        		sInstance = new StrictModeHelperBase();
        	}
        }
        return sInstance;
    }

    public abstract void disableStrictMode();

}

/*
 * No-op helper that getInstance returns when SDK_INT is 8 or lower.
 */
package com.gardeza.service.vvm;

public class StrictModeHelperBase extends StrictModeHelper {

    @Override
    public void disableStrictMode() {
        // Do nothing
    }
}

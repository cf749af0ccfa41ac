/*
 * Builds a context whose resources use the language passed in rather than the device setting. wrap
 * copies the base context's configuration, sets its locale and layout direction from the language
 * code, and wraps the context created from that copy. With no context or no language it wraps the
 * given context unchanged. It also changes the JVM default locale as a side effect.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Context wrapper whose resources resolve in the app's chosen VVM language instead of the system
 * language. Activities wrap their base context with it in attachBaseContext.
 */
public class VVMContextWrapper extends ContextWrapper {

    private static final String TAG = "VVMContextWrapper";

    public VVMContextWrapper(Context base) {
        super(base);
    }

    /**
     * @param context  the context to wrap
     * @param language language code, for example "EN" or "ES" (VVMConstants.VVMLanguages); case is
     *                 ignored. Null or empty leaves the context's own locale.
     * @return a context whose configuration uses the language's locale
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (context == null || TextUtils.isEmpty(language)) {
            return new VVMContextWrapper(context);
        }

        // Lowercasing with Locale.US keeps the result independent of the current default locale;
        // "EN" becomes the locale "en".
        Locale locale = new Locale(language.toLowerCase(Locale.US));
        // This changes the process-wide default, so code that uses Locale.getDefault() follows the
        // same language, not only this context.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // The configuration is a copy, so the base context's own Configuration object is left as
        // it was.
        Configuration configuration = new Configuration(resources.getConfiguration());

        // setLocales with a LocaleList exists only from API 24 (N); older versions take a single
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.setLocale(locale);
        }
        configuration.setLayoutDirection(locale);

        VVMLog.d(TAG, "wrap: using locale " + locale);
        Context localizedContext = context.createConfigurationContext(configuration);
        return new VVMContextWrapper(localizedContext);
    }
}

package com.obtera.ds.tytan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * This class allows to wrap a context in order to force the locale when getResources()
 * is called.
 */
public class DSLocaleHelper extends ContextWrapper {

    public DSLocaleHelper(Context base) {
        super(base);
    }

    /**
     * Wraps the given context to use the given language as locale.
     * An empty language leaves the context's configuration unchanged.
     */
    public static ContextWrapper wrapWithLocale(Context context, String language) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        // An empty language leaves the context unchanged, but it is still wrapped.
        if(!language.equals("")) {
            sysLocale = new Locale(language);
            Locale.setDefault(sysLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocaleApi24(config, sysLocale);
            } else {
                setLocaleLegacy(config, sysLocale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Layout direction follows the locale, so right-to-left languages mirror the
                // layout.
                config.setLayoutDirection(sysLocale);
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }

        }

        return new DSLocaleHelper(context);
    }

    @TargetApi(Build.VERSION_CODES.N) @SuppressWarnings("deprecation")
    public static void setLocaleApi24(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }
}

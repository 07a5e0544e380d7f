/*
 * Stores one language code in its own preferences file and builds contexts that use it.
 * getSavedLanguage supplies a default when nothing is saved, and saveLanguage overwrites the
 * stored code. updateLocale returns a new context, which the caller has to use in place of the old
 * one.
 */
package com.valrenia.outfrontfree.util;

import android.content.Context;
import android.content.res.Configuration;

import com.valrenia.outfrontfree.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the language the user chose in the app (one of R.array.supported_languages) and applies
 * it to a context.
 */
public class LocaleHelper
{

    /**
     * A separate preferences file, not the default "<package>_preferences" one.
     */
    private static final String PREFERENCES = "locale_helper";
    private static final String LANGUAGE = "language";

    /**
     * The saved language code, or else the system language when it is supported, or else the
     * first supported one.
     */
    public static String getSavedLanguage(Context context)
    {
        List<String> supported = Arrays.asList(context.getResources().getStringArray(R.array.supported_languages));
        String system = Locale.getDefault().getLanguage();
        // The default is computed only when the key is missing; once a language is saved, the
        // system language no longer matters.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS)
                .getString(LANGUAGE, supported.contains(system) ? system : supported.get(0));
    }

    public static void saveLanguage(Context context, String language)
    {
        context.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS).edit().putString(LANGUAGE, language).commit();
    }

    /**
     * A context whose resources use the language; it also becomes the default locale's language
     * (the country is kept).
     */
    public static Context updateLocale(Context context, String language)
    {
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        // This applies to the whole process: formatting that uses the default locale afterwards
        // follows the chosen language too. For example, language "de" with a default locale of
        // en_GB gives de_GB.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

}

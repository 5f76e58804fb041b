/*
 * Stores a language code in private preferences and builds contexts whose resources use it;
 * setLocale only stores, so the choice shows through wrap on a context made later.
 */
package com.galvelia.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    private const val PREFS = "locale"
    private const val LANGUAGE = "language"

    /** Stores the language; an activity created after this (recreate() or the next start) shows it. */
    fun setLocale(context: Context, langCode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LANGUAGE, langCode).apply()
    }

    /** The context in the stored language, or the one given when none is stored. */
    fun wrap(context: Context): Context {
        val langCode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LANGUAGE, null) ?: return context
        val locale = Locale(langCode)
        Locale.setDefault(locale)
        // The current configuration is copied so the given context keeps its own, while
        // Locale.setDefault above also changes the process-wide default used for formatting.
        val config = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(config)
    }
}

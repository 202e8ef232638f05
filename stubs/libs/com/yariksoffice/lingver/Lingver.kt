// Stand-in for the Lingver library: applies the app locale and keeps it in SharedPreferences.
package com.yariksoffice.lingver

import android.app.Application
import android.content.Context
import java.util.Locale

class Lingver private constructor(private val application: Application, private var locale: Locale) {

    fun getLocale(): Locale = locale

    fun setLocale(context: Context, language: String) {
        setLocale(context, Locale(language))
    }

    fun setLocale(context: Context, locale: Locale) {
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
        applyLocale(context, locale)
    }

    /**
     * Only the given context's resources and the application's resources get the new locale. The
     * real Lingver also registers lifecycle and configuration callbacks to reapply the locale to
     * later activities, and this stub registers none.
     */
    private fun applyLocale(context: Context, locale: Locale) {
        this.locale = locale
        Locale.setDefault(locale)
        for (resources in setOf(context.resources, application.resources)) {
            val configuration = resources.configuration
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "lingver"
        private const val KEY_LANGUAGE = "language"
        private var instance: Lingver? = null

        @JvmStatic
        fun getInstance(): Lingver = instance ?: throw IllegalStateException("Lingver.init was not called")

        @JvmStatic
        fun init(application: Application, defaultLocale: Locale): Lingver {
            val stored = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
            val lingver = Lingver(application, defaultLocale)
            lingver.applyLocale(application, if (stored != null) Locale.forLanguageTag(stored) else defaultLocale)
            instance = lingver
            return lingver
        }
    }
}

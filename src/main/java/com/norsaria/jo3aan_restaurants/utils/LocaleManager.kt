/*
 * Keeps the app language in the default shared preferences under "LANGUAGE_KEY", and applies it
 * through Lingver. setNewLocale saves the new language first and then applies it, while setLocale
 * re-applies the saved one.
 */
package com.norsaria.jo3aan_restaurants.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.preference.PreferenceManager

import com.yariksoffice.lingver.Lingver

import java.util.Locale

object LocaleManager {
    fun setLocale(c: Context?): Context {
        return updateResources(c, getLanguage(c))
    }

    fun setNewLocale(c: Context, language: String): Context {
        persistLanguage(c, language)
        return updateResources(c, language)
    }


    fun getLanguage(c: Context?): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(c)
        // With nothing saved, the language is "ar".
        return preferences.getString("LANGUAGE_KEY", "ar").toString()
    }


    @SuppressLint("CommitPrefEdits")
    private fun persistLanguage(c: Context, language: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(c)
        // commit writes to disk before returning, so a getLanguage call made straight after will
        // see the new value.
        preferences.edit().putString("LANGUAGE_KEY", language).commit()
    }

    private fun updateResources(context: Context?, language: String): Context {
        val locale = Locale(language)
        // A null context throws here, because of the !! operator.
        Lingver.getInstance().setLocale(context!!, locale)
        return context
    }


    fun getLocale(res: Resources): Locale {
        // The res parameter is ignored; the locale comes from Lingver.
        return Lingver.getInstance().getLocale();
    }
}

/*
 * Checks that App.onCreate applies the language stored under Lang. The app boots in ar; after tr
 * is stored and onCreate runs again, Lingver, the resource configuration and the loaded strings
 * must all switch.
 */
package com.norsaria.jo3aan_restaurants

import com.orhanobut.hawk.Hawk
import com.yariksoffice.lingver.Lingver
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Before
    fun setUp() {
        Host.boot()
    }

    @Test
    fun startsInTheStoredLanguage() {
        assertEquals("ar", Host.app.resources.configuration.locales[0].language)
        Hawk.put("Lang", "tr")
        (Host.app as App).onCreate()
        assertEquals("tr", Lingver.getInstance().getLocale().language)
        assertEquals("tr", Host.app.resources.configuration.locales[0].language)
        assertEquals("Çevrimiçi", Host.app.getString(R.string.Online))
    }
}

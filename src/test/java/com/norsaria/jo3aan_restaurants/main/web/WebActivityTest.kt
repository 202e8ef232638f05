/*
 * One Robolectric test opens the web screen through the main screen's reservation button. It
 * checks that the WebView allows no access from file URLs to other files or origins. The loaded
 * URL must be the wholesale page with the stored token, without its "bearer " prefix, in the
 * query. Fetching that URL directly must return a page that names the signed-in user.
 */
package com.norsaria.jo3aan_restaurants.main.web

import android.view.View
import android.webkit.WebView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.api.base.BaseApi
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    @Test
    fun opensTheWholesalePortalSignedIn() {
        val web = Host.fromMain(R.id.reservation)
        val view = web.findViewById<WebView>(R.id.wv_viewer)
        assertFalse(view.settings.allowUniversalAccessFromFileURLs || view.settings.allowFileAccessFromFileURLs)
        val url = shadowOf(view).lastLoadedUrl
        // The token in the URL is the Hawk token with its "bearer " prefix removed.
        assertEquals(BaseApi.url + "wholesale/index?token=" + Hawk.get<String>("Token").removePrefix("bearer "), url)
        // The page is read with java.net's URL.readText rather than through the WebView, which
        // does no real network loading in this test.
        val page = URL(url).readText()
        // The page text is the assertion message, so a failure shows what was served.
        assertTrue(page, page.contains("Signed in as Kerem"))
    }
}

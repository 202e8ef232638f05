/*
 * Checks that each text page opens with the right title and HTML body: terms from the login
 * screen, then about, privacy and contact from the main screen once signed in. pageFrom clicks a
 * button, takes the activity it started, waits for the title to be filled, and checks the HTML
 * last handed to the web view through loadDataWithBaseURL.
 */
package com.norsaria.jo3aan_restaurants.main.pager

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.MainActivity
import host.Host
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageActivityTest {

    @Before
    fun setUp() {
        Host.boot()
        // Resets the server so the pages come from its starting data.
        Host.server.reset()
    }

    private fun pageFrom(from: Activity, button: Int, title: String, body: String) {
        from.findViewById<View>(button).performClick()
        val page = Host.next(from)!!
        val titleView = page.findViewById<TextView>(R.id.titleName)
        // The title is filled in later, so this waits for it. A timeout is caught by the equality
        // check that follows.
        Host.idleUntil { titleView.text.isNotEmpty() }
        assertEquals(title, titleView.text.toString())
        val html = shadowOf(page.findViewById<AdvancedWebView>(R.id.pageContent)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains(body))
    }

    @Test
    fun termsFromLoginAndPagesFromTheDrawer() {
        val login = Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))
        pageFrom(login, R.id.terms, "الشروط والأحكام", "<p>يجب على الفروع قبول الطلب")
        Host.signIn()
        val main = Host.launch<MainActivity>(Intent(Host.app, MainActivity::class.java))
        pageFrom(main, R.id.aboutApp, "عن التطبيق", "<p>يتيح هذا التطبيق")
        pageFrom(main, R.id.privacyPolicy, "سياسة الخصوصية", "<p>نحتفظ فقط")
        // The contact button opens the same page title and body as the terms page.
        pageFrom(main, R.id.contactApp, "الشروط والأحكام", "<p>يجب على الفروع")
    }
}

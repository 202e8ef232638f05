/*
 * Tests the main dashboard of a signed-in branch: how it shows the stored branch and colours
 * ratings, the online switch and the server state it changes, logout through a failed session and
 * by choice, push-token upload, language switching with a full restart, and the support call and
 * chat actions. Each test starts from Host.freshSignIn, and open waits until alertDialog is no
 * longer showing before returning.
 */
package com.norsaria.jo3aan_restaurants.main

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.splash.SplashActivity
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.alertDialog
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import com.yariksoffice.lingver.Lingver
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    private fun open(): Activity {
        val a = Host.launch<MainActivity>(Intent(Host.app, MainActivity::class.java))
        Host.idleUntil { alertDialog?.isShowing == false }
        return a
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun colour(a: Activity, id: Int) = a.findViewById<TextView>(id).currentTextColor

    /**
     * Reads the branch's online flag straight from the server, not from the screen, to confirm a
     * change reached it.
     */
    private fun serverOnline() =
        ApiService.create().getRestaurantDetails("restaurants/get_branch?branch_id=1").blockingFirst().data?.branch?.online

    @Test
    fun dashboardShowsTheBranch() {
        val a = open()
        assertEquals("Lezzet Ocakbaşı - Kadıköy", text(a, R.id.branchName))
        val logo = a.findViewById<ImageView>(R.id.image)
        // The logo is filled after launch, so this waits until the drawable is a bitmap as wide as
        // the view.
        assertTrue(Host.idleUntil { (logo.drawable as? BitmapDrawable)?.bitmap?.width == logo.width })
        assertEquals("مشاوي - تركي - حلويات", text(a, R.id.categories))
        assertEquals("8.1", text(a, R.id.tv_fwr_speed_number))
        assertEquals(ContextCompat.getColor(a, R.color.newGreenColor), colour(a, R.id.tv_fwr_speed_number))
        assertEquals("7.8", text(a, R.id.tv_fwr_service_number))
        assertEquals(ContextCompat.getColor(a, R.color.colorAccent), colour(a, R.id.tv_fwr_service_title))
        assertTrue(a.findViewById<Switch>(R.id.sw_am_online).isChecked)
        assertEquals("متصل", text(a, R.id.tv_am_online))
    }

    @Test
    fun ratingsAreColouredByValue() {
        // Rewrites the stored branch JSON before opening so the screen reads new ratings: 0.0
        // shows a dash with a gray title, 5.0 is red and 7.9 uses the accent colour, while the
        // dashboard test shows 8.1 in green and 7.8 in accent.
        val b = Gson().fromJson(Hawk.get<String>("Branch"), JsonObject::class.java)
        b.addProperty("speed_rating", "0.0")
        b.addProperty("service_rating", "5.0")
        b.addProperty("food_rating", "7.9")
        Hawk.put("Branch", b.toString())
        val a = open()
        assertEquals("-", text(a, R.id.tv_fwr_speed_number))
        assertEquals(ContextCompat.getColor(a, R.color.gray), colour(a, R.id.tv_fwr_speed_title))
        assertEquals("5.0", text(a, R.id.tv_fwr_service_number))
        assertEquals(ContextCompat.getColor(a, R.color.redColor), colour(a, R.id.tv_fwr_service_number))
        assertEquals(ContextCompat.getColor(a, R.color.colorAccent), colour(a, R.id.tv_fwr_taste_number))
    }

    @Test
    fun switchTakesTheBranchOffline() {
        val a = open()
        a.findViewById<Switch>(R.id.sw_am_online).performClick()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.getString(R.string.update_success), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.offline), text(a, R.id.tv_am_online))
        // The toast alone does not prove the change, so the server must now store 0.
        assertEquals("0", serverOnline())
    }

    @Test
    fun sessionCodesLogOut() {
        // Runs once with a token the server revokes and once with an empty one; both must lead to
        // login and remove the token, so Host.signIn is called again at the start of each pass.
        for (token in listOf("bearer revoked", "")) {
            Host.signIn()
            val a = open()
            Hawk.put("Token", token)
            a.findViewById<Switch>(R.id.sw_am_online).performClick()
            Host.idleUntil { Host.peekNext() != null }
            assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
            assertFalse(Hawk.contains("Token"))
        }
    }

    @Test
    fun uploadsThePushToken() {
        open()
        // Without a stored FCMTOKEN nothing is uploaded; once one is stored, the next open sends
        // it with the account id, device type, device id and locale.
        assertEquals(0, Host.state("device_tokens").asJsonArray.size())
        Hawk.put("FCMTOKEN", "fcm-token-1")
        open()
        Host.idleUntil { Host.state("device_tokens").asJsonArray.size() > 0 }
        val t = Host.state("device_tokens").asJsonArray.single().asJsonObject
        assertEquals(listOf("101", "fcm-token-1", "ANDROID", "host-device-1", "ar"),
            listOf("account_id", "token", "device_type", "device_id", "locale").map { t[it].asString })
    }

    @Test
    fun languageRestartsTheAppInIt() {
        // Each triple is a language option, the code it must store and the Online text the
        // restarted main screen must show; the last pass returns to ar, the language the app boots
        // in.
        for ((id, lang, online) in listOf(Triple(R.id.english, "en", "Online"), Triple(R.id.turkey, "tr", "Çevrimiçi"),
                Triple(R.id.arabic, "ar", "متصل"))) {
            val a = open()
            a.findViewById<View>(R.id.language).performClick()
            Host.idleFor(100)
            ShadowDialog.getLatestDialog().findViewById<RadioButton>(id).performClick()
            assertEquals(lang, Hawk.get<String>("Lang"))
            assertEquals(lang, LocaleManager.getLanguage(Host.app))
            assertEquals(lang, Lingver.getInstance().getLocale().language)
            val restart = Host.peekNext()!!
            // The restart intent must carry FLAG_ACTIVITY_CLEAR_TASK so the old activities do not
            // remain beneath the splash.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val splash = Host.next(a)!!
            assertTrue(splash is SplashActivity)
            // Gives the splash time to hand over to the main screen.
            Host.idleFor(950)
            val main = Host.next(splash)!!
            Host.idleUntil { alertDialog?.isShowing == false }
            assertEquals(online, text(main, R.id.tv_am_online))
        }
    }

    @Test
    fun logoutClearsTheSession() {
        val a = open()
        val token = Hawk.get<String>("Token")
        a.findViewById<View>(R.id.logout).performClick()
        Host.idleFor(100)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirm).performClick()
        Host.idleUntil { Host.peekNext() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
        // Logout empties all of Hawk, not just the token, and the server must no longer hold the
        // token.
        assertEquals(0L, Hawk.count())
        assertFalse(Host.state("tokens").asJsonObject.has(token.removePrefix("bearer ")))
    }

    @Test
    fun callsSupportAndOpensLiveChat() {
        val a = open()
        a.findViewById<View>(R.id.callService).performClick()
        val dial = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+905550000000"), dial.data)
        a.findViewById<View>(R.id.fab_am_chat).performClick()
        val chat = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The chat dialog's message is the branch name and its phone on two lines.
        assertEquals("Lezzet Ocakbaşı - Kadıköy\n(90) 2165550101", chat.message.toString())
    }
}

/*
 * Drives the login screen against the server state that Host.server.reset clears before each test.
 * A valid phone and password must open the main screen and finish login, store a token the server
 * knows, and save the user and the branch. Each refusal and each empty field must show its own
 * toast and store nothing.
 */
package com.norsaria.jo3aan_restaurants.accounts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var a: Activity

    @Before
    fun setUp() {
        Host.boot()
        Host.server.reset()
        a = Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))
    }

    /**
     * Fills the form and taps login, then waits until either an activity is queued or a toast
     * appears, whichever outcome the input leads to. The toast is reset first so an earlier one is
     * not read as this attempt's result.
     */
    private fun logIn(phone: String, password: String) {
        ShadowToast.reset()
        a.findViewById<EditText>(R.id.countryCode).setText("90")
        a.findViewById<EditText>(R.id.phone).setText(phone)
        a.findViewById<EditText>(R.id.password).setText(password)
        a.findViewById<View>(R.id.login).performClick()
        Host.idleUntil { Host.peekNext() != null || ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun logsInAndOpensMain() {
        logIn("5321112233", "lezzet123")
        assertTrue(Host.next(a) is MainActivity)
        assertTrue(a.isFinishing)
        // The stored token carries a bearer prefix that the server's tokens map does not, so the
        // prefix is stripped before the lookup.
        assertTrue(Host.state("tokens").asJsonObject.has(Hawk.get<String>("Token").removePrefix("bearer ")))
        assertTrue(Hawk.get<String>("User").contains("Kerem"))
        assertTrue(Hawk.get<String>("Branch").contains("\"maximum_order_capacity\":\"20\""))
    }

    @Test
    fun eachRefusalShowsItsToastAndEmptyFieldsWarn() {
        for ((phone, password, text) in listOf(
            Triple("5329999999", "lezzet123", R.string.account_does_not_exist),
            Triple("5321112233", "wrong", R.string.password_is_not_correct),
            Triple("5321112244", "lezzet123", R.string.account_pending_verification),
            Triple("5321112255", "lezzet123", R.string.account_pending_approval),
            Triple("5321112266", "lezzet123", R.string.account_is_not_valid_for_this_app),
            Triple("5321112233", "", R.string.allFieldsAreRequired),
            Triple("", "lezzet123", R.string.allFieldsAreRequired))) {
            logIn(phone, password)
            assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast())
        }
        // After all seven attempts no activity may have been started and no token stored.
        assertNull(Host.peekNext())
        assertFalse(Hawk.contains("Token"))
    }
}

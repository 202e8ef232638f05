/*
 * Tests the contact form against server state reset before each test. A full submission from the
 * drawer must show the success toast, clear every field and add one entry to the server's
 * contact_messages list. Each empty field and an invalid email must show their own toast and send
 * nothing.
 */
package com.norsaria.jo3aan_restaurants.connectUs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.norsaria.jo3aan_restaurants.R
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectUsActivityTest {

    private val fields = listOf(R.id.name_text, R.id.phone_text, R.id.email_text, R.id.subject_text, R.id.message_text)

    @Before
    fun setUp() {
        Host.boot()
        Host.server.reset()
    }

    /**
     * Fills the five fields in order from values, leaving missing ones empty, then submits and
     * returns the latest toast; resetting it first keeps an earlier toast from ending the wait.
     */
    private fun submit(a: Activity, vararg values: String): String? {
        ShadowToast.reset()
        fields.forEachIndexed { i, id -> a.findViewById<EditText>(id).setText(values.getOrElse(i) { "" }) }
        a.findViewById<View>(R.id.submit).performClick()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun sendsTheFormFromTheDrawer() {
        Host.signIn()
        val a = Host.fromMain(R.id.contactUs)
        assertEquals(a.getString(R.string.message_send_successful),
            submit(a, "Ayşe", "(90) 5550001122", "ayse@mail.example", "Menu", "Please add vegan dishes."))
        fields.forEach { assertEquals("", a.findViewById<EditText>(it).text.toString()) }
        val m = Host.state("contact_messages").asJsonArray.single().asJsonObject
        assertEquals(listOf("Ayşe", "ayse@mail.example", "(90) 5550001122", "Menu", "Please add vegan dishes."),
            listOf("name", "email", "phone_number", "subject", "message").map { m[it].asString })
    }

    @Test
    fun eachEmptyFieldAndABadEmailShowTheirToasts() {
        val a = Host.launch<ConnectUsActivity>(Intent(Host.app, ConnectUsActivity::class.java))
        val full = listOf("Ayşe", "5550001122", "ayse@mail.example", "Menu", "Hello")
        // For field i the first i fields get full values and field i gets a single space, so
        // whitespace alone must count as empty; for example i = 2 fills name and phone and puts a
        // space in email, expecting email_is_required.
        listOf(R.string.name_is_required, R.string.phone_is_required, R.string.email_is_required,
            R.string.subject_is_required, R.string.message_is_required).forEachIndexed { i, text ->
            assertEquals(a.getString(text), submit(a, *full.take(i).toTypedArray(), " "))
        }
        assertEquals(a.getString(R.string.validation_error), submit(a, "Ayşe", "5550001122", "not-an-email", "Menu", "Hello"))
        // A bad email leaves the form filled, unlike a successful send.
        assertEquals("not-an-email", a.findViewById<EditText>(R.id.email_text).text.toString())
        assertEquals(0, Host.state("contact_messages").asJsonArray.size())
    }
}

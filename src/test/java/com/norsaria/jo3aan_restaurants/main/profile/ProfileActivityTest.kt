/*
 * Robolectric tests of the branch profile screen. Each test starts signed in, opens the screen
 * directly or from the main screen, and waits until the loaded branch fills the form. It then
 * edits fields and checks the toasts, the dialogs, the branch the API returns afterwards and the
 * copy kept in Hawk. `held` reads the branch back through the app's own ApiService, so saved
 * values are checked in a separate request rather than in the form. The tests share the `screen`
 * field, which must be assigned before `field` or `loaded` is used.
 */
package com.norsaria.jo3aan_restaurants.main.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.utils.alertDialog
import com.norsaria.jo3an.api.ApiService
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    private lateinit var screen: ProfileActivity

    private fun field(id: Int) = screen.findViewById<EditText>(id)

    /**
     * The form counts as loaded once the max order field has text. The Boolean from idleUntil is
     * asserted, so a load that never fills that field fails the test here.
     */
    private fun loaded() = assertTrue(Host.idleUntil { field(R.id.max_order).text.isNotEmpty() })

    private fun open() {
        screen = Host.launch(Intent(Host.app, ProfileActivity::class.java))
        loaded()
    }

    /**
     * Requests branch 1 and blocks for the first emission. The two `!!` make a reply without data
     * or branch fail with a NullPointerException instead of a wrong assertion later.
     */
    private fun held() = ApiService.create().getRestaurantDetails("restaurants/get_branch?branch_id=1").blockingFirst().data!!.branch!!

    @Test
    fun profileLoadsTheBranchAndSavesSettings() {
        screen = Host.fromMain(R.id.profile) as ProfileActivity
        loaded()
        // The expected texts follow the order of the id list below: max order, delivery time,
        // phone, minimum order, delivery fee and covered area diameter.
        assertEquals(listOf("20", "35", "(90) 2165550101", "150", "20", "5"),
            listOf(R.id.max_order, R.id.delivery_time, R.id.phone_number, R.id.minimum_order, R.id.delivery_fee, R.id.covered_area_diameter)
                .map { field(it).text.toString() })
        assertTrue(screen.findViewById<Switch>(R.id.sw_am_online).isChecked)

        // The spaces around 30 must not reach the stored value: both the API reply and the Hawk
        // copy are expected to hold plain "30".
        field(R.id.max_order).setText(" 30 ")
        field(R.id.delivery_fee).setText("25.5")
        screen.findViewById<View>(R.id.edit).performClick()
        // The toast and the stored values are checked only after the screen has finished, which
        // the save is expected to cause.
        assertTrue(Host.idleUntil { screen.isFinishing })
        assertEquals(screen.getString(R.string.update_success), ShadowToast.getTextOfLatestToast())
        assertEquals("30", held().maximum_order_capacity)
        assertEquals("25.5", held().delivery_fee)
        // The local copy is JSON text under the Hawk key "Branch". Parsing it shows that the local
        // copy was updated along with the API.
        val stored = Gson().fromJson(Hawk.get<String>("Branch"), LoginResult.Data.Branch::class.java)
        assertEquals("30", stored.maximum_order_capacity)
        assertEquals("25.5", stored.delivery_fee)
    }

    @Test
    fun eachInvalidFieldHasItsToastAndNothingIsSent() {
        open()
        // Each triple is a field, a bad input and the expected toast. 99999999999 is beyond Int
        // range, so that case checks that an overflowing number gets the same toast as 1000.
        listOf(
            Triple(R.id.max_order, "", R.string.max_order_capacity_is_error),
            Triple(R.id.max_order, "1000", R.string.max_order_capacity_is_error),
            Triple(R.id.max_order, "99999999999", R.string.max_order_capacity_is_error),
            Triple(R.id.delivery_time, "0", R.string.delivery_is_error),
            Triple(R.id.phone_number, "1234", R.string.phone_is_error),
            Triple(R.id.delivery_fee, "", R.string.delivery_fee_require_and_must_be_more_zero),
            Triple(R.id.covered_area_diameter, "0.5", R.string.covered_area_diameter_require_and_must_be_more_one)
        ).forEach { (id, bad, message) ->
            val good = field(id).text.toString()
            // The field's current text is restored after the click, so only one field is invalid
            // at a time and each case tests its own rule.
            field(id).setText(bad)
            screen.findViewById<View>(R.id.edit).performClick()
            // The bad input is the assertion message, so a failure names the case that broke.
            assertEquals(bad, screen.getString(message), ShadowToast.getTextOfLatestToast())
            field(id).setText(good)
        }
        // No invalid case may let the save go through: the screen stays open and the API still
        // holds the loaded capacity of 20.
        assertFalse(screen.isFinishing)
        assertEquals("20", held().maximum_order_capacity)
    }

    @Test
    fun backAsksBeforeLeavingChangesAndConfirmSavesThem() {
        open()
        field(R.id.delivery_time).setText("40")
        // Back with an unsaved delivery time is expected to show a dialog titled profile_changed
        // instead of leaving.
        screen.onBackPressed()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.profile_changed), dialog.findViewById<TextView>(R.id.title).text.toString())
        assertFalse(screen.isFinishing)
        // Confirming in that dialog both saves and leaves: the screen finishes and the API then
        // holds 40.
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertTrue(Host.idleUntil { screen.isFinishing })
        assertEquals("40", held().delivery_time)
    }

    @Test
    fun aFailedLoadLeavesTheScreenUsable() {
        // The screen is launched inside Host.offline, and the test waits for the noInternet toast
        // to appear.
        screen = Host.offline { Host.launch(Intent(Host.app, ProfileActivity::class.java)) }
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.noInternet) })
        // The shared alertDialog from utils must not still be showing after the failed load, so
        // the screen stays usable.
        assertFalse(alertDialog!!.isShowing)
        // Back still opens the leave dialog after a failed load. Cancel there is expected to
        // finish the screen at once, with no further idling.
        screen.findViewById<View>(R.id.back).performClick()
        Host.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRefusedSessionLogsOut() {
        open()
        // The token is replaced only after the screen has loaded, so the save request is the one
        // that carries the refused token.
        Hawk.put("Token", "bearer expired-token")
        screen.findViewById<View>(R.id.edit).performClick()
        // The test waits until Host.peekNext returns an intent, expects it to target
        // LoginActivity, and expects both the token and the branch to be cleared from Hawk.
        assertTrue(Host.idleUntil { Host.peekNext() != null })
        assertEquals(LoginActivity::class.java.name, Host.peekNext()!!.component!!.className)
        assertNull(Hawk.get("Token"))
        assertNull(Hawk.get("Branch"))
    }
}

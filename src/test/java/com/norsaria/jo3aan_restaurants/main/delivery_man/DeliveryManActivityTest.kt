/*
 * Tests the delivery-man screen against the server: a paged driver list, adding, editing and
 * unlinking drivers through dialogs, field errors found on the device and by the server, retry
 * after a failed page load, a failed refresh, and logout on a rejected token. Helpers read rows by
 * scrolling them into view, and serverNames reads the server directly to confirm what a change did
 * there.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeliveryManActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    private fun open(): Activity {
        val a = Host.launch<DeliveryManActivity>(Intent(Host.app, DeliveryManActivity::class.java))
        // open returns only once the first page has filled the adapter.
        Host.idleUntil { list(a).adapter!!.itemCount > 0 }
        return a
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler)

    /**
     * Scrolls position i into view and idles so the row is bound; returns null if the row still
     * has no view holder.
     */
    private fun row(a: Activity, i: Int): View? {
        list(a).scrollToPosition(i)
        Host.idle()
        return list(a).findViewHolderForAdapterPosition(i)?.itemView
    }

    private fun name(a: Activity, i: Int) = row(a, i)?.findViewById<TextView>(R.id.name)?.text?.toString()

    /**
     * Collects driver names from pages 1 and 2 of the server list, the two pages the screen loads
     * in these tests.
     */
    private fun serverNames(): List<String?> = (1..2).flatMap { p ->
        ApiService.create().drivers("restaurants/drivers?branch_id=1&page=$p").blockingFirst().data!!.drivers!!.map { it.name }
    }

    private fun fill(d: Dialog, name: String, phone: String, email: String, password: String) {
        d.findViewById<EditText>(R.id.name).setText(name)
        d.findViewById<EditText>(R.id.phone).setText(phone)
        d.findViewById<EditText>(R.id.email).setText(email)
        d.findViewById<EditText>(R.id.password).setText(password)
    }

    @Test
    fun listsPagesAddsEditsAndUnlinksDrivers() {
        val a = Host.fromMain(R.id.delivaryMan)
        assertTrue(a is DeliveryManActivity)
        Host.idleUntil { list(a).adapter!!.itemCount == 10 }
        assertEquals("Emre Yıldız", name(a, 0))
        assertEquals("(90) 5420000001", row(a, 0)!!.findViewById<TextView>(R.id.phone).text.toString())
        // The first page shows 10 drivers; scrolling far down loads the next page and the count
        // reaches 13.
        list(a).scrollBy(0, 100000)
        Host.idleUntil { list(a).adapter!!.itemCount == 13 }

        a.findViewById<View>(R.id.addNew).performClick()
        Host.idle()
        val add = ShadowDialog.getLatestDialog()
        fill(add, "Cem Yurt", "5559876543", "cem@couriers.example", "kurye123")
        // Host.toastAfter returns the toast the click shows; the later wait lets the dialog close
        // before isShowing is checked.
        assertEquals(a.getString(R.string.update_success), Host.toastAfter { add.findViewById<View>(R.id.confirm).performClick() })
        Host.idleFor(800)
        assertFalse(add.isShowing)
        assertTrue(serverNames().contains("Cem Yurt"))

        // After the add the list reloads from the first page, so the count falls back to 10.
        Host.idleUntil { list(a).adapter!!.itemCount == 10 }
        row(a, 0)!!.findViewById<View>(R.id.editDriver).performClick()
        Host.idle()
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("Emre Yıldız", edit.findViewById<EditText>(R.id.name).text.toString())
        // The edit dialog is prefilled with the phone without the country code that the row shows.
        assertEquals("5420000001", edit.findViewById<EditText>(R.id.phone).text.toString())
        edit.findViewById<EditText>(R.id.name).setText("Emre Yıldırım")
        // A password must be typed even when editing, because the dialog does not prefill one.
        edit.findViewById<EditText>(R.id.password).setText("yeni123")
        edit.findViewById<View>(R.id.confirm).performClick()
        Host.idleUntil { list(a).adapter!!.itemCount == 10 && name(a, 0) == "Emre Yıldırım" }
        assertEquals("Emre Yıldırım", name(a, 0))

        row(a, 1)!!.findViewById<View>(R.id.delete).performClick()
        Host.idle()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.deleteMsg), confirm.findViewById<TextView>(R.id.body).text.toString())
        confirm.findViewById<View>(R.id.confirm).performClick()
        // Unlinking row 1 moves the next driver up into its place, and the server no longer lists
        // the removed one.
        Host.idleUntil { list(a).adapter!!.itemCount == 10 && name(a, 1) == "Hasan Er" }
        assertFalse(serverNames().contains("Burak Aksoy"))
    }

    @Test
    fun aPageThatFailedIsAskedForAgainAndAFailedRefreshEmptiesTheList() {
        val a = open()
        // The page load fails offline with the noInternet toast; scrolling up and down again must
        // ask for the same page and reach 13 items.
        assertEquals(a.getString(R.string.noInternet), Host.offline { Host.toastAfter { list(a).scrollBy(0, 100000) } })
        list(a).scrollBy(0, -100000)
        list(a).scrollBy(0, 100000)
        assertTrue(Host.idleUntil { list(a).adapter!!.itemCount == 13 })

        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection from
        // mListener to start a refresh without a gesture.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val refresh = pull.get(a.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener
        assertEquals(a.getString(R.string.noInternet), Host.offline { Host.toastAfter { refresh.onRefresh() } })
        Host.idleFor(100)
        // A failed refresh empties the list instead of keeping the old rows.
        assertEquals(0, list(a).childCount)
    }

    @Test
    fun driverDialogsCheckRequiredFieldsAndShowServerFieldErrors() {
        val a = open()
        a.findViewById<View>(R.id.addNew).performClick()
        Host.idle()
        val add = ShadowDialog.getLatestDialog()
        val confirm = add.findViewById<View>(R.id.confirm)
        // Each fill breaks one rule: empty name, empty phone, empty password, a phone another
        // driver already has, a bad email, and a phone the server rejects as not valid.
        fill(add, "", "5551234567", "", "pw")
        assertEquals(a.getString(R.string.nameIsReq), Host.toastAfter { confirm.performClick() })
        fill(add, "Ali", "", "", "pw")
        assertEquals(a.getString(R.string.phoneIsReq), Host.toastAfter { confirm.performClick() })
        fill(add, "Ali", "5551234567", "", "")
        assertEquals(a.getString(R.string.passwordIsReq), Host.toastAfter { confirm.performClick() })
        fill(add, "Ali", "5420000002", "", "pw")
        assertEquals(a.getString(R.string.phone_number_already_exists), Host.toastAfter { confirm.performClick() })
        fill(add, "Ali", "5551234567", "not-an-email", "pw")
        assertEquals(a.getString(R.string.this_attribute_is_not_a_valid_email), Host.toastAfter { confirm.performClick() })
        fill(add, "Ali", "12", "", "pw")
        assertEquals(a.getString(R.string.this_attribute_is_not_valid), Host.toastAfter { confirm.performClick() })
        // Failures keep the dialog open and add no driver.
        assertTrue(add.isShowing)
        assertFalse(serverNames().contains("Ali"))

        row(a, 0)!!.findViewById<View>(R.id.editDriver).performClick()
        Host.idle()
        val edit = ShadowDialog.getLatestDialog()
        // Editing without a password is refused, and reusing another driver's phone is refused by
        // the server, so row 0 keeps its name.
        assertEquals(a.getString(R.string.passwordIsReq), Host.toastAfter { edit.findViewById<View>(R.id.confirm).performClick() })
        edit.findViewById<EditText>(R.id.phone).setText("5420000002")
        edit.findViewById<EditText>(R.id.password).setText("pw")
        assertEquals(a.getString(R.string.phone_number_already_exists), Host.toastAfter { edit.findViewById<View>(R.id.confirm).performClick() })
        assertEquals("Emre Yıldız", serverNames()[0])
    }

    @Test
    fun rejectedTokenOnLoadOrUnlinkLogsOut() {
        val a = open()
        // Both the unlink and the first load must log out on an expired token; the unlink case
        // also clears the stored branch.
        Hawk.put("Token", "bearer expired-token")
        row(a, 0)!!.findViewById<View>(R.id.delete).performClick()
        Host.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        Host.idleUntil { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
        assertNull(Hawk.get<String>("Branch"))

        Hawk.put("Token", "bearer expired-token")
        val b = Host.launch<DeliveryManActivity>(Intent(Host.app, DeliveryManActivity::class.java))
        Host.idleUntil { b.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
        assertNull(Hawk.get<String>("Token"))
    }
}

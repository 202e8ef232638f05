/*
 * Robolectric tests of the reservation list. After a sign-in, the screen loads a first page of ten
 * reservations. The tests then accept or decline rows through their dialogs, check the dialog's
 * table-number rules, page to the end of the list and check logout on a refused token. `decide`
 * drives one row's dialog and `decided` waits until that row's accept button is gone. `held` reads
 * a reservation back through ApiService from page 1 only, so it can find just the reservations the
 * server returns on that page.
 */
package com.norsaria.jo3aan_restaurants.main.reservation

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.reservation.modal.AcceptReversationModal
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReservationActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    private lateinit var screen: ReservationActivity
    /**
     * A getter, so each use looks up the RecyclerView of whichever screen is current.
     */
    private val list get() = screen.findViewById<RecyclerView>(R.id.recycler)

    private fun open() {
        screen = Host.launch(Intent(Host.app, ReservationActivity::class.java))
        // The first load is taken as done when the adapter reports ten rows. The `!!` fails the
        // wait if no adapter is set yet.
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 10 })
    }

    /**
     * Finds the reservation by id on page 1. `first` throws NoSuchElementException when the id is
     * not on that page.
     */
    private fun held(id: String) = ApiService.create().getReservations("reservations?branch_id=1&page=1").blockingFirst()
        .data!!.reservations!!.first { it.id == id }

    /** Opens the row's accept or reject dialog, types the table number and notes, and confirms. */
    private fun decide(position: Int, button: Int, table: String?, notes: String = "") {
        Host.row(list, position).findViewById<View>(button).performClick()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog()
        // A null table leaves the table field untouched, which is how the reject calls use it. The
        // table number goes into the field with the id estimated_time_to_prepare.
        if (table != null) dialog.findViewById<EditText>(R.id.estimated_time_to_prepare).setText(table)
        dialog.findViewById<EditText>(R.id.notes).setText(notes)
        dialog.findViewById<View>(R.id.confirm).performClick()
        Host.idle()
    }

    /**
     * The row's accept button turning GONE is what these tests take as the row showing a decision.
     */
    private fun decided(position: Int) = Host.idleUntil { Host.row(list, position).findViewById<View>(R.id.accept).visibility == View.GONE }

    @Test
    fun listsReservationsShowsNotesAndAcceptsWithTableNumber() {
        open()
        val first = Host.row(list, 0)
        assertEquals("Zeynep Çelik", first.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("6", first.findViewById<TextView>(R.id.number).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.accept).visibility)
        first.findViewById<View>(R.id.showDetails).performClick()
        assertEquals("High chair needed.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.remark_text).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_close_btn).performClick()

        // Accepting row 0 with table 7 must reach reservation 4 as approved "1", status APPROVED
        // and the typed notes.
        decide(0, R.id.accept, "7", "Table by the bar")
        assertTrue(decided(0))
        val held = held("4")
        assertEquals("1", held.approved)
        assertEquals("APPROVED", held.status)
        assertEquals("Table by the bar", held.restaurant_notes)
    }

    @Test
    fun tableNumberRulesDeclineAndAnAlreadyDecidedReservation() {
        open()
        // An empty table number gives a toast. The dialog is then reused for the next two tries,
        // so it must stay the latest dialog.
        decide(0, R.id.accept, "")
        assertEquals(screen.getString(R.string.table_number_is_required), ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.estimated_time_to_prepare).setText("0")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertEquals(screen.getString(R.string.estimated_time_to_prepare_must_grater_than), ShadowToast.getTextOfLatestToast())
        // A value beyond Int range gets the same toast as zero.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.estimated_time_to_prepare).setText("99999999999")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertEquals(screen.getString(R.string.estimated_time_to_prepare_must_grater_than), ShadowToast.getTextOfLatestToast())
        // After the three refused tries, reservation 4 still has no decision on the server.
        assertEquals("", held("4").approved)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_close_btn).performClick()

        // Declining needs no table number, so null skips that field.
        decide(0, R.id.reject, null, "Fully booked")
        assertTrue(decided(0))
        assertEquals("DECLINED", held("4").status)

        // Row 3 (reservation 13) was approved elsewhere meanwhile: the server keeps that decision.
        ApiService.create().accept_reservation(AcceptReversationModal(reservation_id = "13", status = "approved")).blockingFirst()
        // The list still marks row 3 as decided, while the server keeps the earlier approval.
        decide(3, R.id.reject, null)
        assertTrue(decided(3))
        assertEquals("APPROVED", held("13").status)

        // Row 4 has no customer notes, so its details button gives the no_note toast.
        Host.row(list, 4).findViewById<View>(R.id.showDetails).performClick()
        assertEquals(screen.getString(R.string.no_note), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagingStopsWhenTheServerHasNoMore() {
        open()
        // Scrolling far down reaches the end and loads the next page. Fourteen rows means that
        // page added four more.
        list.scrollBy(0, 100000)
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 14 })
        assertEquals("Omar Haddad", Host.row(list, 13).findViewById<TextView>(R.id.name).text.toString())
        // The count of shown dialogs serves as the count of loads. Reaching the end again must add
        // none, because no more reservations remain.
        val loads = ShadowDialog.getShownDialogs().size
        // Scrolling up first means that the second scroll down reaches the end again as a fresh
        // event.
        list.scrollBy(0, -300)
        list.scrollBy(0, 100000)
        Host.idle()
        assertEquals(loads, ShadowDialog.getShownDialogs().size)
        assertEquals(14, list.adapter!!.itemCount)
    }

    @Test
    fun aRefusedSessionLogsOut() {
        // The refused token is set before launch, so the very first list load must finish the
        // screen, open LoginActivity and clear the token and the branch.
        Hawk.put("Token", "bearer expired-token")
        screen = Host.launch(Intent(Host.app, ReservationActivity::class.java))
        assertTrue(Host.idleUntil { Host.peekNext() != null })
        assertEquals(LoginActivity::class.java.name, Host.peekNext()!!.component!!.className)
        assertTrue(screen.isFinishing)
        assertNull(Hawk.get("Token"))
        assertNull(Hawk.get("Branch"))
    }
}

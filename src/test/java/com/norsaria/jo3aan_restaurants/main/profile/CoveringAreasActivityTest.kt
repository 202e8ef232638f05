/*
 * Tests CoveringAreasActivity, which lists the branch's delivery areas with time, fee, minimum
 * order and free-delivery threshold for each. A municipality must be picked to load its
 * neighbourhoods before a new row can be added. The new row is filled in, saved, and read back
 * through held(), which fetches the covered areas for branch 1 from the API. The tests also read
 * screen.data and screen.neibData to check the activity's own lists as well as its views.
 */
package com.norsaria.jo3aan_restaurants.main.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult.Data.CoverdArea
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoveringAreasActivityTest {

    @Before
    fun setUp() {
        // Each test starts from a new sign-in with the language set to English.
        Host.freshSignIn()
        Hawk.put("Lang", "en")
    }

    private lateinit var screen: CoveringAreasActivity
    private val areas get() = screen.findViewById<RecyclerView>(R.id.rv_aca_recycler)

    /**
     * The screen is ready when the four starting areas are loaded and the list has an adapter.
     */
    private fun loaded() = assertTrue(Host.idleUntil { screen.data.size == 4 && areas.adapter != null })

    /**
     * Fetches the server's covered areas for branch 1. !! fails the test if the reply has no data
     * or no list.
     */
    private fun held(): List<CoverdArea> =
        ApiService.create().getCoveredAreas("restaurants/get_covered_areas?branch_id=1").blockingFirst().data!!.covered_areas!!

    private fun click(row: Int, id: Int) = Host.row(areas, row).findViewById<View>(id).performClick()

    private fun type(row: Int, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) ->
        Host.row(areas, row).findViewById<EditText>(id).setText(text)
    }

    /**
     * Opens the municipality dropdown, picks one, and waits for its neighbourhoods to load.
     */
    private fun pickMunicipality(position: Int) {
        screen.findViewById<View>(R.id.cv_aca_drop_down_municipalities).performClick()
        Host.row(screen.findViewById(R.id.rv_aca_municipalities_recycler), position).performClick()
        assertTrue(Host.idleUntil { screen.neibData.isNotEmpty() })
    }

    private fun add() {
        screen.findViewById<View>(R.id.iv_aca_add).performClick()
        // Adds a row and idles 500 ms so the list can lay it out.
        Host.idleFor(500)
    }

    @Test
    fun listsAreasPicksANeighbourhoodAndAddsAnArea() {
        screen = Host.fromMain(R.id.iv_am_show_cover_area) as CoveringAreasActivity
        loaded()
        assertEquals("Kadıköy/Caferağa", Host.row(areas, 0).findViewById<TextView>(R.id.tv_icaf_select_area).text.toString())
        assertEquals("400", Host.row(areas, 0).findViewById<TextView>(R.id.tv_icaf_min_free_delivery).text.toString())
        assertEquals(3, screen.findViewById<RecyclerView>(R.id.rv_aca_municipalities_recycler).adapter!!.itemCount)

        pickMunicipality(0)
        assertEquals(listOf("Caferağa", "Osmanağa", "Rasimpaşa", "Fenerbahçe"), screen.neibData.map { it.name })
        add()
        assertEquals(5, screen.data.size)
        click(4, R.id.cv_ica_drop_down_neighbourhood)
        val dialog = ShadowDialog.getLatestDialog()
        val offered = dialog.findViewById<RecyclerView>(R.id.rv_dsn_recycler)
        // Only one of the four neighbourhoods is offered, and it is Rasimpaşa, as the row text
        // checked next shows.
        assertEquals(1, offered.adapter!!.itemCount)
        Host.row(offered, 0).performClick()
        dialog.findViewById<View>(R.id.btn_dsn_confirm).performClick()
        assertEquals("Kadıköy/Rasimpaşa", Host.row(areas, 4).findViewById<TextView>(R.id.tv_ica_choose).text.toString())

        type(4, R.id.et_ica_delivery_time to "20", R.id.et_ica_delivery_fee to "10", R.id.et_ica_min_order to "80",
            R.id.et_ica_min_free_delivery to "300")
        val added = screen.data[4]
        // Typing fills the row's model in screen.data, so its fields match what was entered.
        assertTrue(Host.idleUntil { listOf(added.delivery_time, added.delivery_fee, added.minimun_order, added.minimum_free_shipping) == listOf("20", "10", "80", "300") })
        // The close option is saved to the server as DISABLED.
        click(4, R.id.rb_ica_close)
        // A create that fails leaves the row unsaved, with its status, to be saved again.
        Host.offline { click(4, R.id.btn_ica_save) }
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.someError) })
        assertTrue(Host.row(areas, 4).findViewById<RadioButton>(R.id.rb_ica_close).isChecked)
        click(4, R.id.btn_ica_save)
        // The second save succeeds, and the server's new id is written back to the row's model.
        assertTrue(Host.idleUntil { added.id == "5" })
        val area = held().single { it.id == "5" }
        // Rasimpaşa, the third neighbourhood, is stored with neighborhood_id "3".
        assertEquals(listOf("3", "20", "10", "80", "300", "DISABLED"),
            listOf(area.neighborhood_id, area.delivery_time, area.delivery_fee, area.minimun_order, area.minimum_free_shipping, area.area_status))
        // Once saved, the row switches to the fixed layout, whose ids are icaf instead of ica.
        assertEquals("Kadıköy/Rasimpaşa", Host.row(areas, 4).findViewById<TextView>(R.id.tv_icaf_select_area).text.toString())
    }

    @Test
    fun editStatusAndDeleteReachTheServer() {
        screen = Host.launch(Intent(Host.app, CoveringAreasActivity::class.java))
        loaded()
        // Edit switches the row to the editable layout, whose ids are icae.
        click(0, R.id.iv_icaf_edit)
        type(0, R.id.et_icae_delivery_time to "50")
        assertTrue(Host.idleUntil { screen.data[0].delivery_time == "50" })
        click(0, R.id.btn_icae_save)
        assertTrue(Host.idleUntil { held().first { it.id == "1" }.delivery_time == "50" })
        assertEquals("50", Host.row(areas, 0).findViewById<TextView>(R.id.tv_icaf_delivery_time).text.toString())

        // Suspend is sent to the server straight away, with no save step.
        click(1, R.id.rb_icaf_susbend)
        assertTrue(Host.idleUntil { held().first { it.id == "2" }.area_status == "SUSPENDED" })
        click(1, R.id.iv_icaf_edit)
        // The edit layout opens with the status the row already has.
        assertTrue(Host.row(areas, 1).findViewById<RadioButton>(R.id.rb_icae_susbend).isChecked)

        // Delete removes the row from screen.data at once (4 to 3), and the server drops it
        // afterwards.
        click(3, R.id.iv_icaf_delete)
        assertEquals(3, screen.data.size)
        assertTrue(Host.idleUntil { held().none { it.id == "4" } })
    }

    @Test
    fun addingNeedsAMunicipalityACompleteRowAndOnlyOnePending() {
        screen = Host.launch(Intent(Host.app, CoveringAreasActivity::class.java))
        loaded()
        // With no municipality picked, add only shows a toast and adds nothing.
        add()
        assertEquals(screen.getString(R.string.select_municipalities), ShadowToast.getTextOfLatestToast())
        assertEquals(4, screen.data.size)

        pickMunicipality(1)
        add()
        // A second add while the new row is unsaved is refused with save_it_first, so only one
        // unsaved row can exist.
        add()
        assertEquals(screen.getString(R.string.save_it_first), ShadowToast.getTextOfLatestToast())
        assertEquals(5, screen.data.size)

        // "05" is refused: the field is cleared and the model keeps an empty delivery time.
        type(4, R.id.et_ica_delivery_time to "05")
        assertTrue(Host.idleUntil { Host.row(areas, 4).findViewById<EditText>(R.id.et_ica_delivery_time).text.isEmpty() })
        assertEquals("", screen.data[4].delivery_time)
        // The free-delivery threshold is left empty, so the save is refused with submit_error_data
        // and the server still holds four areas.
        type(4, R.id.et_ica_delivery_time to "20", R.id.et_ica_delivery_fee to "10", R.id.et_ica_min_order to "80")
        assertTrue(Host.idleUntil { screen.data[4].minimun_order == "80" })
        click(4, R.id.btn_ica_save)
        assertEquals(screen.getString(R.string.submit_error_data), ShadowToast.getTextOfLatestToast())
        assertEquals(4, held().size)
        // Cancel drops the unsaved row, leaving four.
        click(4, R.id.btn_ica_cancel)
        assertEquals(4, screen.data.size)
    }
}

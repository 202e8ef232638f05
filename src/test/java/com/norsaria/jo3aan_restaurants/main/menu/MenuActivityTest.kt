/*
 * Checks the menu screen's category tabs, the dishes listed under the first tab, and the filter
 * dialog that decides which categories appear as tabs. The menu and the category list arrive
 * asynchronously, so each test waits on `MenuScreens.loaded` before reading tabs or rows. `filter`
 * opens the dialog, picks a spinner position and lets the caller set further options. It then
 * confirms and waits until the tab labels equal the expected list.
 */
package com.norsaria.jo3aan_restaurants.main.menu

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.loaded
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.row
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.tabs
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.titles
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {

    @Before
    fun setUp() = MenuScreens.signIn()

    /**
     * Launches the screen directly and waits for its four category tabs.
     */
    private fun open() = Host.launch<MenuActivity>(Intent(Host.app, MenuActivity::class.java)).also { loaded(it, 4) }

    private fun filter(a: MenuActivity, category: Int, expected: List<String>, set: (Dialog) -> Unit = {}) {
        a.findViewById<View>(R.id.iv_am_filter).performClick()
        Host.idle()
        val d = ShadowDialog.getLatestDialog()
        // Position 0 of the spinner is the hint, so positions 1 to 4 select the categories in tab
        // order.
        d.findViewById<Spinner>(R.id.sp_dfm_category).setSelection(category)
        // The selection listener runs before the caller's options are set.
        Host.idle()
        set(d)
        d.findViewById<View>(R.id.confirm).performClick()
        // When an empty result is expected, an empty tab list alone could appear briefly while
        // reloading. Waiting for the no-data view as well holds out for the final state.
        Host.idleUntil { tabs(a) == expected && (expected.isNotEmpty() || a.findViewById<View>(R.id.tv_am_no_data).isShown) }
        // After settling, the labels are checked again, so a later redraw that changes them fails
        // the test.
        Host.idleFor(800)
        assertEquals(expected, tabs(a))
    }

    @Test
    fun showsATabPerCategoryAndFiltersTheMenu() {
        val a = Host.fromMain(R.id.menuBtn) as MenuActivity
        loaded(a, 4)
        assertEquals(listOf("Grills", "Pides", "Desserts", "Drinks"), tabs(a))
        assertEquals(listOf("Adana Kebab", "Chicken Shish", "Lamb Chops"), titles(a))
        assertEquals("180 TL", row(a, 0).findViewById<TextView>(R.id.price).text.toString())
        // Turned (recreated), the screen builds its tabs again.
        val turned = Robolectric.buildActivity(MenuActivity::class.java).setup().recreate().get()
        loaded(turned, 4)
        assertEquals(listOf("Adana Kebab", "Chicken Shish", "Lamb Chops"), titles(turned))

        // Pides with an image, active, priced 100 to 130 and stocked 20 to 30 leaves one dish in
        // that tab.
        filter(a, 2, listOf("Pides")) { d ->
            d.findViewById<View>(R.id.rb_dfm_has_image).performClick()
            d.findViewById<View>(R.id.rb_dfm_active).performClick()
            d.findViewById<EditText>(R.id.et_dfm_min_price).setText("100")
            d.findViewById<EditText>(R.id.et_dfm_max_price).setText("130")
            d.findViewById<EditText>(R.id.et_dfm_min_stock).setText("20")
            d.findViewById<EditText>(R.id.et_dfm_max_stock).setText("30")
        }
        assertEquals(listOf("Cheese Pide"), titles(a))
    }

    @Test
    fun categorySpinnerHintSelectsNothingAndPositionsIndexCategories() {
        val a = open()
        a.findViewById<View>(R.id.iv_am_filter).performClick()
        Host.idle()
        val spinner = ShadowDialog.getLatestDialog().findViewById<Spinner>(R.id.sp_dfm_category)
        assertEquals(listOf(a.getString(R.string.select_category), "Grills", "Pides", "Desserts", "Drinks"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Cancelling and waiting makes sure the next `filter` call finds its own new dialog as the
        // latest one.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        Host.idleFor(800)

        filter(a, 1, listOf("Grills"))
        filter(a, 4, listOf("Drinks"))
        assertEquals(listOf("Ayran"), titles(a))
        // Picking the hint again removes the category filter, so all four tabs return.
        filter(a, 0, listOf("Grills", "Pides", "Desserts", "Drinks"))
        // Desserts limited to suspended dishes matches nothing, so no tab remains and the no-data
        // view must show.
        filter(a, 3, emptyList()) { d -> d.findViewById<View>(R.id.rb_dfm_suspended).performClick() }
    }
}

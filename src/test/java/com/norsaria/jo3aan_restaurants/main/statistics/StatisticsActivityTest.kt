/*
 * Robolectric tests of the statistics screen. The dashboard button opens a filter dialog whose
 * chosen range is saved in Hawk under filterType, startTime and endTime. That range drives three
 * tabs: cash, credit and account. Each tab is a StatisticsFragment showing totals or balances and
 * transaction rows. `page` finds a tab's fragment by its title, `shows` waits until a text view on
 * that page holds a value, and `pick` sets a day in the filter dialog through its date picker.
 * Each test must assign `screen` before any helper is used.
 */
package com.norsaria.jo3aan_restaurants.main.statistics

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.orhanobut.hawk.Hawk
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StatisticsActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    private lateinit var screen: StatisticsActivity

    private fun open() {
        screen = Host.launch(Intent(Host.app, StatisticsActivity::class.java))
    }

    /**
     * Clicks the dashboard button and returns the latest shown dialog, which is expected to be the
     * filter dialog.
     */
    private fun filter(): Dialog {
        screen.findViewById<View>(R.id.dashboard).performClick()
        Host.idle()
        return ShadowDialog.getLatestDialog()
    }

    /** The shown page of the tab with this title. */
    private fun page(title: Int): View? = screen.supportFragmentManager.fragments.filterIsInstance<StatisticsFragment>()
        .firstOrNull { it.titleFragment == screen.getString(title) && it.view != null }?.view

    /**
     * `page` counts only fragments whose view exists, so a tab not built yet gives null and this
     * keeps waiting. The result is false if idleUntil gives up, which is why callers assert it.
     */
    private fun shows(title: Int, id: Int, value: String) =
        Host.idleUntil { page(title)?.findViewById<TextView>(id)?.text?.toString() == value }

    private fun pick(dialog: Dialog, field: Int, day: LocalDate) {
        dialog.findViewById<View>(field).performClick()
        Host.idle()
        // The picker is found as a fragment with the tag "Datepickerdialog". The cast fails the
        // test if that tag holds another type.
        val picker = screen.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // Months are zero-based in the picker, so LocalDate's monthValue is lowered by one: March
        // is passed as month 2.
        picker.onDayOfMonthSelected(day.year, day.monthValue - 1, day.dayOfMonth)
        // notifyOnDateListener is called so that the dialog's date listener receives the picked
        // day before the picker is dismissed.
        picker.notifyOnDateListener()
        picker.dismiss()
        Host.idle()
    }

    @Test
    fun dashboardSavesTheRangeAndTabsShowTotalsAndTransactions() {
        screen = Host.fromMain(R.id.statistics) as StatisticsActivity
        val dialog = filter()
        dialog.findViewById<View>(R.id.last_week).performClick()
        dialog.findViewById<View>(R.id.confirm).performClick()
        // Last week is saved as filter type "2", with a start seven days back at 00:00.
        assertEquals("2", Hawk.get<String>("filterType"))
        assertEquals("${LocalDate.now().minusDays(7)} 00:00", Hawk.get<String>("startTime"))

        val tabs = screen.findViewById<TabLayout>(R.id.searchLayout)
        // The tab titles are read from their custom TextViews and must come in the order cash,
        // credit, account.
        assertEquals(listOf(R.string.cash, R.string.credit, R.string.account).map { screen.getString(it) },
            (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() })
        // The cash page for last week must show a total of 1115.5 and three transaction rows. The
        // first row is ORDER 1 for 540.
        assertTrue(shows(R.string.cash, R.id.total, "1115.5"))
        val rows = page(R.string.cash)!!.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(Host.idleUntil { rows.adapter!!.itemCount == 3 })
        assertEquals("ORDER 1", Host.row(rows, 0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("540", Host.row(rows, 0).findViewById<TextView>(R.id.price).text.toString())
        assertTrue(shows(R.string.credit, R.id.total, "1395"))
        // The account tab is selected before its two balances are awaited.
        tabs.getTabAt(2)!!.select()
        assertTrue(shows(R.string.account, R.id.my_balance, "2133.92"))
        assertTrue(shows(R.string.account, R.id.jo3aan_balance, "376.58"))

        // The saved range is rebuilt from today when the screen opens again, or turns (is recreated).
        open()
        // Opening a new screen must rebuild the same range from the values saved in Hawk, and so
        // show the same cash total.
        assertTrue(shows(R.string.cash, R.id.total, "1115.5"))
        screen = Robolectric.buildActivity(StatisticsActivity::class.java).setup().recreate().get()
        assertTrue(shows(R.string.cash, R.id.total, "1115.5"))
    }

    @Test
    fun aCustomRangeNeedsBothDatesInOrderAndFiltersByThem() {
        open()
        val dialog = filter()
        dialog.findViewById<View>(R.id.custom_time).performClick()
        // Custom time with no dates picked is refused with the choose_date toast.
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertEquals(screen.getString(R.string.choose_date), ShadowToast.getTextOfLatestToast())
        val today = LocalDate.now()
        pick(dialog, R.id.start, today.minusDays(1))
        // A start date after the end date is refused. Nothing is saved to Hawk, so filterType
        // stays null.
        pick(dialog, R.id.end, today.minusDays(3))
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertEquals(screen.getString(R.string.start_date_must_be_less_than_end_date), ShadowToast.getTextOfLatestToast())
        assertNull(Hawk.get<String>("filterType"))

        pick(dialog, R.id.start, today.minusDays(3))
        pick(dialog, R.id.end, today.minusDays(1))
        dialog.findViewById<View>(R.id.confirm).performClick()
        // Custom days are saved with 06:00 as their time, unlike the 00:00 of the last-week
        // choice.
        assertEquals("${today.minusDays(3)} 06:00", Hawk.get<String>("startTime"))
        assertEquals("${today.minusDays(1)} 06:00", Hawk.get<String>("endTime"))
        // The shorter custom range gives smaller totals than last week: 380.5 in cash and 410 in
        // credit.
        assertTrue(shows(R.string.cash, R.id.total, "380.5"))
        assertTrue(shows(R.string.credit, R.id.total, "410"))
    }

    @Test
    fun aRefusedSessionLogsOut() {
        // The refused token is set before launch. The test then expects that confirming a today
        // filter leads to LoginActivity, finishes the screen and clears the token.
        Hawk.put("Token", "bearer expired-token")
        open()
        val dialog = filter()
        dialog.findViewById<View>(R.id.today).performClick()
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertTrue(Host.idleUntil { Host.peekNext() != null })
        assertEquals(LoginActivity::class.java.name, Host.peekNext()!!.component!!.className)
        assertTrue(screen.isFinishing)
        assertNull(Hawk.get("Token"))
    }
}

/*
 * Shows three StatisticsFragment tabs titled cash, credit and account, plus a dialog for choosing
 * the date range behind them. The range is kept in Hawk under filterType, startTime and endTime,
 * with times as "yyyy-MM-dd HH:mm" strings. The dialog edits local copies and writes them only on
 * confirm, then rebuilds the tabs. At start, if a range was saved, getTime first moves a preset
 * range (today, last 7 or last 30 days) up to the current time, then builds the tabs. Filter types
 * are the strings "1" to "4", where "4" is a custom start and end.
 */
package com.norsaria.jo3aan_restaurants.main.statistics

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.TabFragment
import com.norsaria.jo3aan_restaurants.utils.TabsPagerAdapter
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.orhanobut.hawk.Hawk
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import kotlinx.android.synthetic.main.activity_statistics.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The locale is applied in attachBaseContext and again on configuration changes. The screen runs
 * fullscreen and hides the keyboard when a touch lands outside the focused text field.
 */
class StatisticsActivity : AppCompatActivity() {
    /**
     * Holds the current tabs in pager order. setupTabs replaces it with a new list each time, and
     * its indexes match the TabLayout tab indexes used for the titles.
     */
    var fragmentList: MutableList<TabFragment> = mutableListOf()

    /**
     * Wraps the base context through LocaleManager before anything inflates, so resources come
     * from the chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tab fragments take their data in their constructors, so the system cannot rebuild
        // them: no fragment state is restored, and the tabs are built again below.
        super.onCreate(null)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_statistics)
        setStatusBarColor(this, R.color.colorPrimary)
        initViews()

    }

    /**
     * Reapplies the LocaleManager locale after a configuration change, as attachBaseContext does
     * at creation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture is checked; moves and lifts pass straight through.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                var srcCords = Rect()
                // The field's visible rect and rawX/rawY are both in screen coordinates. A touch
                // anywhere outside the field, including on another view, therefore counts as
                // outside.
                v.getGlobalVisibleRect(srcCords)
                if (!srcCords.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    this.hideKeyboard()
                }
            }
        }
        // The event is always passed on, so the touch still reaches whatever view was hit.
        return super.dispatchTouchEvent(ev)
    }

    private fun initViews() {
        back.setOnClickListener {
            finish()
            animateStart()
        }
        // Opens the filter dialog. Its callback rebuilds the tabs only after a confirmed range has
        // been stored.
        dashboard.setOnClickListener {
            showDialog(dashboard) {
                setupTabs()
            }

        }

        // Hawk returns null for a missing key. With no saved start time the tabs are not built
        // here, and the pager stays empty until the dialog is confirmed.
        if (!Hawk.get<String>("startTime").isNullOrEmpty()) {
            this.getTime()
        }
    }

    /**
     * Refreshes a saved preset range so it ends at the current minute, then builds the tabs. With
     * no saved filterType the default "0" matches no branch. Type "4" is also left alone, so a
     * custom range keeps its stored times.
     */
    private fun getTime() {
        when (Hawk.get("filterType", "0")) {
            "1" -> {
                Hawk.put(
                    "startTime",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
                )
                Hawk.put(
                    "endTime",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
                )
            }
            "2" -> {
                Hawk.put(
                    "endTime",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
                )
                // The deprecated Date(year, month, day) constructor uses the same year-minus-1900
                // and zero-based month that Date().year and Date().month return. It rolls an
                // out-of-range day back into the previous month: day 3 minus 7 gives day -4, the
                // fifth-to-last day of the previous month. The start is at 00:00, while the end is
                // now.
                Hawk.put(
                    "startTime",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                        .format(Date(Date().year, Date().month, Date().date - 7)).toString()
                )
            }
            "3" -> {
                Hawk.put(
                    "endTime",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
                )
                // Same as the week case with 30 days. Day 10 minus 30 gives -20, which rolls back
                // into the previous month.
                Hawk.put(
                    "startTime",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                        .format(Date(Date().year, Date().month, Date().date - 30)).toString()
                )
            }
        }
        setupTabs()
    }

    /**
     * Builds and shows the date-range dialog, animated out of and back into sourceView. The radio
     * choices and custom dates change only local copies of filterType, startTime and endTime.
     * Confirm checks them, writes all three to Hawk and then calls result, while cancel and back
     * discard them.
     */
    @SuppressLint("PrivateResource")
    private fun showDialog(sourceView: View, result: () -> Unit) {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_filter_date, null)
        // Defaults to "1", so with nothing saved the today option is preselected, whereas
        // getTime's default "0" refreshes nothing.
        var filterType = Hawk.get<String>("filterType", "1")
        var startTime = Hawk.get<String>("startTime")
        var endTime = Hawk.get<String>("endTime")


        builder.setView(dialogView)
        val alertDialog = builder.create()
        // Not cancelable, so a tap outside cannot close it without the closing animation; the back
        // key is handled by the key listener below.
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val today = dialogView.findViewById<RadioButton>(R.id.today)
        val last_week = dialogView.findViewById<RadioButton>(R.id.last_week)
        val last_month = dialogView.findViewById<RadioButton>(R.id.last_month)
        val custom_time = dialogView.findViewById<RadioButton>(R.id.custom_time)
        val time_section = dialogView.findViewById<LinearLayout>(R.id.time_section)
        val start = dialogView.findViewById<TextView>(R.id.start)
        val end = dialogView.findViewById<TextView>(R.id.end)
        // Restores the saved choice. Only the custom type shows the date fields and fills them
        // with the stored strings, and any other value leaves no option checked.
        when (filterType) {
            "1" -> today.isChecked = true
            "2" -> last_week.isChecked = true
            "3" -> last_month.isChecked = true
            "4" -> {
                custom_time.isChecked = true
                time_section.visibility = View.VISIBLE
                start.text = startTime
                end.text = endTime
            }
        }
        custom_time.setOnClickListener {
            time_section.visibility = View.VISIBLE
            // Choosing custom clears both times, so confirm refuses until both dates are picked
            // again, even if the fields still show earlier dates.
            startTime = ""
            endTime = ""
            filterType = "4"
        }
        today.setOnClickListener {

            time_section.visibility = View.GONE
            filterType = "1"
            // Today sets start and end to the same current minute.
            startTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
            endTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()

        }
        last_week.setOnClickListener {
            time_section.visibility = View.GONE
            filterType = "2"
            endTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
            // Start is 00:00 seven days back and end is now, worked out the same way as in
            // getTime.
            startTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                    .format(Date(Date().year, Date().month, Date().date - 7)).toString()

        }
        last_month.setOnClickListener {
            time_section.visibility = View.GONE
            filterType = "3"
            endTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(Date()).toString()
            startTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                    .format(Date(Date().year, Date().month, Date().date - 30)).toString()
        }
        val confirm = dialogView.findViewById<Button>(R.id.confirm)
        confirm.setOnClickListener {
            // Only the custom type is checked; preset types are stored as they are.
            if (filterType == "4") {
                if (endTime.isNullOrEmpty() || startTime.isNullOrEmpty()) {
                    showToast(resources.getString(R.string.choose_date))
                    return@setOnClickListener
                }
                // Times are compared as milliseconds. An equal start and end passes, and only a
                // start later than the end is rejected.
                if (SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(startTime).time > SimpleDateFormat(
                        "yyyy-MM-dd HH:mm"
                    ).parse(endTime).time
                ) {
                    showToast(resources.getString(R.string.start_date_must_be_less_than_end_date))
                    return@setOnClickListener
                }
            }
            // All three values are written before result runs, so tabs rebuilt by the callback are
            // built after the new range is stored.
            Hawk.put("filterType", filterType)
            Hawk.put("startTime", startTime)
            Hawk.put("endTime", endTime)
            this.revealShow(sourceView, dialogView, false, alertDialog)
            result()
        }
        // Captured once when the dialog is built, so both pickers open on the day the dialog was
        // shown.
        val now = Calendar.getInstance()
        dialogView.findViewById<TextView>(R.id.start).setOnClickListener {
            // The picker's year and zero-based month go into the deprecated Date constructor,
            // which counts years from 1900, hence year - 1900. The time is fixed at 06:00, so a
            // picked day always formats as that day followed by 06:00. The label and startTime get
            // the same string.
            var datePickerDialog = DatePickerDialog.newInstance({ _, year, monthOfYear, dayOfMonth ->
                dialogView.findViewById<TextView>(R.id.start).text =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm",
                        Locale.ENGLISH
                    ).format(
                        Date(
                            year - 1900,
                            monthOfYear,
                            dayOfMonth,
                            6,
                            0
                        )
                    ).toString()
                startTime =
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(
                        Date(
                            year - 1900,
                            monthOfYear,
                            dayOfMonth,
                            6,
                            0
                        )
                    ).toString()
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.accentColor = resources.getColor(R.color.colorPrimary)
            datePickerDialog.show(supportFragmentManager, "Datepickerdialog")
        }
        dialogView.findViewById<TextView>(R.id.end).setOnClickListener {
            // Mirrors the start picker but writes endTime. The end also uses 06:00, so picking the
            // same day for both gives an equal range, which confirm accepts.
            var datePickerDialog = DatePickerDialog.newInstance({ _, year, monthOfYear, dayOfMonth ->
                dialogView.findViewById<TextView>(R.id.end).text =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm",
                        Locale.ENGLISH
                    ).format(
                        Date(
                            year - 1900,
                            monthOfYear,
                            dayOfMonth,
                            6,
                            0
                        )
                    ).toString()
                endTime =
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(
                        Date(
                            year - 1900,
                            monthOfYear,
                            dayOfMonth,
                            6,
                            0
                        )
                    ).toString()
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.accentColor = resources.getColor(R.color.colorPrimary)
            datePickerDialog.show(supportFragmentManager, "Datepickerdialog")
        }
        // Cancel only closes: nothing is written to Hawk and result is not called.
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {

            this.revealShow(
                sourceView, dialogView, false,
                alertDialog
            )
        }
        // The opening reveal runs once the dialog window is shown; null means there is no dialog
        // to dismiss.
        alertDialog.setOnShowListener {
            this.revealShow(sourceView, dialogView, true, null)
        }
        // Back closes with the same animation and returns true, so the dialog's default back
        // handling does not run; other keys are left to it.
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.revealShow(sourceView, dialogView, false, alertDialog)
                true
            } else
                false
        }
        alertDialog.show()
    }

    /**
     * Rebuilds the pager from scratch with three StatisticsFragment tabs titled cash, credit and
     * account, each given this activity. It then replaces each tab's label with an inflated
     * TextView. Any Throwable is caught and ignored, so a failure partway through leaves the
     * screen in whatever state it had reached.
     */
    internal fun setupTabs() {
        try {
            fragmentList = ArrayList()
            fragmentList.add(
                StatisticsFragment(
                    resources.getString(
                        R.string
                            .cash
                    ), this
                )
            )

            fragmentList.add(
                StatisticsFragment(
                    resources.getString(
                        R.string
                            .credit
                    ), this
                )
            )
            fragmentList.add(
                StatisticsFragment(
                    resources.getString(
                        R.string
                            .account
                    ), this
                )
            )
            // A new adapter replaces the old one so the newly built fragments are used, and the
            // first tab is selected.
            searchPager.adapter =
                TabsPagerAdapter(supportFragmentManager, fragmentList)
            searchPager.currentItem = 0
            // setupWithViewPager creates one tab per adapter page, so tabCount equals
            // fragmentList.size and index i points to the same page in both.
            searchLayout.setupWithViewPager(searchPager)
            var i = 0
            while (i < searchLayout.tabCount) {
                // The layout's root must be a TextView, or the cast throws and the catch below
                // swallows it.
                val textView =
                    LayoutInflater.from(this).inflate(R.layout.item_tab_details, null) as TextView
                textView.text = fragmentList[i].getTitle()
                searchLayout.getTabAt(i)?.customView = textView
                i++
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Finishes through the default back handling, then plays the same exit animation as the back
     * button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        animateStart()
    }
}

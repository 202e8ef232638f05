/*
 * Shows a full-screen wall screen with a vertical list of fifteen blank entries handed to
 * WallAdapter. The locale is applied when the base context is attached and again on each
 * configuration change. Leaving through the back view or the system back key finishes the activity
 * and then runs animateStart.
 */
package com.norsaria.jo3an.main.wall

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import kotlinx.android.synthetic.main.activity_wall.*

class WallActivity : AppCompatActivity() {

    // Passed to WallAdapter as the same list, so it has to be filled before initRecycler builds
    // the adapter.
    private var data: MutableList<String> = ArrayList()
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the layout is shown without the status bar area.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_wall)
        setStatusBarColor(this, R.color.colorPrimary)
        initViews()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    private fun initViews() {
        // The !! throws if activity_wall supplies no back view.
        back!!.setOnClickListener { v: View? ->
            finish()
            animateStart(this)
        }
        // The range 0..14 is inclusive, so fifteen empty strings are added. Under WallAdapter's
        // even/odd rule this gives eight plain rows at positions 0, 2, …, 14 and seven media rows.
        for (i in 0..14) data.add("")
        initRecycler()
    }

    private fun initRecycler() {
        val adapter = WallAdapter(data, this)
        val manager = LinearLayoutManager(this)
        recycler.layoutManager = manager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter
    }

    override fun onBackPressed() {
        super.onBackPressed()
        animateStart(this)
    }
}

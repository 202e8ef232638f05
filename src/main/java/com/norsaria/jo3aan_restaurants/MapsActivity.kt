/*
 * Shows one customer location on a Google map, with a marker titled by the customer's name. The
 * coordinates and name arrive as string intent extras in onCreate. They are stored in fields and
 * read later, when the asynchronously requested map is delivered to onMapReady. Touches outside a
 * focused text field drop its focus and hide the keyboard, and the activity's context is wrapped
 * with the saved locale.
 */
package com.norsaria.jo3aan_restaurants

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Longitude and latitude both default to 0.0 when their extra is absent.
     */
    var longt : Double = 0.0
    var latt : Double = 0.0
    private lateinit var map : GoogleMap
    private var order : OrderModal.Data.Order? = null
    var customerName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        longt = intent.getStringExtra("longt")?.toDouble() ?: 0.0
        latt = intent.getStringExtra("latt")?.toDouble() ?: 0.0
        customerName = intent.getStringExtra("customerName").toString()
    }

    /**
     * The event is always passed on to super, so a tap that closes the keyboard still reaches the
     * view under it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale has to be applied before the activity's resources are created, so it wraps
        // the base context here.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    /**
     * getMapAsync delivers this callback on the main thread after onCreate has returned, so latt,
     * longt and customerName are already set.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        val locationMap = LatLng(latt, longt)
        // Zoom is clamped between 8 and 20.
        map.setMinZoomPreference(8.0F)
        map.setMaxZoomPreference(20.0F)
        map.addMarker(MarkerOptions().position(locationMap).title(customerName))
        // newLatLng keeps the current zoom level, which the minimum preference raises to at least
        // 8.
        map.moveCamera(CameraUpdateFactory.newLatLng(locationMap))
    }
}

/*
 * Shows the wholesale portal page in a WebView and signs it in by putting the stored login token
 * on the URL as a query parameter.
 */
package com.norsaria.jo3aan_restaurants.main.web

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.api.base.BaseApi
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set first, because the synthetic wv_viewer property looks its view up
        // in this layout.
        setContentView(R.layout.activity_web)

        // Scripts and DOM storage are turned on so the portal page's scripts can run and keep
        // local state.
        wv_viewer.settings.javaScriptEnabled = true
        wv_viewer.settings.allowContentAccess = true
        wv_viewer.settings.allowFileAccess = true
        wv_viewer.settings.domStorageEnabled = true
        // Together with useWideViewPort, the page follows its viewport width and opens zoomed out
        // to fit the screen.
        wv_viewer.settings.loadWithOverviewMode = true
        wv_viewer.settings.builtInZoomControls = true
        wv_viewer.settings.javaScriptCanOpenWindowsAutomatically = true
        wv_viewer.settings.useWideViewPort = true
        // The portal is a web page: file-scheme content gets no cross-origin or file access.
        wv_viewer.settings.allowUniversalAccessFromFileURLs = false
        wv_viewer.settings.allowFileAccessFromFileURLs = false
        wv_viewer.settings.setGeolocationEnabled(true)

        // The stored token carries a 7-character prefix that is stripped before use
        wv_viewer.loadUrl(BaseApi.url + "wholesale/index?token=" + Hawk.get(
            "Token",
            ""
        ).toString().substring(7))

    }
}

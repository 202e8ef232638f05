/*
 * Shows a full-screen splash for 950 ms, then replaces itself with the login screen when no token
 * is stored in Hawk, or with the main screen otherwise. LocaleManager's locale is applied when the
 * base context is attached and again on every configuration change.
 */
package com.norsaria.jo3aan_restaurants.splash

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.orhanobut.hawk.Hawk

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.animateStart()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        setStatusBarColor(R.color.colorPrimary)
        // With no argument, Handler() binds to the calling thread's looper, here the main thread,
        // so the delayed runnable runs on the UI thread.
        Handler().postDelayed({
            // Finishing before starting the next screen keeps the splash out of the back stack.
            finish()
            startActivity(
                if (Hawk.get<String>("Token", "").isNullOrEmpty()) {
                    Intent(this, LoginActivity::class.java)
                } else {
                    Intent(this, MainActivity::class.java)
                }
            )
            this.animateStart()
        }, 950)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before any resources load, so the layout and strings use the
        // chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.animateStart()
    }
}

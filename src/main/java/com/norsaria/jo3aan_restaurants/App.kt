/*
 * Runs once when the app process starts. Hawk is built first because both the app locale and the
 * Zoho Desk language are read from its stored "Lang" value. The Zoho Desk portal instance is then
 * kept in the companion object for use anywhere.
 */
package com.norsaria.jo3aan_restaurants

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.norsaria.jo3aan_restaurants.utils.initToastable
import com.orhanobut.hawk.Hawk
import com.yariksoffice.lingver.Lingver
import com.zoho.deskportalsdk.DeskConfig
import com.zoho.deskportalsdk.ZohoDeskPortalSDK
import java.util.Locale

class App: Application() {

    override fun onCreate() {
        super.onCreate()

        Hawk.init(applicationContext).build()
        Lingver.init(this, Locale("ar"))
        // Arabic is the fallback locale, replaced by the saved "Lang" value when one exists.
        Lingver.getInstance().setLocale(this, Hawk.get("Lang", "ar"))
        initToastable(this);

        ZohoDeskPortalSDK.Logger.enableLogs()
        // The desk language falls back to English, while the app locale above falls back to
        // Arabic.
        val deskConfig = DeskConfig.Builder()
            .setLanguage(Hawk.get("Lang", "en"))
            .build()

        deskInstance = ZohoDeskPortalSDK.getInstance(this)
        // Zoho Desk organisation id and app id
        deskInstance.initDesk(
            0L,
            "YOUR_ZOHO_DESK_APP_ID",
            ZohoDeskPortalSDK.DataCenter.US,
            deskConfig
        )
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        /**
         * Assigned only in onCreate, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var deskInstance: ZohoDeskPortalSDK
    }
}

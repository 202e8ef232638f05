// Stand-in for the Zoho Desk portal SDK (support chat, not rebuilt): keeps what it is given and
// shows the chat user's name and phone in a dialog on the current activity.
package com.zoho.deskportalsdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.zoho.deskportalsdk.android.network.DeskProfileResponse
import com.zoho.deskportalsdk.android.util.DeskUser

class ZohoDeskPortalSDK private constructor(application: Application) {

    enum class DataCenter { US }

    object Logger {
        internal var enabled = false

        @JvmStatic
        fun enableLogs() {
            enabled = true
        }
    }

    private var currentActivity: Activity? = null
    private var orgId = 0L
    private var appId: String? = null
    private var dataCenter: DataCenter? = null
    private var config: DeskConfig? = null
    private var guestUser: DeskUser? = null
    private var chatUser: DeskProfileResponse? = null

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun initDesk(orgId: Long, appId: String, dataCenter: DataCenter, config: DeskConfig) {
        this.orgId = orgId
        this.appId = appId
        this.dataCenter = dataCenter
        this.config = config
        log("initDesk org=$orgId app=$appId dataCenter=$dataCenter language=${config.language}")
    }

    fun setGuestUserDetails(user: DeskUser) {
        guestUser = user
    }

    fun setChatUserName(profile: DeskProfileResponse) {
        chatUser = profile
    }

    /**
     * This only shows an AlertDialog on the resumed activity with the chat user's name and phone,
     * falling back to the guest's. If initDesk was not called or no activity is resumed, it just
     * logs. The Zoho SDK opens its own live chat screen instead.
     */
    fun startLiveChat() {
        val activity = currentActivity
        if (appId == null || activity == null) {
            log("startLiveChat: " + if (appId == null) "initDesk was not called" else "no activity in front")
            return
        }
        val name = chatUser?.fullName ?: guestUser?.name
        val phone = chatUser?.phone ?: guestUser?.phone
        log("startLiveChat name=$name phone=$phone")
        AlertDialog.Builder(activity)
            .setTitle("Live chat")
            .setMessage("${name.orEmpty()}\n${phone.orEmpty()}")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun log(message: String) {
        if (Logger.enabled) Log.d("ZohoDeskPortalSDK", message)
    }

    companion object {
        private var instance: ZohoDeskPortalSDK? = null

        @JvmStatic
        fun getInstance(context: Context): ZohoDeskPortalSDK =
            instance ?: ZohoDeskPortalSDK(context.applicationContext as Application).also { instance = it }
    }
}

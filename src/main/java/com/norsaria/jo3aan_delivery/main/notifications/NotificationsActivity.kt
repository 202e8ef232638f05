/*
 * Shows the logged-in branch's notifications as a list loaded once from the server each time the
 * screen is created. onCreate sets up the window, then initViews reads the stored branch and
 * getData requests that branch's notifications; initViews must run first because the request uses
 * the branch id. On success the response list replaces data and initRecycler attaches a fresh
 * adapter, while certain error codes clear the stored session and open LoginActivity. The
 * Disposable is shared by getData and onDestroy so a pending request ends with the screen.
 */
package com.norsaria.jo3aan_delivery.main.notifications

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.notifications.modal.NotificationsModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NotificationsActivity : AppCompatActivity() {

    private var data: MutableList<NotificationsModal.Data.Notification> = mutableListOf()
    private var branch: LoginResult.Data.Branch? = null
    private var disposable: Disposable? = null

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped for the one LocaleManager.setLocale returns, so resources
        // load through it from the start.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flags are set before setContentView, so the layout is inflated into a window that is
        // already fullscreen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_notifications)

        initViews()
        getData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Locale is applied again after a configuration change.
        LocaleManager.setLocale(this)
    }

    // Clears focus and hides the keyboard when touching outside the focused EditText
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Raw coordinates are screen-based, matching the global rect, so a touch inside
                // the focused field keeps it focused.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this@NotificationsActivity)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * This is called to init activity views and add actions and
     * init all variables
     */
    private fun initViews() {
        // The branch is read back from the JSON saved under the "Branch" key; it is nullable, and
        // its id goes straight into the request.
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
            animateStart(this@NotificationsActivity)
        }
    }

    /*
    init recycler
     */
    private fun initRecycler() {
        // A new adapter is built on every call around the current data list, which getData has
        // just replaced.
        val adapter = NotificationsAdapter(data, this@NotificationsActivity)
        val layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    private fun getData() {
        val service = ApiService.create()

        // The request runs on the IO scheduler and its result is handled on the main thread, where
        // the views are touched.
        disposable = service.getNotifications("notifications?branch_id=" + branch?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { modal ->

                    if (modal.message.equals("success", true)) {

                        // The list is replaced, not appended to; missing data gives an empty list
                        // and so an empty screen.
                        data = modal?.data?.notifications ?: mutableListOf()

                        initRecycler()
                    } else {
                        // Five error codes all end the session; any other failure message only
                        // shows the generic error toast.
                        if (modal.errors?.global == "this_account_does_not_exist")
                        {
                            logout()
                        } else if (modal.errors?.global == "user_not_defined")
                        {
                            logout()
                        }
                        else if (modal.errors?.global == "token_invalid")
                        {
                            logout()
                        }
                        else if (modal.errors?.global == "token_expired")
                        {
                            logout()
                        }
                        else if (modal.errors?.global == "token_not_provided")
                        {
                            logout()
                        }
                        else {
                            showToast(this@NotificationsActivity, resources.getString(R.string.someError))
                        }
                    }

                    // Both the success and error-message paths end here, releasing the
                    // subscription once the single response is handled.
                    dissmisLoading(this)
                    disposable?.dispose()
                },
                { e ->
                    dissmisLoading(this)
                    disposable?.dispose()
                    // Any error from the stream, network or parsing, shows the same no-internet
                    // message.
                    showToast(this@NotificationsActivity, resources.getString(R.string.noInternet))
                })
    }

    /**
     * Stored token, user and branch are cleared before LoginActivity starts, and finish removes
     * this screen from the back stack.
     */
    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        finish()
        startActivity(Intent(this, LoginActivity::class.java))

    }

    override fun onBackPressed() {
        super.onBackPressed()
        animateStart(this@NotificationsActivity)
    }

    // A request still running when the screen closes is dropped with it.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

}

/*
 * Shows one branch's orders as a paged list and keeps that list current. On resume, the activity
 * decides whether to reload; initViews reads the stored branch, wires the listeners, builds the
 * recycler and asks getData for a page. Each page is appended to the data list, which the adapter
 * shares, and scrolling to the end requests the next page while the server reports more. EventBus
 * events either reload everything for a new order or patch one order's status in place. Session
 * errors from the server clear the stored login and return to LoginActivity.
 */
package com.norsaria.jo3aan_restaurants.main.orders

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.db.DatabaseHelper
import com.norsaria.jo3aan_restaurants.main.notifications.MessageEvent
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.RecyclerScroller
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_orders.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrdersActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * The adapter is given this same list instance, so it must be mutated in place (clear or
     * addAll) rather than reassigned, or the adapter would keep showing the old list.
     */
    private var data : MutableList<OrderModal.Data.Order> = mutableListOf()
    private var disposable: Disposable? = null
    private var mNewOrderMediaPlayer: MediaPlayer? = null
    private var mNewOrderStarted: Long? = null
    /**
     * One-based page number sent to the server; it is reset to 1 whenever the list is cleared.
     */
    private var currentPage = 1
    /**
     * Stays null until initViews parses it, and onResume treats null as meaning the first load has
     * not happened yet.
     */
    private  var branch: LoginResult.Data.Branch? = null
    /**
     * Set only from the server's more_available flag, and it gates the scroll listener's next-page
     * request.
     */
    private var canLoadMore = false
    /**
     * Clears the stored token, user and branch before opening LoginActivity, so the login screen
     * starts without a session.
     */
    private fun logout (){
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        finish()
        this@OrdersActivity.startActivity(
            Intent(
                this@OrdersActivity,
                LoginActivity::class.java
            )
        )
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so the resources for this screen are resolved in the locale
        // LocaleManager picks.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }
    override fun onStart() {
        super.onStart()
        DatabaseHelper.getHelper(this).deleteStatic()
        // Registered here and unregistered in onStop, so order events reach this screen only while
        // it is started.
        EventBus.getDefault().register(this)
    }
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        DatabaseHelper.getHelper(this).deleteStatic()
        // editor is created in onCreate, which has already run for an existing instance that
        // receives a new intent.
        editor.putInt("alarmCount", 0)
        editor.apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        editor = sharedPreferences.edit()
        editor.apply()
        // The alarm counter in default preferences is reset to 0 each time the screen is created.
        editor.putInt("alarmCount", 0)
        editor.apply()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_orders)

        setStatusBarColor(this,
            R.color.colorPrimary
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A press that lands outside the focused EditText's on-screen bounds clears its focus and
        // hides the keyboard. The event is still passed on, so taps on other views keep working.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view: View? = currentFocus

            if (view is EditText) {
                val src = Rect()
                view.getGlobalVisibleRect(src)

                if (!src.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    hideKeyboard(this)
                }
            }

        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // One-shot flag: it is reset to "0" before reloading, so the next resume does not reload
        // again. A screen opened without the flag (from a notification) loads on its first resume.
        if (Hawk.get<String>("refreshOrders","0").equals("1") || branch == null){
            Hawk.put("refreshOrders","0")
            // The paging state is reset together with the list, so the reload starts from page 1
            // with scroll loading blocked until the first response arrives.
            canLoadMore = false
            currentPage = 1
            swipeRefreshLayout.isRefreshing = false
            data.clear()
            initViews()
        }
    }
    private fun initViews() {
        // This must run before initRecycler and getData, because both the adapter and the request
        // URL use branch?.id.
        branch = Gson().fromJson<LoginResult.Data.Branch>(
            Hawk.get<String>("Branch", ""),
            LoginResult.Data.Branch::class.java
        )
        back.setOnClickListener {
            finish()
            animateStart(this@OrdersActivity)
        }
        // A pull to refresh drops the loaded pages and fetches page 1 again, and the spinner is
        // hidden at once because showLoading is used instead.
        swipeRefreshLayout.setOnRefreshListener {
            canLoadMore = false
            currentPage = 1
            swipeRefreshLayout.isRefreshing = false
            data.clear()
            getData()
        }
        initRecycler()
        getData()
    }


    /**
     * MAIN_ORDERED delivers each event on the main thread in posting order, so the list and
     * adapter are touched only from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(event: MessageEvent) {

           // With data cleared, getData resets currentPage to 1, so a new order reloads the first
           // page.
           if(event.status == "new_order") {
                data.clear()
                getData()
            } else {


               if (data.isNotEmpty()) {
                   // Only the first order whose id matches is updated; events for orders not
                   // loaded yet are ignored.
                   val order = data.firstOrNull {
                       it.id == event.id
                   }
                   if (order != null)
                    order.status = event.status

                   (recycler.adapter ?: return).notifyDataSetChanged()

               }
            }

    }


    private fun getData() {
        // Keeps the page number consistent with an empty list, for example after the new_order
        // event clears data.
        if (data.isEmpty()) currentPage = 1
        hideKeyboard(this)
        showLoading(this)
        try {
            // Requests orders for the branch and current page, for example
            // orders?branch_id=7&page=2 once page 1 is loaded. The request runs on the io
            // scheduler and its result is delivered on the main thread.
            disposable =
                ApiService.Factory.create().orders("orders?branch_id="+branch?.id+"&page="+currentPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe({ modal ->
                        disposable?.dispose()
                        if (modal.message == "success") {
                            // A response with more_available "1" on page 1 lets the next scroll to
                            // the end request page 2; any other value stops further loading.
                            canLoadMore = modal.data?.more_available == "1"
                            // The new page is appended after the pages already loaded, and a
                            // missing orders field adds nothing.
                            data.addAll(modal.data?.orders ?: arrayListOf())
                            recycler.adapter?.notifyDataSetChanged()

                        } else {
                            // The five global error codes handled here end the session through
                            // logout; any other failure only shows a generic error toast.
                            when {
                                modal.errors?.global == "this_account_does_not_exist" ->
                                    logout()
                                modal.errors?.global == "user_not_defined" ->
                                    logout()
                                modal.errors?.global == "token_invalid" ->
                                    logout()
                                modal.errors?.global == "token_expired" ->
                                    logout()
                                modal.errors?.global == "token_not_provided" ->
                                    logout()
                                else -> showToast(
                                    this@OrdersActivity,
                                    resources.getString(R.string.someError)
                                )
                            }
                        }
                        // The loading dialog is dismissed on both success and server error, as
                        // well as in the error callback below.
                        dissmisLoading(this)
                    }, { e ->
                        // A page that failed to arrive is asked for again on the next scroll to the end.
                        if (currentPage > 1) currentPage--
                        disposable?.dispose()
                        dissmisLoading(this)
                        Log.e("Error Data: ", "" + e.message + e.stackTrace + e.cause)

                        showToast(this@OrdersActivity, resources.getString(R.string.noInternet))
                    })
        } catch (t: Throwable) {
            // This catches only exceptions thrown while building or subscribing to the request;
            // failures during the request go to the error callback.
            Log.e("Error DATA:", t.message + t.stackTrace)
        }
    }

    private fun initRecycler() {
        // The adapter holds a reference to the data list and the branch id, as they are when
        // initViews runs.
        var adapter =  OrdersAdapter(data,this, branch?.id)
        val layoutManager = LinearLayoutManager(this@OrdersActivity.applicationContext)
        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter
        // The callback fires when the list is scrolled toward its end, and it advances the page
        // only while the server has said more are available.
        recycler.setOnScrollListener(RecyclerScroller(null, null) {
            if (canLoadMore){
                currentPage +=1
                getData()
            }
        })
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // The transition animation runs after the back press has finished the activity.
        animateStart(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing any pending request keeps its callbacks from touching views after the activity
        // is destroyed.
        disposable?.dispose()
    }

    private fun play(context: Context, isRepeated: Boolean = false) {
        try {
            if (isRepeated) {
                mNewOrderMediaPlayer?.reset()
                if (mNewOrderMediaPlayer == null) {
                    mNewOrderMediaPlayer = MediaPlayer.create(context, R.raw.new_notify)
                    mNewOrderMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    mNewOrderMediaPlayer?.isLooping = false // Set looping
                    mNewOrderMediaPlayer?.start()
                    mNewOrderStarted = java.util.Date().time

                    // Replays the sound for up to 30 seconds while a pending entry exists
                    mNewOrderMediaPlayer?.setOnCompletionListener {
                        val now = java.util.Date()
                        if (now.time - (mNewOrderStarted ?: 0L) <= 30000 && DatabaseHelper.getHelper(context).getStatic() != null) {
                            it.seekTo(0)
                            it.start()
                            Log.e("Jo3aan : ", Gson().toJson(DatabaseHelper.getHelper(context).getStatic()))

                        } else {
                            mNewOrderMediaPlayer?.stop()
                            mNewOrderMediaPlayer?.release()
                            mNewOrderMediaPlayer = null
                            mNewOrderStarted = null
                        }
                    }
                }
            } else {
                val mp = MediaPlayer.create(context, R.raw.notification)
                mp.reset()
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mp.isLooping = false // Set looping
                mp.start()
            }
        } catch (t: Throwable) {
        }
    }
}

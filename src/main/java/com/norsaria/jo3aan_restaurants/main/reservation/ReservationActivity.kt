/*
 * Shows a paged list of reservations for the branch stored in Hawk. Every onResume clears the
 * paging state and calls initViews, which parses the stored branch, wires the back button and
 * pull-to-refresh, attaches the recycler to the shared data list and requests page one. getData
 * fetches the current page off the main thread, then appends the results and notifies the adapter
 * on the main thread. The scroll callback raises currentPage and fetches again while the server
 * reports more pages. Session-related error codes clear the stored login and open LoginActivity.
 */
package com.norsaria.jo3aan_restaurants.main.reservation

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.reservation.modal.ReservationModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.RecyclerScroller
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reservation.*

class ReservationActivity : AppCompatActivity() {
    // Parsed from JSON in initViews; its id goes into the request query and into the adapter.
    private var branch: LoginResult.Data.Branch? = null
    // Set only from a successful response and read by the scroll callback to decide whether
    // another page may be requested.
    private var canLoadMore = false
    private var disposable: Disposable? = null
    // The adapter holds this same list instance, so it is only ever cleared or appended to and
    // never reassigned; a new list would leave the adapter showing stale rows.
    private var data: MutableList<ReservationModal.Data.Reservation> = ArrayList()
    // One-based page index sent with each request.
    private var currentPage = 1

    // Applies the locale from LocaleManager to the base context before any resources are resolved.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_reservation)
        setStatusBarColor(R.color.colorPrimary)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    // Both the global visible rect and rawX/rawY are screen coordinates, so a tap outside the
    // focused field is detected correctly. The event is still passed on in every case.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // Returning to this screen always starts over from an empty list at page one before the views
    // are wired again.
    override fun onResume() {
        super.onResume()
        canLoadMore = false
        currentPage = 1
        swipeRefreshLayout.isRefreshing = false
        data.clear()
        initViews()
    }

    private fun initViews() {
        branch = Gson().fromJson(
            Hawk.get("Branch", ""),
            LoginResult.Data.Branch::class.java
        )

        back.setOnClickListener {
            finish()
            animateStart()
        }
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

    private fun getData() {
        // An empty list means a fresh load, such as after a refresh, so the page is forced back to
        // one.
        if (data.isEmpty()) {
            currentPage = 1
        }
        hideKeyboard()
        showLoading()
        // For example, branch id 7 on page 2 requests "reservations?branch_id=7&page=2".
        disposable = ApiService.create()
            .getReservations("reservations?branch_id=${branch?.id}&page=$currentPage")
            .subscribeOn(
                Schedulers.io()
            )
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .distinctUntilChanged()
            .subscribe({ result ->
                disposable?.dispose()
                if (result.message == "success") {
                    // Only the exact string "1" keeps paging enabled; any other value or a missing
                    // field stops further loads.
                    canLoadMore = result.data?.more_available == "1"
                    data.addAll(result.data?.reservations ?: ArrayList())
                    recycler.adapter?.notifyDataSetChanged()
                } else if (result.errors?.global == "user_not_defined") {
                    logout()
                } else if (result.errors?.global == "token_invalid") {
                    logout()
                } else if (result.errors?.global == "token_expired") {
                    logout()
                } else if (result.errors?.global == "token_not_provided") {
                    logout()
                } else if (result.errors?.global == "this_account_does_not_exist") {
                    logout()
                } else if (result.errors?.global == "validation_error") {
                    showToast(resources.getString(R.string.validation_error))
                } else {
                    showToast(resources.getString(R.string.someError))
                }
                dissmisLoading()
            }, { error ->
                // A page that failed to arrive is asked for again on the next scroll to the end.
                if (currentPage > 1) currentPage--
                disposable?.dispose()
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }

    // Clears the stored token, user and branch, then closes this screen and opens the login
    // screen.
    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        finish()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    private fun initRecycler() {
        // The adapter receives the shared data list and the branch id.
        val adapter = ReservationsAdapter(data, this, branch?.id)
        recycler.layoutManager = LinearLayoutManager(applicationContext)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter
        // Replaces any previous listener, so repeated calls from onResume don't stack listeners
        recycler.setOnScrollListener(RecyclerScroller(null, null) {
            // Each qualifying callback moves to the next page before fetching, so page 2 becomes
            // page 3.
            if (canLoadMore) {
                currentPage++

                getData()
            }
        })

    }

    override fun onBackPressed() {
        super.onBackPressed()
        animateStart()
    }

    // Disposes any pending request when the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

}

/*
 * Shows the drivers linked to the logged-in branch and lets the user add, edit and unlink them
 * through custom dialogs. The list is fetched page by page from the server and held in the single
 * data field, which is handed to the adapter. Every flow that changes server state resets
 * currentPage and canLoadMore, clears data and calls getData, so the list reloads from page one.
 * Every request is stored in the one disposable field and shows a loading indicator until it
 * finishes. Server error codes are turned either into a toast or into a logout.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DeliveryManResult
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DriverModel
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.UnlinkDriverModel
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.RecyclerScroller
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_delivery_man.*
import kotlinx.android.synthetic.main.dialog_confirm.view.body
import kotlinx.android.synthetic.main.dialog_confirm.view.title
import kotlinx.android.synthetic.main.dialog_new_delivery.view.*

class DeliveryManActivity : AppCompatActivity() {
   // Holds only the most recent request; each new call overwrites it, so onDestroy cancels the
   // latest one.
   private var disposable : Disposable? = null
    // Read from Hawk in initViews; its id, which may be null, goes into the list, add, update and
    // unlink requests.
    private var branch : LoginResult.Data.Branch?=null
    // Handed to the adapter in initRecycler. This class only changes it in place, with clear and
    // addAll, each followed by notifyDataSetChanged.
    private var  data :MutableList<DeliveryManResult.Data.Driver> = ArrayList()
    // One-based page number sent with the next list request. The scroll listener moves it forward
    // and a failed request moves it back. Refresh and each successful add, update or unlink reset
    // it to 1.
    private var currentPage :Int=1
    // Stays false until a successful list response reports more_available as "1".
    private var canLoadMore=false

    // Wraps the base context with LocaleManager before anything else uses it, so resources
    // resolved by this activity follow that locale.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen flag is set before setContentView, so the screen is laid out without the
        // status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_delivery_man)
        setStatusBarColor(this, R.color.colorPrimary)
        // Must run after setContentView, since initViews reaches the layout's views through the
        // synthetic properties and starts the first load.
        initViews()

    }

    // This callback only runs for changes the activity is declared to handle itself, so the locale
    // is reapplied here rather than through recreation.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }
    // When a press lands outside the focused text field, clears its focus and hides the keyboard.
    // The event is still passed on, so the tap also reaches the view underneath.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    private fun initViews(){
        // Parses the branch saved as JSON under the "Branch" key; logout sets that key to null.
        branch=Gson().fromJson(Hawk.get("Branch",""),LoginResult.Data.Branch::class.java)
        back.setOnClickListener {
            finish()
            animateStart(this)
        }
        // Refresh restarts paging from page 1. The swipe spinner is stopped at once, and the
        // loading indicator from getData shows progress instead.
        swipeRefreshLayout.setOnRefreshListener {
            canLoadMore=false
            currentPage=1
            swipeRefreshLayout.isRefreshing = false
            data.clear()
            getData()
        }
        addNew.setOnClickListener {
            showAddDialog()
        }
        // The adapter must be attached before the first getData, whose callback notifies
        // recycler.adapter.
        initRecycler()
        getData()
    }

    private fun getData(){
        // An empty list always restarts from the first page, whatever currentPage was left at, and
        // the rows of the emptied list leave the screen at once, even if the reload fails.
        if (data.isEmpty()) { currentPage=1; recycler.adapter?.notifyDataSetChanged() }
        hideKeyboard(this)
        showLoading()
        // Builds the list URL from the branch id and current page; branch 7 and page 2 give
        // restaurants/drivers?branch_id=7&page=2. The request runs on the io scheduler, and its
        // result is delivered on the main thread, where views and data are touched.
        disposable=ApiService.create().drivers("restaurants/drivers?branch_id=${branch?.id}&page=${currentPage}")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result ->
                    disposable?.dispose()
                    // On success the page's drivers are appended after the ones already loaded; a
                    // missing driver list appends nothing.
                    if (result.message == "success") {
                        // Any value other than "1", including a missing one, stops further paging.
                        canLoadMore= result.data?.more_available=="1"
                        data.addAll(result.data?.drivers?: ArrayList<DeliveryManResult.Data.Driver>())
                        recycler.adapter?.notifyDataSetChanged()
                    } else {
                        // Five account or token error codes end the session through logout. Any
                        // other failure code only shows a generic error toast and leaves data as
                        // it is.
                        if (result.errors?.global == "this_account_does_not_exist") {
                            logout()
                        } else if (result.errors?.global == "user_not_defined") {
                            logout()
                        }
                        else if (result.errors?.global == "token_invalid") {
                            logout()
                        }
                        else if (result.errors?.global == "token_expired") {
                            logout()
                        }
                        else if (result.errors?.global == "token_not_provided") {
                            logout()
                        }
                        else showToast(resources.getString(R.string.someError))
                    }
                    // Runs after both the success path and the error-code path, so the loading
                    // indicator closes whichever branch was taken.
                    dissmisLoading(this)
                },
                {
                    disposable?.dispose()
                    // A page that failed to arrive is asked for again on the next scroll to the end.
                    if (currentPage > 1) { currentPage--; canLoadMore = true }
                    dissmisLoading(this)
                    showToast(resources.getString(R.string.noInternet))
                }
            )

    }
    // Clears the stored token, user and branch, then closes this screen and opens the login
    // screen.
    private fun logout(){
        Hawk.put("Token",null)
        Hawk.put("User",null)
        Hawk.put("Branch",null)
        finish()
        startActivity(Intent(this,LoginActivity::class.java))
    }
    // Opens the add-driver form. It cannot be cancelled by touching outside. The confirm, cancel
    // and back-key handlers all close it through revealShow, anchored at the addNew button, and
    // the show listener plays the opening reveal.
    private fun showAddDialog() {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_new_delivery, null)
        // AlertDialog's constructors are protected, so an empty anonymous subclass builds the
        // dialog directly instead of through a Builder.
        val dialog = object : AlertDialog(this) {}
        dialog.setView(view)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.confirm.setOnClickListener {
            val driverName=view.name.text.toString()
            val driverPhone=view.phone.text.toString()
            val ccp=view.ccp.text.toString()
            val driverEmail=view.email.text.toString()
            val driverPass=view.password.text.toString()

            // Checks name, phone and password in that order and warns only about the first empty
            // one. Email is not checked and may be sent empty, and a field holding only spaces
            // counts as filled.
            when {
                driverName.isEmpty() -> {
                    showToast(resources.getString(R.string.nameIsReq), ToastableType.Warning)
                }
                driverPhone.isEmpty() -> {
                    showToast(resources.getString(R.string.phoneIsReq), ToastableType.Warning)
                }
                driverPass.isEmpty() -> {
                    showToast(resources.getString(R.string.passwordIsReq), ToastableType.Warning)
                }
                else ->
                {

                    // The phone is sent as the country code in parentheses, a space, then the
                    // number; code 20 and 1234 give "(20) 1234". The password fills two
                    // parameters. The dialog closes only from the success callback, so after an
                    // error it stays open with the entered values.
                    addDriver(DriverModel(branch?.id,"($ccp) $driverPhone",driverName,driverEmail,driverPass,driverPass)) {
                        revealShow(this, addNew, view, false, dialog)
                    }
                }
            }

        }

        view.cancel.setOnClickListener {
            revealShow(this, addNew, view, false, dialog)

        }

        dialog.setOnShowListener {
            revealShow(this, addNew, view, true, null)
        }
        // Back is consumed here, so it plays the closing reveal instead of the default dismissal;
        // other keys return false and keep their normal handling.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this, addNew, view, false, dialog)
                return@OnKeyListener true
            }
            false
        })
        dialog.show()

    }
    // Opens the same form for editing an existing driver. The incoming position carries an offset
    // of 1000000, which is removed to get the index into data; 1000003 gives index 3.
    private fun showUpdateDialog(position: Int) {
        val index=(position.minus(1000000))
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_new_delivery, null)
        val dialog = object : AlertDialog(this) {}
        dialog.setView(view)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.name.setText(data[index].name)
        // The stored phone number is shown without its first five characters; with a two-digit
        // code, "(20) 1234" is shown as "1234".
        view.phone.setText(data[index].phone_number?.substring(5))
        view.email.setText(data[index].email)
        // The password field is not pre-filled, so an edit cannot be saved until a password is
        // typed again.
        view.confirm.setOnClickListener {
            val driverName=view.name.text.toString()
            val driverPhone=view.phone.text.toString()
            val ccp=view.ccp.text.toString()
            val driverEmail=view.email.text.toString()
            val driverPass=view.password.text.toString()

            when {
                driverName.isEmpty() -> {
                    showToast(resources.getString(R.string.nameIsReq), ToastableType.Warning)
                }
                driverPhone.isEmpty() -> {
                    showToast(resources.getString(R.string.phoneIsReq), ToastableType.Warning)
                }
                driverPass.isEmpty() -> {
                    showToast(resources.getString(R.string.passwordIsReq), ToastableType.Warning)
                }
                else ->
                {

                    // Sends the same fields as adding, plus the id of the driver at the
                    // offset-free index.
                    updateDriver(DriverModel(branch?.id,"($ccp) $driverPhone",driverName,driverEmail,driverPass,driverPass,data[index].id)) {
                        revealShow(this, addNew, view, false, dialog)
                    }
                }
            }

        }

        view.cancel.setOnClickListener {
            revealShow(this, addNew, view, false, dialog)

        }

        dialog.setOnShowListener {
            revealShow(this, addNew, view, true, null)
        }
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this, addNew, view, false, dialog)
                return@OnKeyListener true
            }
            false
        })
        dialog.show()

    }
    // Sends the new driver to the server. On success it first runs funResult, which closes the
    // dialog, then resets paging, shows a success toast and reloads the list from page one.
    private fun addDriver(driverModel: DriverModel,funResult:() ->Unit){
        hideKeyboard(this)
        showLoading()

        disposable=ApiService.create().link_driver(driverModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result ->
                    disposable?.dispose()
                    if (result.message == "success") {
                        funResult()
                        canLoadMore=false
                        currentPage=1
                        data.clear()
                        showToast(resources.getString(R.string.update_success),ToastableType.Success)
                        getData()
                    } else {
                        // Error codes are checked in order: the global codes first, then a
                        // duplicate phone number, then any email error, whose server text is shown
                        // as is. The first match wins, and any other failure gets the generic
                        // error toast.
                        if (result.errors?.global == "you_do_not_have_permission_to_do_this") {
                            showToast(resources.getString(R.string.you_do_not_have_permission_to_do_this))
                        }
                        else if (result.errors?.global == "this_attribute_is_not_a_valid_email") {
                            showToast(resources.getString(R.string.this_attribute_is_not_a_valid_email))
                        }
                        else if (result.errors?.global == "this_attribute_is_not_valid") {
                            showToast(resources.getString(R.string.this_attribute_is_not_valid))
                        }
                        else if (result.errors?.global == "this_attribute_does_not_match") {
                            showToast(resources.getString(R.string.this_attribute_does_not_match))
                        }
                        else if (result.errors?.phone_number == "phone_number_already_exists") {
                            showToast(resources.getString(R.string.phone_number_already_exists))
                        }
                        else if (!result.errors?.email.isNullOrEmpty()) {
                            showToast(result.errors?.email ?: resources.getString(R.string.phone_number_already_exists))
                        }
                        else showToast(resources.getString(R.string.someError))

                    }
                    dissmisLoading(this)
                },
                {
                    // A network failure leaves the dialog open, since funResult is only called on
                    // success.
                    disposable?.dispose()
                    dissmisLoading(this)
                    showToast(resources.getString(R.string.noInternet))
                }
            )

    }
    // Follows the same flow as addDriver against the update endpoint, but shows no success toast.
    // Unlike getData and unlink_driver, neither this method nor addDriver logs out on token
    // errors.
    private fun updateDriver(driverModel: DriverModel,funResult:() ->Unit){
        hideKeyboard(this)
        showLoading()
        disposable=ApiService.create().update_driver(driverModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result ->
                    disposable?.dispose()
                    if (result.message == "success") {
                        funResult()
                        canLoadMore=false
                        currentPage=1
                        data.clear()
                        getData()
                    } else {
                        if (result.errors?.global == "you_do_not_have_permission_to_do_this") {
                            showToast(resources.getString(R.string.you_do_not_have_permission_to_do_this))
                        }
                        else if (result.errors?.global == "this_attribute_is_not_a_valid_email") {
                            showToast(resources.getString(R.string.this_attribute_is_not_a_valid_email))
                        }
                        else if (result.errors?.global == "this_attribute_is_not_valid") {
                            showToast(resources.getString(R.string.this_attribute_is_not_valid))
                        }
                        else if (result.errors?.global == "this_attribute_does_not_match") {
                            showToast(resources.getString(R.string.this_attribute_does_not_match))
                        }
                        else if (result.errors?.phone_number == "phone_number_already_exists") {
                            showToast(resources.getString(R.string.phone_number_already_exists))
                        }
                        else if (!result.errors?.email.isNullOrEmpty()) {
                            showToast(result.errors?.email ?: resources.getString(R.string.phone_number_already_exists))
                        }
                        else showToast(resources.getString(R.string.someError))

                    }
                    dissmisLoading(this)
                },
                {
                    disposable?.dispose()
                    dissmisLoading(this)
                    showToast(resources.getString(R.string.noInternet))
                }
            )

    }

    // Below the offset, the position is used as-is to index data for the unlink confirmation built
    // here.
    private fun delete(position: Int) {
        // Positions at or above 1000000 request editing instead of deletion
        if (position>=1000000) showUpdateDialog(position)
        else {
            val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            val inflater = this.layoutInflater
            val view = inflater.inflate(R.layout.dialog_confirm, null)
            builder.setView(view)
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            view.title.text = resources.getString(R.string.delete)
            view.body.text = resources.getString(R.string.deleteMsg)

            // Confirm closes the dialog and starts the unlink at once; the dialog does not wait
            // for the server reply.
            view.confirm.setOnClickListener {
                revealShow(this, addNew, view, false, dialog)
                unlink_driver(position)

            }

            view.cancel.setOnClickListener {
                revealShow(this, addNew, view, false, dialog)

            }

            dialog.setOnShowListener {
                revealShow(this, addNew, view, true, null)
            }
            dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(this, addNew, view, false, dialog)
                    return@OnKeyListener true
                }
                false
            })
            dialog.show()
        }

    }
    // Unlinks the driver at the given position from this branch, and on success reloads the list
    // from page one. The account and token error codes log out as in getData, and the remaining
    // known codes each get their own toast.
    private fun unlink_driver(position: Int){
        hideKeyboard(this)
        showLoading()
        // data[position] is read when the request is built, so the position must still match the
        // list the user tapped.
        disposable=ApiService.create().unlink_driver(UnlinkDriverModel(branch?.id,data[position].id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result ->
                    disposable?.dispose()
                    if (result.message == "success") {
                        canLoadMore=false
                        currentPage=1
                        data.clear()
                        getData()
                    } else {
                        if (result.errors?.global == "this_account_does_not_exist") {
                            logout()
                        } else if (result.errors?.global == "user_not_defined") {
                            logout()
                        }
                        else if (result.errors?.global == "token_invalid") {
                            logout()
                        }
                        else if (result.errors?.global == "token_expired") {
                            logout()
                        }
                        else if (result.errors?.global == "token_not_provided") {
                            logout()
                        }
                        else if (result.errors?.global == "you_do_not_have_permission_to_do_this") {
                            showToast(resources.getString(R.string.you_do_not_have_permission_to_do_this))
                        }
                        else if (result.errors?.global == "this_driver_does_not_exist") {
                            showToast(resources.getString(R.string.this_driver_does_not_exist))
                        }
                        else if (result.errors?.global == "the_driver_is_not_linked_to_this_branch") {
                            showToast(resources.getString(R.string.the_driver_is_not_linked_to_this_branch))
                        }
                        else showToast(resources.getString(R.string.someError))

                    }
                    dissmisLoading(this)
                },
                {
                    disposable?.dispose()
                    dissmisLoading(this)
                    showToast(resources.getString(R.string.noInternet))
                }
            )

    }
    // The adapter's callback passes a row position to delete, which routes it to either the edit
    // flow or the unlink flow.
    private fun initRecycler(){
        val adapter= DeliveryManAdapter(data,this){
            delete(it)
        }
        val lm = LinearLayoutManager(this.applicationContext)
        recycler.layoutManager = lm
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter

        // The lambda given to RecyclerScroller is what requests the next page.
        recycler.setOnScrollListener(RecyclerScroller(null,null){
            if (canLoadMore) {
                // The page only advances while the last response said more is available, which
                // keeps the scroll listener from running past the final page. Paging pauses until
                // this page arrives, so one page is asked for at a time.
                canLoadMore = false
                currentPage++
                getData()
            }
        })

    }
    // Applies the same exit animation as the back arrow after the default back handling finishes
    // the activity.
    override fun onBackPressed() {
        super.onBackPressed()
        animateStart(this)
    }
    // Disposing the latest request stops its callbacks, so they no longer touch views or show
    // toasts after the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }
}

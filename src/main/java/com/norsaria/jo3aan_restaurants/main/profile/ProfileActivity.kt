/*
 * Lets a branch view and edit its settings. On create it reads the saved branch from Hawk, getData
 * fetches that branch from the server, and initView fills the fields from the reply and attaches
 * the listeners. setData checks the fields, sends them, and on success saveBranch writes the new
 * values back into the saved branch before the screen closes. Back compares the fields with the
 * fetched values and asks before leaving when they differ. The fields branch, updatedBranch and
 * apiCall hold the state these methods share.
 */
package com.norsaria.jo3aan_restaurants.main.profile

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.profile.modal.ProfileModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.android.synthetic.main.dialog_logout.view.*

class ProfileActivity : AppCompatActivity() {
    // The branch saved under the "Branch" key at login; after a successful update it is written
    // back into that key, so the saved copy carries the new settings.
    private var branch: LoginResult.Data.Branch? = null
    // The branch as last fetched from the server. The fields are filled from it and checkChanged
    // compares against it. It takes new values only after the server accepts them, and it stays
    // null if the fetch is refused or fails.
    private var updatedBranch: ProfileModal.Data.Branch? = null
    // The running request, dropped if the screen closes before it answers.
    private var apiCall: Disposable? = null

    // Every resource lookup on this screen uses the context returned by LocaleManager.setLocale,
    // so strings follow the chosen language.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_profile)
        // The saved JSON must be read before getData, because the fetch needs this branch's id.
        branch = Gson().fromJson(
            Hawk.get("Branch", ""),
            LoginResult.Data.Branch::class.java
        )
        getData()
    }


    @Suppress("DEPRECATION")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    // On a touch-down outside the focused EditText, such as a tap on blank space, focus is cleared
    // and the keyboard is hidden. The event is still passed on, so the tap reaches its target.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard()
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // If the fields differ from the fetched values, the user is asked first. Confirm submits
    // through setData, which closes the screen only after the server answers. Otherwise the
    // default back closes the screen.
    override fun onBackPressed() {
       checkChanged {
           if(it){
               setData()
           }else super.onBackPressed()
       }
    }

    // Copies six fields from updatedBranch into the saved branch and stores it again as JSON. The
    // online flag is not copied.
    private fun saveBranch(){
        branch?.maximum_order_capacity = updatedBranch?.maximum_order_capacity.toString()
        branch?.delivery_time =  updatedBranch?.delivery_time
        branch?.phone_number=  updatedBranch?.phone_number.toString()
        branch?.minimun_order=updatedBranch?.minimun_order
        branch?.delivery_fee=  updatedBranch?.delivery_fee
        branch?.covered_area_diameter=updatedBranch?.covered_area_diameter
        Hawk.put("Branch", Gson().toJson(branch, LoginResult.Data.Branch::class.java))
    }
    // Calls result(false) at once when all six fields equal the fetched values. Otherwise it shows
    // a dialog: confirm calls result(true) and cancel calls result(false), and both first hide the
    // dialog with revealShow. Back inside the dialog hides it without calling result, so the user
    // stays on the screen.
    private  fun checkChanged(result:  (Boolean)->Unit){
        if(max_order.text.toString() == updatedBranch?.maximum_order_capacity &&
            delivery_time.text.toString() == updatedBranch?.delivery_time &&
            phone_number.text.toString() == updatedBranch?.phone_number &&
            minimum_order.text.toString() == updatedBranch?.minimun_order &&
            delivery_fee.text.toString() == updatedBranch?.delivery_fee &&
            covered_area_diameter.text.toString() == updatedBranch?.covered_area_diameter
            ){
            result(false)
        }else{
            val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            val view: View = this.layoutInflater.inflate(R.layout.dialog_logout, null)
            builder.setView(view)
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            view.title.text = resources.getString(R.string.profile_changed)
            view.body.text = resources.getString(R.string.profile_changed_msg)
            view.confirm.setOnClickListener{
                revealShow(edit, view, false, dialog)
                result(true)
            }
            view.cancel.setOnClickListener{
                revealShow(edit, view, false, dialog)
                result(false)
            }
            dialog.setOnShowListener {
                revealShow(edit, view, true, null)
            }
            dialog.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(edit, view, false, dialog)
                    true
                }else
                    false
            }
            dialog.show()
        }
    }
    // Runs only after getData gets its answer, so the back button and edit have no listeners until
    // then.
    private fun initView() {
        back.setOnClickListener { onBackPressed() }
        max_order.setText(updatedBranch?.maximum_order_capacity)
        sw_am_online.isChecked = updatedBranch?.online == "1"
        delivery_time.setText(updatedBranch?.delivery_time)
        phone_number.setText(updatedBranch?.phone_number)
        minimum_order.setText(updatedBranch?.minimun_order)
        delivery_fee.setText(updatedBranch?.delivery_fee)
        covered_area_diameter.setText(updatedBranch?.covered_area_diameter)
        // The listener is set after isChecked is filled, so loading the value does not submit.
        // Each toggle sets online to "1" for on or "0" for off, then submits every field at once.
        sw_am_online.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) updatedBranch?.online = "1" else updatedBranch?.online = "0"
            setData()
        }
        edit.setOnClickListener {
            setData()
        }
    }

    // Reads the fields and checks them in order, stopping at the first failure with its toast, so
    // no request is sent then. Minimum order is not checked.
    private fun setData(){
        val maxOrderCapacity = max_order.text.trim().toString()
        val deliveryTime = delivery_time.text.trim().toString()
        val phoneNumber = phone_number.text.toString()
        val minimumOrder = minimum_order.text.trim().toString()
        val deliveryFee = delivery_fee.text.trim().toString()
        val coveredAreaDiameter = covered_area_diameter.text.trim().toString()
        if (maxOrderCapacity.trim() == "") {
            showToast(resources.getString(R.string.max_order_capacity_is_error))
            return
        }
        // The capacity must be between 1 and 999, inclusive; text that is not an Int is refused.
        if (maxOrderCapacity.isEmpty() || (maxOrderCapacity.toIntOrNull() ?: 0) < 1 || (maxOrderCapacity.toIntOrNull() ?: 0) > 999) {
            showToast(resources.getString(R.string.max_order_capacity_is_error))
            return
        }
        if (deliveryTime.trim() == "") {
            showToast(resources.getString(R.string.delivery_is_error))
            return
        }
        // Delivery time follows the capacity rule: "0", "1000" and "abc" are refused, and "45"
        // passes.
        if (deliveryTime.isEmpty() || (deliveryTime.toIntOrNull() ?: 0) < 1 || (deliveryTime.toIntOrNull() ?: 0) > 999) {
            showToast(resources.getString(R.string.delivery_is_error))
            return
        }
        // The phone text is not trimmed, so spaces count toward the 5 to 100 character length.
        if (phoneNumber.length < 5 || phoneNumber.length > 100) {
            showToast(resources.getString(R.string.phone_is_error))
            return
        }
        // A fee of 0 or a decimal fee is allowed. Negative fees and text that is not a number are
        // refused.
        if (deliveryFee.isEmpty() || (deliveryFee.toDoubleOrNull() ?: -1.0) < 0) {
            showToast(resources.getString(R.string.delivery_fee_require_and_must_be_more_zero))
            return
        }
        // The diameter must parse to at least 1: "0.5" is refused, "abc" is read as 0.0 and
        // refused, and "1.5" passes.
        if (coveredAreaDiameter.isEmpty() || (coveredAreaDiameter.toDoubleOrNull() ?: 0.0) < 1) {
            showToast(resources.getString(R.string.covered_area_diameter_require_and_must_be_more_one))
            return
        }
        // The request sends the trimmed texts, except the phone, along with updatedBranch's id and
        // online flag.
        showLoading()
        val api = ApiService.Factory.create()
        apiCall = api.updateSetting(
            branchId = updatedBranch?.id,
            maxOrder = maxOrderCapacity,
            available = updatedBranch?.online,
            deliverTime = deliveryTime,
            phone = phoneNumber,
            minmumOrder = minimumOrder,
            deliveryFee = deliveryFee,
            area = coveredAreaDiameter
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                // Case is ignored here, so "Success" also counts.
                if (it.message.equals("success", true)) {
                    // Only now does updatedBranch take the sent values. saveBranch then stores
                    // them, and the screen closes.
                    updatedBranch?.maximum_order_capacity = maxOrderCapacity
                    updatedBranch?.phone_number = phoneNumber
                    updatedBranch?.delivery_time = deliveryTime
                    updatedBranch?.minimun_order = minimumOrder
                    updatedBranch?.covered_area_diameter = coveredAreaDiameter
                    updatedBranch?.delivery_fee = deliveryFee
                    saveBranch()
                    showToast(
                        resources.getString(R.string.update_success),
                        ToastableType.Success
                    )
                    dissmisLoading()
                    apiCall?.dispose()
                    finish()
                } else {
                    // Five session errors clear the saved login and open the login screen. Every
                    // other refused reply shows a toast, and the screen closes in all these cases.
                    when (it.errors.global) {
                        "user_not_defined" -> {
                            logout()
                        }
                        "token_invalid" -> {
                            logout()
                        }
                        "token_expired" -> {
                            logout()
                        }
                        "token_not_provided" -> {
                            logout()
                        }
                        "this_account_does_not_exist" -> {
                            logout()
                        }
                        "validation_error" -> {
                            showToast(
                                resources.getString(R.string.validation_error)
                            )
                        }
                        else -> {
                            showToast(resources.getString(R.string.someError))
                        }
                    }
                    dissmisLoading()
                    apiCall?.dispose()
                    finish()
                }
            }, {
                // On an error from the request the screen stays open with the user's edits, so
                // they can try again.
                Log.e("ERROR: ", it.message.toString())
                showToast(resources.getString(R.string.noInternet))
                dissmisLoading()
                apiCall?.dispose()
            })

    }
    private fun getData(){
        showLoading()
        val api = ApiService.Factory.create()
        // Fetches the branch by the saved id, passed as the branch_id query.
        apiCall = api.getRestaurantDetails("restaurants/get_branch?branch_id=${branch?.id}")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                {
                    // Unlike in setData, this match is case-sensitive.
                    if(it.message.equals("success")){
                        updatedBranch = it.data?.branch
                    }else{
                        showToast(resources.getString(R.string.someError))
                    }
                    apiCall?.dispose()
                    // initView runs on both paths, so the listeners are attached even when the
                    // fetch is refused.
                    initView()
                    dissmisLoading()
                },
                {
                    Log.e("Error",it.message.toString())
                    apiCall?.dispose()
                    showToast(resources.getString(R.string.noInternet))
                    // As after a refused reply: the fields stay empty, and back works.
                    initView()
                    dissmisLoading()
                }
            )
    }

    // Clears the saved token, user and branch, then finishes this screen and opens LoginActivity.
    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        finish()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing keeps a pending request from calling back into the views of a destroyed
        // screen.
        apiCall?.dispose()
    }
}

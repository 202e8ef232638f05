/*
 * Drives a full-screen form for requesting a delivery driver. The stored branch is loaded once,
 * and the send button runs validate(). A valid form is copied into the shared request field,
 * confirm() opens a dialog, and its confirm button passes that same request to sendRequest(). The
 * request goes to ApiService on an IO thread, and the success callback shows a toast and closes
 * the screen. Because request is filled before confirm() is called, the dialog always sends the
 * values from the latest valid tap.
 */
package com.norsaria.jo3aan_restaurants.main.joaan_delivery

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.joaan_delivery.model.RequestJoaanDriver
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_joaan_driver.*
import kotlinx.android.synthetic.main.dialog_confirm.view.*

class JoaanDriverActivity : AppCompatActivity() {
    private var branch: LoginResult.Data.Branch? = null
    // One instance is reused for the activity's lifetime, and each valid send tap overwrites its
    // fields in place.
    var request = RequestJoaanDriver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_joaan_driver)
        setStatusBarColor(R.color.colorPrimary)
        initViews()
    }

    private fun initViews() {
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)

        back.setOnClickListener {
            finish(); animateStart()
        }

        // The three payment buttons are kept exclusive by hand: each listener checks itself and
        // clears the other two, so at most one is checked at a time.
        rb_ajd_card.setOnClickListener {
            rb_ajd_card.isChecked = true
            rb_ajd_cash.isChecked = false
            rb_ajd_online.isChecked = false
        }

        rb_ajd_cash.setOnClickListener {
            rb_ajd_card.isChecked = false
            rb_ajd_online.isChecked = false
            rb_ajd_cash.isChecked = true
        }

        rb_ajd_online.setOnClickListener {
            rb_ajd_card.isChecked = false
            rb_ajd_cash.isChecked = false
            rb_ajd_online.isChecked = true
        }

        btn_ajd_send.setOnClickListener {
            val missingFields = validate()
            // An empty list means all five required fields have text, so any error left from an
            // earlier failed tap is cleared before the request is filled.
            if (missingFields.isEmpty()) {
                et_ajd_customer_name.error = null
                et_ajd_customer_mobile.error = null
                et_ajd_amount.error = null
                et_ajd_address.error = null
                et_ajd_due_date.error = null
                request.branch_id = branch?.id
                request.customer_name_from_rest = et_ajd_customer_name.text.toString()
                request.customer_mobile_from_rest = et_ajd_customer_mobile.text.toString()
                request.customer_address_from_rest = et_ajd_address.text.toString()
                request.customer_note = et_ajd_customer_notes.text.toString()
                request.due_date = et_ajd_due_date.text.toString()
                // Cash is tested first, then card; anything else becomes ONLINE, including the
                // case where no button has been tapped yet.
                request.payment_method = when {
                    rb_ajd_cash.isChecked -> {
                        "CASH"
                    }
                    rb_ajd_card.isChecked -> {
                        "BANKCARD"
                    }
                    else -> {
                        "ONLINE"
                    }
                }
                // The amount is sent as the raw field text, with no numeric parsing or range
                // check.
                request.price = et_ajd_amount.text.toString()
                request.restaurant_notes = et_ajd_restaurant_notes.text.toString()
                confirm()
            } else {
                // Each code sets or clears its own field's error, so fields fixed since the last
                // tap lose their message; for example, codes [-1, -5] mark only name and due date.
                if (missingFields.contains(-1))
                    et_ajd_customer_name.error = resources.getString(R.string.name_is_required)
                else et_ajd_customer_name.error = null
                if (missingFields.contains(-2))
                    et_ajd_customer_mobile.error = resources.getString(R.string.phone_is_required)
                else et_ajd_customer_mobile.error = null
                if (missingFields.contains(-3))
                    et_ajd_amount.error = resources.getString(R.string.cost_is_req)
                else et_ajd_amount.error = null
                if (missingFields.contains(-4))
                    et_ajd_address.error = resources.getString(R.string.address_is_req)
                else et_ajd_address.error = null
                if (missingFields.contains(-5))
                    et_ajd_due_date.error =
                        resources.getString(R.string.estimated_time_to_prepare_is_req)
                else et_ajd_due_date.error = null
            }
        }
    }

    private fun sendRequest(request: RequestJoaanDriver, result: () -> Unit) {
        var sendDisposable: Disposable? = null
        // The variable is declared before assignment so the error lambda can refer to it; the call
        // runs on the IO scheduler and results are delivered on the main thread.
        sendDisposable = ApiService.create()
            .request_joaan_driver(
                request
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                // Only a response message exactly equal to "success" counts as success; any other
                // message is shown as a toast and the screen stays open.
                if (it.message == "success") {
                    result.invoke()
                } else {
                    showToast(it.message.toString())
                }
            }, {
                // Any stream error, whatever its cause, disposes the subscription, dismisses the
                // loading indicator and shows the no-internet message.
                sendDisposable?.dispose()
                dissmisLoading()
                val message = resources.getString(R.string.noInternet)
                showToast(message)
            })
    }

    private fun confirm() {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // Touches outside cannot close the dialog; the back key is handled by the key listener
        // below so the closing animation always runs.
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.title.text = resources.getString(R.string.confirm)
        dialogView.body.text = resources.getString(R.string.do_you_want_to_send_request)
        dialogView.confirm.setOnClickListener {
            // The dialog is closed with the reverse reveal animation before the request is sent;
            // on success the toast is shown and the activity finishes.
            revealShow(btn_ajd_send, dialogView, false, alertDialog)
            sendRequest(request) {
                showToast(
                    resources.getString(R.string.request_has_been_sent_successfully),
                    ToastableType.Success
                )
                finish()
            }
        }
        dialogView.cancel.setOnClickListener { revealShow(btn_ajd_send, dialogView, false, alertDialog) }
        alertDialog.setOnShowListener { revealShow(btn_ajd_send, dialogView, true, null) }
        // Back is consumed (returns true) after starting the closing animation; all other keys
        // pass through unhandled.
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(btn_ajd_send, dialogView, false, alertDialog);return@setOnKeyListener true
            } else return@setOnKeyListener false
        }
        alertDialog.show()
    }

    // Returns a negative code for each required field that is empty (-1 name … -5 due date)
    private fun validate(): MutableList<Int> {
        val errorList = mutableListOf<Int>()
        // isNullOrEmpty treats whitespace-only text as filled, so a field holding just spaces
        // passes validation; codes are added in field order, so the list is always ascending by
        // field.
        if (et_ajd_customer_name.text.isNullOrEmpty())
            errorList.add(-1)
        if (et_ajd_customer_mobile.text.isNullOrEmpty())
            errorList.add(-2)
        if (et_ajd_amount.text.isNullOrEmpty())
            errorList.add(-3)
        if (et_ajd_address.text.isNullOrEmpty())
            errorList.add(-4)
        if (et_ajd_due_date.text.isNullOrEmpty())
            errorList.add(-5)
        return errorList
    }
}

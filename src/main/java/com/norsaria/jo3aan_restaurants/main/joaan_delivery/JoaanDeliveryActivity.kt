/*
 * Collects a delivery-driver request from the form fields, asks the user to confirm it in a custom
 * dialog, and posts it through ApiService. The saved branch is read back from Hawk as JSON when
 * the screen starts. The send button copies each field into the shared request object and opens
 * the dialog. Confirming sends that same object: the message "success" shows a toast and closes
 * the screen, and any other message is shown as a toast.
 */
package com.norsaria.jo3aan_restaurants.main.joaan_delivery

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.joaan_delivery.model.RequestJoaanDriver
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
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

class JoaanDeliveryActivity : AppCompatActivity() {
    /**
     * Stays null when Hawk holds no branch JSON, because Gson returns null for empty input;
     * branch_id is then sent as null.
     */
    private var branch: LoginResult.Data.Branch? = null
    /**
     * One instance per activity, overwritten field by field on every send tap, so the dialog
     * always sends the latest form values.
     */
    var request: RequestJoaanDriver = RequestJoaanDriver()
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joaan_driver)
        setStatusBarColor(this,R.color.colorPrimary)
        // Must run after setContentView, since every findViewById here looks up views in that
        // layout.
        initViews()
    }
    private fun initViews(){
        branch = Gson().fromJson(Hawk.get("Branch", ""),LoginResult.Data.Branch::class.java)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
            animateStart(this)
        }

        findViewById<Button>(R.id.btn_ajd_send).setOnClickListener {
            request.branch_id = branch?.id
            request.customer_name_from_rest = findViewById<EditText>(R.id.et_ajd_customer_name).text.toString()
            request.customer_mobile_from_rest = findViewById<EditText>(R.id.et_ajd_customer_mobile).text.toString()
            request.customer_address_from_rest = findViewById<EditText>(R.id.et_ajd_address).text.toString()
            request.customer_note = findViewById<EditText>(R.id.et_ajd_customer_notes).text.toString()
            request.due_date = findViewById<EditText>(R.id.et_ajd_due_date).text.toString()
            // Any state other than the cash button being checked, including neither option
            // checked, sends "BANKCARD".
            request.payment_method = if (findViewById<RadioButton>(R.id.rb_ajd_cash).isChecked) "CASH" else "BANKCARD"
            request.price = findViewById<EditText>(R.id.et_ajd_amount).text.toString()
            // Nothing is sent yet; the request leaves only from the dialog's confirm button.
            confirm()
        }
    }
    private fun sendRequest(request: RequestJoaanDriver,onSuccess: () -> Unit) {
        var sendDisposable: Disposable? = null
        // The call runs on the io scheduler, and results arrive on the main thread, where the
        // toasts and finish() run.
        sendDisposable = ApiService.Factory.create().request_joaan_driver(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message == "success"){
                    // Only an exact "success" message reaches the caller's callback.
                    onSuccess()
                }else{
                    showToast(this, result.message.toString())
                }

            }) { throwable ->
                sendDisposable?.dispose()
                // The error path ends whatever loading indicator revealShow or others started,
                // then reports every failure as no internet.
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))

            }

    }
    private fun confirm() {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        //get the layout inflater
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_confirm, null)
        builder.setView(view)
        val dialog: AlertDialog = builder.create()
        // Touching outside cannot close the dialog; the back key is handled by the key listener
        // below.
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Only the inflated layout's own background is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<TextView>(R.id.title).text = resources.getString(R.string.confirm)
        view.findViewById<TextView>(R.id.body).text = resources.getString(R.string.do_you_want_to_send_request)
        view.findViewById<Button>(R.id.confirm).setOnClickListener{
            val button = findViewById<Button>(R.id.btn_ajd_send)
            // Closes the dialog's reveal and sends in the same tap, so a second tap can send the
            // request again until the screen finishes.
            revealShow(this, button,view,false,dialog)
            sendRequest(request){
                showToast(this, resources.getString(R.string.request_has_been_sent_successfully))
                finish()
            }
        }
        view.findViewById<Button>(R.id.cancel).setOnClickListener{
            val button = findViewById<Button>(R.id.btn_ajd_send)
            // Cancel only reverses the reveal; the filled request stays in place for the next send
            // tap.
            revealShow(this, button,view,false,dialog)

        }
        dialog.setOnShowListener {
            val button = findViewById<Button>(R.id.btn_ajd_send)
            // On show, the view is revealed from the send button, passing true and no dialog.
            revealShow(this, button,view,true,null)
        }
        dialog.setOnKeyListener { dialogInterface, key, _ ->
            if (key == KeyEvent.KEYCODE_BACK) {
                val button = findViewById<Button>(R.id.btn_ajd_send)
                revealShow(this, button, view, false, dialog)
                // The back key is consumed so the dialog closes through the reveal rather than the
                // default dismissal; other keys return false and keep the default handling.
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        dialog.show()
    }


}

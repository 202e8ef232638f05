/*
 * Shows a full-screen contact form and posts it to the server. initViews wires the submit button
 * to sendData and the back button to finish. sendData checks five fields in turn and stops with a
 * toast at the first empty one. Otherwise it calls connectUs on an IO thread and handles the reply
 * on the main thread. The disposable field holds that request, which is disposed when a reply or
 * error arrives and again in onDestroy. The locale is applied when the base context is attached
 * and on each configuration change, and a tap outside a focused text field hides the keyboard.
 */
package com.norsaria.jo3aan_restaurants.connectUs

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ConnectUsActivity : AppCompatActivity() {
    /**
     * The current connectUs subscription, null until the first submit and replaced on every
     * submit.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        setContentView(R.layout.activity_connect_us)

        initViews()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the LocaleManager locale to this activity after each configuration change,
        // such as a rotation.
        LocaleManager.setLocale(this)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        // Only the start of a touch is checked, so moves and lifts pass through untouched.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // rawX and rawY are screen coordinates, matching the global rect, so the test
                // holds wherever the field sits on screen.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard()
                }
            }
        }
        // The event is always passed on, so the tapped view still gets its click.
        return super.dispatchTouchEvent(event)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through LocaleManager before the activity uses it, so resources
        // resolve with that locale from the start.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

//====================================================================================================================================================
    //init
//====================================================================================================================================================


    private fun initViews(){
        findViewById<Button>(R.id.submit).setOnClickListener {
            sendData()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
            animateStart()
        }

    }





//====================================================================================================================================================
    //networking
//====================================================================================================================================================

    private fun sendData() {

        // Each field is trimmed before the check, so a field of only spaces counts as empty. The
        // order is name, phone, email, subject, message, and only the first empty one is reported.
        val name = findViewById<EditText>(R.id.name_text).text.toString().trim()
        if (name.isEmpty()) {
            val message = resources.getString(R.string.name_is_required)
            showToast(message)
            return
        }

        val phone = findViewById<EditText>(R.id.phone_text).text.toString().trim()
        if (phone.isEmpty()) {
            val message = resources.getString(R.string.phone_is_required)
            showToast(message)
            return
        }

        val email = findViewById<EditText>(R.id.email_text).text.toString().trim()
        if (email.isEmpty()) {
            val message = resources.getString(R.string.email_is_required)
            showToast(message)
            return
        }

        val subject = findViewById<EditText>(R.id.subject_text).text.toString().trim()
        if (subject.isEmpty()) {
            val message = resources.getString(R.string.subject_is_required)
            showToast(message)
            return
        }

        val message = findViewById<EditText>(R.id.message_text).text.toString().trim()
        if (message.isEmpty()) {
            val message = resources.getString(R.string.message_is_required)
            showToast(message)
            return
        }


        // The loading view stays up until the success or error callback dismisses it.
        showLoading()
        // Fields are read again from the views. The arguments go in the order name, email, phone,
        // subject, message, which is not the order they are checked in.
        disposable = ApiService.create().connectUs(
                findViewById<EditText>(R.id.name_text).text.toString().trim(),
                findViewById<EditText>(R.id.email_text).text.toString().trim(),
            findViewById<EditText>(R.id.phone_text).text.toString().trim(),
                findViewById<EditText>(R.id.subject_text).text.toString().trim(),
            findViewById<EditText>(R.id.message_text).text.toString().trim(),
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { response ->
                    if (response.message.equals("success",true)){
                        // A reply counts as success when its message equals "success", ignoring
                        // case. Only then is the form cleared.
                        var message = resources.getString(R.string.message_send_successful)
                        showToast(
                            message,
                            ToastableType.Success
                        )

                        // Clearing all five fields leaves the form empty for the next message.
                        findViewById<EditText>(R.id.name_text).setText("")
                        findViewById<EditText>(R.id.phone_text).setText("")
                        findViewById<EditText>(R.id.email_text).setText("")
                        findViewById<EditText>(R.id.subject_text).setText("")
                        findViewById<EditText>(R.id.message_text).setText("")

                    }
                    else{
                        // This compare is case-sensitive, so only the exact text
                        // "validation_error" gets the validation toast. Any other unsuccessful
                        // reply shows the no-internet message.
                        if (response.errors.global.equals("validation_error",false)){
                            var message = resources.getString(R.string.validation_error)
                            showToast(message)
                        }
                        else{
                            var message = resources.getString(R.string.noInternet)
                            showToast(message)
                        }
                    }

                    // Both outcomes of a reply dismiss the loading view and dispose the
                    // subscription.
                    dissmisLoading()
                    disposable?.dispose()

                },
                { error ->
                    var message = resources.getString(R.string.noInternet)
                    // Any error from the request shows the no-internet message and then ends
                    // loading just like a reply does.
                    showToast(message)

                    dissmisLoading()
                    disposable?.dispose()
                })
    }




    // A request still running when the screen closes is dropped with it.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }
}

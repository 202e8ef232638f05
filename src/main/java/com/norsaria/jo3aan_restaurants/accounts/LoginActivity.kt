/*
 * Signs a user in with a country code, phone and password, and on success stores the session in
 * Hawk and opens the main screen. A tap on the login button checks that both fields are filled,
 * builds a LoginModel, and posts it through ApiService on an IO thread. The reply is handled on
 * the main thread: success saves the token, user and branch, while each known global error code
 * shows its own message. Both callbacks of the request dismiss the loading indicator, and the
 * subscription is disposed in onDestroy.
 */
package com.norsaria.jo3aan_restaurants.accounts

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginModel
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.norsaria.jo3aan_restaurants.main.pager.PageActivity
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.loadFont
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LoginActivity : AppCompatActivity() {

    /**
     * Holds the pending login request so onDestroy can cancel it.
     */
    private var disposable: Disposable? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting FULLSCREEN as both flag and mask hides the status bar for this screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_login)
        setStatusBarColor(this, R.color.colorPrimary)
        initViews()
    }

    /**
     * The event is always passed on to super, so a tap outside a field both hides the keyboard and
     * reaches its target.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun initViews() {

        findViewById<TextView>(R.id.terms).setOnClickListener {
            val bundle = Bundle().apply {
                putString("PageId", "12")
            }
            val intent = Intent(this, PageActivity::class.java)
            // Clears any flags, so the page opens as a normal activity on top of the login screen.
            intent.flags = 0
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // The font folder follows the language, so "ar" gives the path "font-ar/effra_std_rg.ttf".
        val lang = Hawk.get("Lang", "ar")
        findViewById<TextInputLayout>(R.id.passwordInput).loadFont("font-$lang/effra_std_rg.ttf")

        findViewById<Button>(R.id.login).setOnClickListener {
            val phone = findViewById<TextInputEditText>(R.id.phone).text.toString()
            val password = findViewById<TextInputEditText>(R.id.password).text.toString()
            // The country code is not checked, only the phone and password fields.
            if (phone.isNotEmpty() && password.isNotEmpty()) {
                // The phone number is sent with the code in brackets, for example code "+1" and
                // phone "5551234" gives "(+1) 5551234".
                login(
                    LoginModel(
                        "(${findViewById<EditText>(R.id.countryCode).text}) $phone",
                        password
                    )
                )
            } else {
                showToast(this, resources.getString(R.string.allFieldsAreRequired), ToastableType.Warning)
            }
        }
    }

    /**
     * Hides the keyboard and shows the loading indicator before the request starts, and the
     * callbacks below dismiss it.
     */
    private fun login(loginModel: LoginModel) {
        hideKeyboard(this)
        showLoading(this)

        disposable = ApiService.create().login(loginModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->
                when {
                    (result.message.equals("success", ignoreCase = false)) -> {
                        val token = result.data?.user?.token

                        // Other requests read the token with the "bearer " prefix already
                        // attached.
                        Hawk.put("Token", "bearer $token")
                        // The user and the branch are saved as JSON strings.
                        Hawk.put("User", Gson().toJson(result.data?.user))
                        Hawk.put("Branch", Gson().toJson(result.data?.branch))
                        // finishAffinity clears this task's back stack, so Back from MainActivity
                        // cannot return to the login screen.
                        finishAffinity()
                        startActivity(Intent(this, MainActivity::class.java))
                        animateStart(this)
                    }
                    (result.errors?.global.equals("account_does_not_exist")) -> {
                        showToast(this, resources.getString(R.string.account_does_not_exist))
                    }
                    (result.errors?.global.equals("password_is_not_correct")) -> {
                        showToast(this, resources.getString(R.string.password_is_not_correct))
                    }
                    (result.errors?.global.equals("account_pending_verification")) -> {
                        showToast(this, resources.getString(R.string.account_pending_verification))
                    }
                    (result.errors?.global.equals("account_pending_approval")) -> {
                        showToast(this, resources.getString(R.string.account_pending_approval))
                    }
                    (result.errors?.global.equals("account_is_not_valid_for_this_app")) -> {
                        showToast(this, resources.getString(R.string.account_is_not_valid_for_this_app))
                    }
                    else -> {
                        showToast(this, resources.getString(R.string.someError))
                    }
                }
                // Runs after every branch, including success, where the activity is already
                // finishing.
                dissmisLoading(this)
            }, {
                // Every failure of the request, not only a lost connection, shows the no-internet
                // message.
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a late reply from touching the destroyed activity.
        disposable?.dispose()
    }
}

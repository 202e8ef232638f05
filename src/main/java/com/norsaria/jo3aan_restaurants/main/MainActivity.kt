/*
 * Serves as the home screen of a restaurant branch app. On create it registers the push token with
 * the server, then builds the screen from the branch JSON kept in Hawk under "Branch". getData
 * loads the branch's online state from the server into updatedBranch, and the online switch's
 * listener checks that copy to decide whether updateStatus must be sent. updateStatus puts the
 * switch back when the server refuses or cannot be reached. Drawer entries highlight themselves
 * through clearBg and then open other screens; a language change restarts the app from
 * SplashActivity, and logout clears storage after the server confirms it.
 */
package com.norsaria.jo3aan_restaurants.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.main.notifications.NotificationsActivity
import com.norsaria.jo3aan_restaurants.App
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult.Data.Branch
import com.norsaria.jo3aan_restaurants.connectUs.ConnectUsActivity
import com.norsaria.jo3aan_restaurants.main.delivery_man.DeliveryManActivity
import com.norsaria.jo3aan_restaurants.main.joaan_delivery.JoaanDriverActivity
import com.norsaria.jo3aan_restaurants.main.menu.MenuActivity
import com.norsaria.jo3aan_restaurants.main.notifications.modal.SendNotificationModel
import com.norsaria.jo3aan_restaurants.main.orders.OrdersActivity
import com.norsaria.jo3aan_restaurants.main.pager.PageActivity
import com.norsaria.jo3aan_restaurants.main.profile.CoveringAreasActivity
import com.norsaria.jo3aan_restaurants.main.profile.ProfileActivity
import com.norsaria.jo3aan_restaurants.main.profile.modal.ProfileModal
import com.norsaria.jo3aan_restaurants.main.reviews.ReviewsActivity
import com.norsaria.jo3aan_restaurants.main.statistics.StatisticsActivity
import com.norsaria.jo3aan_restaurants.main.web.WebActivity
import com.norsaria.jo3aan_restaurants.splash.SplashActivity
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.loadImage
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import com.yariksoffice.lingver.Lingver
import com.zoho.deskportalsdk.android.network.DeskProfileResponse
import com.zoho.deskportalsdk.android.util.DeskUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Branch parsed from the Hawk "Branch" JSON in initViews. It supplies the id used in every
    // request, the ratings, the title, the logo and the phone number. It stays null until
    // initViews runs, and every use reads it through ?.
    private var branch: Branch? = null
    // Server copy of the branch from getData. Its online field ("1" or "0") is the last state
    // known to match the server. The switch listener sends an update only when the new switch
    // state differs from it. While it is null, as before getData succeeds, toggling the switch
    // sends nothing.
    private var updatedBranch: ProfileModal.Data.Branch? =
        null

    // Wraps the base context with LocaleManager's locale so resources resolve in the stored
    // language before any view is inflated.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleManager.setLocale(
                newBase
            )
        )
    }

    // The lint suppression covers the ANDROID_ID read in sendNotification, which runs from here.
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen is set before setContentView so the layout is measured without the status
        // bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_main)
        setStatusBarColor(this, R.color.colorPrimary)

        // With no stored token, the instance ID is requested from Firebase asynchronously, then
        // stored and sent from the callback. Otherwise the stored token is sent at once. Because
        // sendNotification empties the stored token after the server accepts it, the next launch
        // asks Firebase again. A token the server did not accept stays stored and is resent.
        if (Hawk.get<String>("FCMTOKEN", "").isNullOrEmpty()) {
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // On a failed Firebase task nothing is stored or sent, so the next launch
                        // makes a new request.
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val refreshedToken = task.result?.token ?: return@OnCompleteListener
                    Hawk.put("FCMTOKEN", refreshedToken)
                    sendNotification(refreshedToken)
                })
        } else {
            // The !! holds because this branch runs only when the stored value is neither null nor
            // empty.
            sendNotification(Hawk.get("FCMTOKEN", "")!!)
        }
        // initViews does not wait for the token callback, so the screen and the token upload
        // proceed independently.
        initViews()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the stored locale after a configuration change so this activity keeps the
        // chosen language.
        LocaleManager.setLocale(this);
    }

    // On a finger-down outside the focused EditText, focus is cleared and the keyboard is hidden.
    // super is still called in every case, so the tap also reaches the view under it.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                // The global visible rect is in screen coordinates, which matches rawX and rawY.
                // getX and getY would be relative to the view.
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)

                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // Resets all seven drawer entries to a white background with black text. Each drawer click
    // handler calls this first and then paints only itself with rounded_accent, so at most one
    // entry is highlighted at a time.
    fun clearBg() {
        findViewById<LinearLayout>(R.id.aboutApp).background =
            ResourcesCompat.getDrawable(resources, android.R.color.white, null)
        findViewById<TextView>(R.id.aboutAppText).setTextColor(resources.getColor(android.R.color.black))
        findViewById<LinearLayout>(R.id.privacyPolicy).background =
            resources.getDrawable(android.R.color.white)
        findViewById<TextView>(R.id.privacyPolicyText).setTextColor(resources.getColor(android.R.color.black))
        findViewById<LinearLayout>(R.id.contactUs).background =
            resources.getDrawable(android.R.color.white)
        findViewById<TextView>(R.id.contactUsText).setTextColor(resources.getColor(android.R.color.black))
        findViewById<LinearLayout>(R.id.contactApp).background =
            resources.getDrawable(android.R.color.white)
        findViewById<TextView>(R.id.contactAppText).setTextColor(resources.getColor(android.R.color.black))
        findViewById<LinearLayout>(R.id.language).background =
            resources.getDrawable(android.R.color.white)
        findViewById<TextView>(R.id.language_text).setTextColor(resources.getColor(android.R.color.black))
        findViewById<LinearLayout>(R.id.logout).background =
            resources.getDrawable(android.R.color.white)
        findViewById<TextView>(R.id.logoutText).setTextColor(resources.getColor(android.R.color.black))
        findViewById<TextView>(R.id.callService).background =
            resources.getDrawable(android.R.color.white)
        findViewById<TextView>(R.id.callService).setTextColor(resources.getColor(android.R.color.black))
    }

    // Loads the branch from the server and mirrors its online state on the switch. updatedBranch
    // is assigned before isChecked changes, so the switch listener sees matching values and sends
    // no update. For example, a server "1" with the switch off: the listener runs with isChecked
    // true, updatedBranch.online is already "1", so updateStatus is skipped.
    private fun getData() {
        showLoading(this)
        Log.d("Branch ID", branch?.id.toString())
        // Declared before subscribe so both callbacks can dispose the subscription. Results arrive
        // on the main thread after the assignment.
        var disposable: Disposable? = null

        disposable = ApiService.create()
            .getRestaurantDetails("restaurants/get_branch?branch_id=${branch?.id}")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ it ->
                if (it.message.equals("success")) {
                    updatedBranch = it.data?.branch

                    sw_am_online.isChecked = updatedBranch?.online == "1"
                    if (updatedBranch?.online == "1") {
                        tv_am_online.text = resources.getString(R.string.Online)
                    } else {
                        tv_am_online.text = resources.getString(R.string.offline)
                    }
                } else {
                    // On a non-success reply the previous switch state and updatedBranch stay as
                    // they were.
                    showToast(this@MainActivity, resources.getString(R.string.someError))
                }
                disposable?.dispose()
                dissmisLoading(this)

            }, {
                // Network or parsing errors end here: a no-internet toast, with the loading
                // indicator dismissed on this path too.
                Log.e("Error", it.message.toString())
                disposable?.dispose()
                showToast(this@MainActivity, resources.getString(R.string.noInternet))
                dissmisLoading(this)
            })
    }

    // Sends the switch's current position (1 for checked, 0 for unchecked) for this branch. It is
    // called from the switch listener after the switch has already moved, so the value is the new
    // state the user asked for.
    private fun updateStatus() {
        var disposable: Disposable? = null
        showLoading(this)
        val online: Int = if (sw_am_online.isChecked) 1 else 0
        disposable = ApiService.create()
            .updateStatus(online, branch?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ it ->
                if (it.message.equals("success", true)) {
                    showToast(
                        this@MainActivity,
                        resources.getString(R.string.update_success),
                        ToastableType.Success
                    )
                    dissmisLoading(this)
                    disposable?.dispose()
                } else {
                    // The five token or account errors all log the user out, validation_error gets
                    // its own message and anything else gets a generic one. The switch is reverted
                    // afterwards in every one of these cases.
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
                            showToast(this@MainActivity, resources.getString(R.string.validation_error))
                        }
                        else -> {
                            showToast(this@MainActivity, resources.getString(R.string.someError))
                        }
                    }
                    // The server kept the old state: the stored value goes back first, so the
                    // switch's listener sends nothing when the switch follows it.
                    updatedBranch?.online = if (online == 1) "0" else "1"
                    sw_am_online.isChecked = online == 0
                    dissmisLoading(this)
                    disposable?.dispose()
                }

            }) {
                Log.e("ERROR: ", it.message.toString())
                // A failed request reverts the switch in the same order as a refused one: the
                // stored value first, then the switch.
                updatedBranch?.online = if (online == 1) "0" else "1"
                sw_am_online.isChecked = online == 0
                showToast(this@MainActivity, resources.getString(R.string.noInternet))
                dissmisLoading(this)
                disposable?.dispose()
            }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        // Gson parses the stored branch JSON on each call, so the screen reflects whatever
        // LoginActivity or the profile screens last saved.
        branch = Gson().fromJson(Hawk.get("Branch", ""), Branch::class.java)

        // The numbers are written first, so the "0.0" branches below can replace them with "-".
        tv_fwr_taste_number.text = branch?.food_rating
        tv_fwr_service_number.text = branch?.service_rating

        tv_fwr_speed_number.text = branch?.speed_rating

        // Each rating is coloured the same way. The exact string "0.0" means unrated and shows
        // gray with "-". Otherwise the string is parsed with toFloat, which needs a numeric value:
        // up to 5.0 is red, up to 7.9 is accent and anything higher is green. For example, "6.5"
        // becomes accent and "8.0" green. A null rating falls back to 0f and is shown red.
        if (branch?.speed_rating == "0.0") {
            tv_fwr_speed_title.setTextColor(ContextCompat.getColor(this, R.color.gray))
            tv_fwr_speed_number.setTextColor(ContextCompat.getColor(this, R.color.gray))
            tv_fwr_speed_number.text = "-"
        } else if ((branch?.speed_rating?.toFloat() ?: 0f) <= 5.0f) {
            tv_fwr_speed_title.setTextColor(ContextCompat.getColor(this, R.color.redColor))
            tv_fwr_speed_number.setTextColor(ContextCompat.getColor(this, R.color.redColor))
        } else if ((branch?.speed_rating?.toFloat() ?: 0f) <= 7.9f) {
            tv_fwr_speed_title.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            tv_fwr_speed_number.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        } else {
            tv_fwr_speed_title.setTextColor(ContextCompat.getColor(this, R.color.newGreenColor))
            tv_fwr_speed_number.setTextColor(ContextCompat.getColor(this, R.color.newGreenColor))
        }

        // Same thresholds as the speed rating, applied to the service rating.
        if (branch?.service_rating == "0.0") {
            tv_fwr_service_title.setTextColor(ContextCompat.getColor(this, R.color.gray))
            tv_fwr_service_number.setTextColor(ContextCompat.getColor(this, R.color.gray))
            tv_fwr_service_number.text = "-"
        } else if ((branch?.service_rating?.toFloat() ?: 0f) <= 5.0f) {
            tv_fwr_service_title.setTextColor(ContextCompat.getColor(this, R.color.redColor))
            tv_fwr_service_number.setTextColor(ContextCompat.getColor(this, R.color.redColor))
        } else if ((branch?.service_rating?.toFloat() ?: 0f) <= 7.9f) {
            tv_fwr_service_title.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            tv_fwr_service_number.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        } else {
            tv_fwr_service_title.setTextColor(ContextCompat.getColor(this, R.color.newGreenColor))
            tv_fwr_service_number.setTextColor(ContextCompat.getColor(this, R.color.newGreenColor))
        }


        // Same thresholds again, applied to the taste rating.
        if (branch?.food_rating == "0.0") {
            tv_fwr_taste_title.setTextColor(ContextCompat.getColor(this, R.color.gray))
            tv_fwr_taste_number.setTextColor(ContextCompat.getColor(this, R.color.gray))
            tv_fwr_taste_number.text = "-"
        } else if ((branch?.food_rating?.toFloat() ?: 0f) <= 5.0f) {
            tv_fwr_taste_title.setTextColor(ContextCompat.getColor(this, R.color.redColor))
            tv_fwr_taste_number.setTextColor(ContextCompat.getColor(this, R.color.redColor))
        } else if ((branch?.food_rating?.toFloat() ?: 0f) <= 7.9f) {
            tv_fwr_taste_title.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            tv_fwr_taste_number.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        } else {
            tv_fwr_taste_title.setTextColor(ContextCompat.getColor(this, R.color.newGreenColor))
            tv_fwr_taste_number.setTextColor(ContextCompat.getColor(this, R.color.newGreenColor))
        }

        // The online state arrives asynchronously. Until getData finishes, updatedBranch is null
        // and the switch listener sends nothing.
        getData()
        loadImage(image, branch?.logo, R.drawable.splash)
        loadImage(imageNav, branch?.logo, R.drawable.splash)
        branchName.text = branch?.title
        restaurant_name.text = branch?.title
        loadImage(restaurant_image, branch?.logo, R.drawable.splash)
        // Category titles are joined with " - ". For example, titles "Pizza" and "Burgers" give
        // "Pizza - Burgers".
        categories.text = branch?.categories?.map { it?.title }?.joinToString(" - ")
        branchNameNav.text = branch?.title
        versionText.text = "${resources.getString(R.string.version_no)} 0.1.0"
        // The overall rating string is parsed to a float for the RatingBar; a null rating shows as
        // 0 stars.
        rating.rating = branch?.rating?.toFloat() ?: 0f
        ratingNav.rating = branch?.rating?.toFloat() ?: 0f
        Comments.setOnClickListener {
            startActivity(Intent(this, ReviewsActivity::class.java))
            animateStart(this)
        }
        profile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            animateStart(this)

        }
        // START is relative to layout direction, so under Arabic the drawer opens from the right.
        showMenu.setOnClickListener { drawer_layout.openDrawer(Gravity.START) }
        my_profile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            animateStart(this)
        }
        member_button.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            animateStart(this)

        }

        /**
         * [Covering Areas]
         */

        iv_am_show_cover_area.setOnClickListener {

            val intent = Intent(this, CoveringAreasActivity::class.java)
            startActivity(intent)
        }

        contactApp.setOnClickListener {
            clearBg()
            findViewById<LinearLayout>(R.id.contactApp).background =
                resources.getDrawable(R.drawable.rounded_accent)
            findViewById<TextView>(R.id.contactAppText).setTextColor(resources.getColor(android.R.color.white))
            // PageActivity chooses its content from the "PageId" string extra. contactApp,
            // aboutApp and privacyPolicy each pass a different id. Setting flags to 0 starts the
            // page with no launch flags.
            val bundle = Bundle()
            bundle.putString("PageId", "12")
            val intent = Intent(this, PageActivity::class.java)
            intent.flags = 0
            intent.putExtras(bundle)
            startActivity(intent)
        }
        aboutApp.setOnClickListener {
            clearBg()
            findViewById<LinearLayout>(R.id.aboutApp).background =
                resources.getDrawable(R.drawable.rounded_accent)
            findViewById<TextView>(R.id.aboutAppText).setTextColor(resources.getColor(android.R.color.white))
            val bundle = Bundle()
            bundle.putString("PageId", "2")
            val intent = Intent(this, PageActivity::class.java)
            intent.flags = 0
            intent.putExtras(bundle)
            startActivity(intent)
        }
        language.setOnClickListener {
            clearBg()
            findViewById<LinearLayout>(R.id.language).background =
                resources.getDrawable(R.drawable.rounded_accent)
            findViewById<TextView>(R.id.language_text).setTextColor(resources.getColor(android.R.color.white))
            // The drawer closes before the language dialog opens; that dialog's reveal animation
            // starts from this entry.
            drawer_layout.closeDrawers()
            changeLanguage()
        }
        privacyPolicy.setOnClickListener {
            clearBg()
            findViewById<LinearLayout>(R.id.privacyPolicy).background =
                resources.getDrawable(R.drawable.rounded_accent)
            findViewById<TextView>(R.id.privacyPolicyText).setTextColor(resources.getColor(android.R.color.white))
            val bundle = Bundle()
            bundle.putString("PageId", "3")
            val intent = Intent(this, PageActivity::class.java)
            intent.flags = 0
            intent.putExtras(bundle)
            startActivity(intent)
        }
        contactUs.setOnClickListener {
            clearBg()
            findViewById<LinearLayout>(R.id.contactUs).background =
                resources.getDrawable(R.drawable.rounded_accent)
            findViewById<TextView>(R.id.contactUsText).setTextColor(resources.getColor(android.R.color.white))
            startActivity(Intent(this, ConnectUsActivity::class.java))
            animateStart(this)
        }

        logout.setOnClickListener {

            // The highlight and the logout request happen only after the user confirms in the
            // dialog.
            confirmationDialog(findViewById(R.id.logout)) {
                clearBg()
                findViewById<LinearLayout>(R.id.logout).background =
                    resources.getDrawable(R.drawable.rounded_accent)
                findViewById<TextView>(R.id.logoutText).setTextColor(resources.getColor(android.R.color.white))
                logout()
            }
        }

        menuBtn.setOnClickListener {
            startActivity(Intent(this, MenuActivity::class.java))
            animateStart(this)
        }
        delivaryMan.setOnClickListener {
            startActivity(Intent(this, DeliveryManActivity::class.java))
            animateStart(this)
        }
        orders.setOnClickListener {
            // The Hawk flag is written before the activity starts, so it is already in storage
            // when OrdersActivity is created.
            Hawk.put("refreshOrders", "1")
            startActivity(Intent(this, OrdersActivity::class.java).putExtra("alarm", "false"))
            animateStart(this)
        }
        notifications.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
            animateStart(this)
        }
        reservation.setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java))
            animateStart(this)
        }
        statistics.setOnClickListener {
            startActivity(Intent(this, StatisticsActivity::class.java))
            animateStart(this)
        }
        callService.setOnClickListener {
            clearBg()
            findViewById<TextView>(R.id.callService).background =
                resources.getDrawable(R.drawable.rounded_accent)
            findViewById<TextView>(R.id.callService).setTextColor(resources.getColor(android.R.color.white))
            // ACTION_DIAL only opens the dialer with the number filled in. It places no call, so
            // no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:+905550000000")
            startActivity(intent)
        }

        // Fires for user taps and for programmatic isChecked changes alike; comparing with
        // updatedBranch tells them apart. For example, with the server state "1" and the user
        // turning the switch off: isChecked is false, online is still "1", so updateStatus sends
        // 0; then online becomes "0" and the label reads offline.
        sw_am_online.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                if (updatedBranch?.online == "0") {
                    updateStatus()
                }
                updatedBranch?.online = "1"
                tv_am_online.text = resources.getString(R.string.Online)

            } else {
                if (updatedBranch?.online == "1") {
                    updateStatus()
                }
                updatedBranch?.online = "0"
                tv_am_online.text = resources.getString(R.string.offline)

            }

        }

        // The guest user and the chat profile both get the branch title and phone before
        // startLiveChat, so the chat opens under the branch's name.
        fab_am_chat.setOnClickListener {
            var deskUser = DeskUser()

            deskUser.name = branch?.title
            deskUser.phone = branch?.phone_number

            App.deskInstance.setGuestUserDetails(deskUser)

            var chatProfile = DeskProfileResponse()
            chatProfile.fullName = deskUser.name
            chatProfile.phone = deskUser.phone
            App.deskInstance.setChatUserName(chatProfile)
            App.deskInstance.startLiveChat()
        }

        Joaan_driver.setOnClickListener {
            startActivity(Intent(this, JoaanDriverActivity::class.java))
            animateStart(this)

        }
    }

    // Shows a three-option language dialog. Choosing a language other than the current one
    // dismisses the dialog, stores it in Hawk "Lang", sets it in Lingver and restarts from the
    // splash with the context LocaleManager returns. Choosing the current language does nothing
    // and leaves the dialog open.
    private fun changeLanguage() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_change_language, null)
        dialogBuilder.setView(dialogView)
        // change language
        val alertDialog = dialogBuilder.create()

        // The window feature must be requested before show, which comes last in this method.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        fun arabic() {
            if (LocaleManager.getLanguage(this) != "ar") {
                alertDialog.dismiss()
                Hawk.put("Lang", "ar")
                Lingver.getInstance().setLocale(this, "ar")
                restartApp(LocaleManager.setNewLocale(this, "ar"))
            }
        }

        fun english() {
            if (LocaleManager.getLanguage(this) != "en") {
                alertDialog.dismiss()
                Hawk.put("Lang", "en")
                Lingver.getInstance().setLocale(this, "en")
                restartApp(LocaleManager.setNewLocale(this, "en"))
            }
        }

        fun turkey() {
            if (LocaleManager.getLanguage(this) != "tr") {
                alertDialog.dismiss()
                Hawk.put("Lang", "tr")
                Lingver.getInstance().setLocale(this, "tr")
                restartApp(LocaleManager.setNewLocale(this, "tr"))
            }
        }

        val arabic = dialogView.findViewById<RadioButton>(R.id.arabic)
        val english = dialogView.findViewById<RadioButton>(R.id.english)
        val turkey = dialogView.findViewById<RadioButton>(R.id.turkey)
        // check the language
        var language = LocaleManager.getLanguage(this)
        // An empty language is treated as English. Any code other than "en" or "ar" marks the
        // Turkish option.
        if (language == "") {
            language = "en"
        }
        if (language == "en") {
            english.isChecked = true
            english.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        } else if (language == "ar") {
            arabic.isChecked = true
            arabic.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        } else {
            turkey.isChecked = true
            turkey.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        }


        arabic.setOnClickListener {
            arabic()
        }
        english.setOnClickListener {
            english()
        }
        turkey.setOnClickListener {
            turkey()
        }
        // The dialog opens with a reveal animation anchored on the drawer's language entry.
        alertDialog.setOnShowListener {
            revealShow(this, findViewById<LinearLayout>(R.id.language), dialogView, true, null)
        }
        // Back plays the closing reveal with the dialog passed in and returns true, so the dialog
        // does not also handle Back on its own. Other keys return false and pass through.
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    this,
                    findViewById<LinearLayout>(R.id.language),
                    dialogView,
                    false,
                    alertDialog
                )
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
        alertDialog.show()

    }

    // FLAG_ACTIVITY_NEW_TASK together with CLEAR_TASK starts SplashActivity as the root of a fresh
    // task. Activities still in the old locale are removed from the back stack.
    private fun restartApp(context: Context?) {
        val intent = Intent(context, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context?.startActivity(intent)
    }

    // Logs out on the server first. Only a reply whose message equals "SUCCESS", ignoring case,
    // clears storage, closes this screen and opens LoginActivity. Any other reply shows the
    // server's global error, and a network failure shows the no-internet toast; in both cases the
    // user stays signed in.
    fun logout() {

        var disposable: Disposable? = null
        disposable = ApiService.create()
            .logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                if ((it.message?.toUpperCase() ?: "").equals("SUCCESS", true)) {
                    // deleteAll removes every Hawk key, including the "Branch", "Lang" and
                    // "FCMTOKEN" values this activity reads.
                    Hawk.deleteAll()
                    finish()
                    startActivity(Intent(this, LoginActivity::class.java))
                } else {
                    showToast(this, it.errors.global.toString())
                    disposable?.dispose()
                }
                disposable?.dispose()
            }, {
                disposable?.dispose()
                showToast(this, resources.getString(R.string.noInternet))
            })

    }

    // Shows the logout confirmation. Confirm plays the closing reveal and then runs result, while
    // cancel only plays the closing reveal. setCancelable(false) stops outside touches and the
    // default Back handling from dismissing the dialog, so Back goes through the key listener and
    // its animation instead.
    private fun confirmationDialog(view: View, result: () -> Unit) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            revealShow(this, view, dialogView, false, alertDialog)
            result()
        }

        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(this, view, dialogView, false, alertDialog)
        }

        alertDialog.setOnShowListener {
            revealShow(this, view, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this, view, dialogView, false, alertDialog)
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
        alertDialog.show()
    }

    // Reuses the logout dialog layout with the title and cancel button hidden and the body and
    // confirm text replaced. Confirm closes the dialog with the reveal animation and then runs
    // result.
    private fun newMarketDialog(view: View, result: () -> Unit) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.title).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.body).text = resources.getString(R.string.new_market_msg)
        dialogView.findViewById<Button>(R.id.confirm).text = resources.getString(R.string.watch_products)
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            revealShow(this, view, dialogView, false, alertDialog)
            result()
        }
        dialogView.findViewById<Button>(R.id.cancel).visibility = View.GONE
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(this, view, dialogView, false, alertDialog)
        }

        alertDialog.setOnShowListener {
            revealShow(this, view, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this, view, dialogView, false, alertDialog)
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
        alertDialog.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The transition animation is applied after super so it runs on the activity change that
        // super started.
        animateStart(this)
    }

    // Registers the push token with the server together with the platform "ANDROID", the device's
    // ANDROID_ID and the stored language, which defaults to "ar". On success the stored token is
    // emptied. If the server refuses, the token stays and is sent again on the next launch.
    // Network errors are ignored without a message.
    private fun sendNotification(refreshedToken: String) {
        var disposable:Disposable? = null
        val device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)

        disposable = ApiService.create()
            .setToken(SendNotificationModel(refreshedToken, "ANDROID", device_id, Hawk.get<String>("Lang", "ar")))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                if ((it.message?.toUpperCase() ?: "").equals("SUCCESS", true)) {
                    Hawk.put("FCMTOKEN", "")
                } else {
                    disposable?.dispose()
                }
                disposable?.dispose()
            }, {
                disposable?.dispose()
            })

    }
}

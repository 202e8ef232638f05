/*
 * Shows one order passed in as JSON and lets restaurant staff move it through its statuses by
 * calling the backend. onCreate inflates the layout and calls initViews, which parses the order
 * and the stored branch, fills the views and wires every button; initControlBtn then decides which
 * action buttons are visible from the order's status, order_type and driver. Each action sends a
 * request through ApiService with RxJava, working on the io scheduler and handing the result to
 * the main thread. A successful call runs a callback that updates the local order and calls
 * initControlBtn again, so the screen changes without reloading. The driver picker and the reject
 * dialog fill their lists from paged or one-shot requests, and the session error codes send the
 * user to logout.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.MapsActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DeliveryManResult
import com.norsaria.jo3aan_restaurants.main.orders.delivery_man.DeliveryManForSelectAdapter
import com.norsaria.jo3aan_restaurants.main.orders.model.AcceptRejectModel
import com.norsaria.jo3aan_restaurants.main.orders.model.AssignDriverModel
import com.norsaria.jo3aan_restaurants.main.orders.model.CancellationReason
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal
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

import kotlinx.android.synthetic.main.activity_order_details.*

class OrderDetailsActivity : AppCompatActivity() {

    // Shared by changeStatus, assign_driver, getDelivarryMan and getData.
    // Each success or error callback disposes whatever is stored here when it runs.
    private var disposable: Disposable? = null
    // Default preferences of the app, used here only to reset the stored alarmCount when the
    // screen opens.
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    // Parsed from the "Order" extra in initViews. After a successful request its status, driver or
    // declined_reason is changed in place, so that initControlBtn shows the buttons for the new
    // state.
    internal var order: OrderModal.Data.Order? = null
    // Read from the Hawk "Branch" entry as JSON. Its id is placed in the drivers query, and the
    // string template writes "null" there when branch is null.
    private var branch: LoginResult.Data.Branch? = null
    // Created by initRejectRecycler. Until then it is null, and the ?. call in getData skips the
    // refresh.
    private var cancellationReasonAdapter: CancellationReasonAdapter? = null
    // Backing list handed to CancellationReasonAdapter. getData replaces its contents, and the
    // click callback changes each item's checked flag.
    private val dataCancellationReason = mutableListOf<CancellationReason.Data.Content>()
    // Id of the picked cancellation reason, as text. The adapter's click callback sets it, and the
    // reject confirm button sends it.
    private var cancellationReason = ""
    // Wraps the base context through LocaleManager before the activity uses it, so resources and
    // inflated layouts resolve in the app's chosen language.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    // Applies the LocaleManager setting again whenever this activity receives a configuration
    // change. The returned value is not used.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this);
    }

    // setContentView must run before initViews, because the synthetic view properties look up
    // views in the inflated activity_order_details layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen is requested before the content view is set, so the layout is laid out
        // without the status bar area.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        editor = sharedPreferences.edit()
        editor.apply()
        // Opening an order's details writes 0 to alarmCount. apply stores it asynchronously.
        editor.putInt("alarmCount", 0)
        editor.apply()
        setContentView(R.layout.activity_order_details)
        setStatusBarColor(this, R.color.colorPrimary)
        initViews()
    }

    // A tap that lands outside the EditText holding focus clears that focus and hides the
    // keyboard. getGlobalVisibleRect and rawX/rawY both use screen coordinates, so they can be
    // compared directly. The event always goes on to super, so the tapped view still gets it.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = android.graphics.Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // Hides all seven action buttons, then shows at most one group, picked by the first branch
    // that matches. PENDING shows accept and reject. PREPARING with TAKEAWAY shows changeState.
    // PREPARING with DELIVERY and no driver shows select_driver. ON_THE_WAY with DELIVERY shows
    // the delivered button. READY with TAKEAWAY shows delivery and not_delivery. Example: a
    // PREPARING DELIVERY order shows select_driver, and once a driver is set it shows
    // btn_aod_delivered. Any other combination, such as a REST_DELIVERY order past PENDING, shows
    // no action button.
    internal fun initControlBtn() {
        accept.visibility = View.GONE
        reject.visibility = View.GONE
        changeState.visibility = View.GONE
        select_driver.visibility = View.GONE
        delivery.visibility = View.GONE
        not_delivery.visibility = View.GONE
        btn_aod_delivered.visibility = View.GONE
        val orderStatus = order?.status
        val deliveryType = order?.order_type
        // The order of these branches matters, because each PREPARING case is separated from the
        // others only by its type and driver condition.
        if (orderStatus == "PENDING") {
            accept.visibility = View.VISIBLE
            reject.visibility = View.VISIBLE
        } else if (orderStatus == "PREPARING" && deliveryType == "TAKEAWAY") {
            changeState.visibility = View.VISIBLE
        } else if (orderStatus == "PREPARING" && deliveryType == "DELIVERY" && order?.driver == null) {
            select_driver.visibility = View.VISIBLE
        } else if (orderStatus == "ON_THE_WAY" && deliveryType == "DELIVERY") {
            btn_aod_delivered.visibility = View.VISIBLE
        } else if (orderStatus == "READY" && deliveryType == "TAKEAWAY") {
            delivery.visibility = View.VISIBLE
            not_delivery.visibility = View.VISIBLE
        } else if (orderStatus == "PREPARING" && deliveryType == "DELIVERY" && order?.driver != null) {
            btn_aod_delivered.visibility = View.VISIBLE
        }
        // The flag is compared as the exact string "1"; any other value, or null, hides the label.
        if (order?.special_flag == "1") {

            tv_aod_special_flag.apply {
                text = order?.special_flag_text
            }
            tv_aod_special_flag.visibility = View.VISIBLE

        } else {
            tv_aod_special_flag.visibility = View.GONE
        }


    }


    // Set from more_available == "1" on each successful drivers page. The scroll callback asks for
    // the next page only while it is true.
    private var canLoadMore = false

    // Parses the order and branch first, because every later line reads them. It then fills the
    // text, hides or shows the optional sections and wires the listeners. The button states come
    // from initControlBtn, and the dish list is set up last.
    private fun initViews() {
        // When the stored language is "ar", which is also the default when nothing is stored, the
        // share icon is mirrored horizontally.
        if (Hawk.get("Lang", "ar") == "ar") {
            iv_aod_share.rotationY = 180F
        }
        // If the "Order" extra is missing, Gson returns null for a null string. Every later read
        // then goes through ?. and shows null-derived text.
        order = Gson().fromJson(intent.getStringExtra("Order"), OrderModal.Data.Order::class.java)
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)


        // Amounts are shown as the server's strings followed by " TL". No formatting or rounding
        // is applied.
        cost.text = order?.price + " TL"
        tv_aod_order_number.text = order?.code
        tv_aod_delivery.text = order?.delivery_fee + " TL"
        val deliveryFee = order?.delivery_fee?.toDouble() ?: 0.0
        tv_aod_total.text = ((order?.price?.toDouble()?: 0.0) + deliveryFee).toString() + " TL"
        discount.text = order?.discount_method_amount + " TL"
        rest_discount.text = order?.discount + " TL"
        // The net total is the server's cost field. It is not computed from the amounts above.
        tv_aod_net_total.text =order?.cost + " TL"



        // Each discount section is shown only when its amount parses above 0. There is no else
        // branch, so otherwise it keeps the visibility set in the layout.
        if ((order?.discount_method_amount?.toDouble() ?: 0.0) > 0.0)
            discount_section.visibility  = View.VISIBLE

        if ((order?.discount?.toDouble() ?: 0.0) > 0.0)
            rest_discount_section.visibility  = View.VISIBLE


        // Must follow the two checks above, since it reads the visibility they just set. The net
        // total appears only when at least one discount is shown.
        if (discount_section.visibility == View.VISIBLE || rest_discount_section.visibility == View.VISIBLE)
            net_total_section.visibility  = View.VISIBLE

        // The count of dish entries in the order, not the sum of their quantities.
        number.text = order?.dishes?.size?.toString()
        name.text = order?.customer?.name
        date.text = order?.created_at
        phone.text = order?.customer?.phone_number
        // ACTION_DIAL opens the dialer with the number filled in. The user still places the call,
        // so no call permission is needed.
        phone.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${order?.customer?.phone_number}")
            startActivity(intent)
        }

        iv_aod_call.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${order?.customer?.phone_number}")
            startActivity(intent)
        }

        // Checks two package names in turn. getPackageInfo throws NameNotFoundException when a
        // package is absent, which moves on to the next check. Whichever is installed, the same
        // link with the customer's number is opened through ACTION_VIEW. When neither is
        // installed, only the not-installed toast is shown.
        iv_aod_whatsapp.setOnClickListener {
            try{
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                //Check if package exists or not. If not then code
                //in catch block will be called
                val intent =   Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://api.whatsapp.com/send?phone=${order?.customer?.phone_number}")
                startActivity(intent)
            }
            catch (e: PackageManager.NameNotFoundException) {
                try {
                    packageManager.getPackageInfo("com.whatsapp.w4b",
                        PackageManager.GET_ACTIVITIES)
                    //Check if package exists or not. If not then code
                    //in catch block will be called
                    val intent =  Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://api.whatsapp.com/send?phone=${order?.customer?.phone_number}")
                    startActivity(intent)


                }
                catch (e: PackageManager.NameNotFoundException) {

                    showToast(this, resources.getString(R.string.whatsapp_not_installed))
                    e.printStackTrace()
                }
            }
        }

        // Known payment codes are mapped to localized labels. Any other code is shown as it came
        // from the server.
        when (order?.payment_method) {
            "CASH" -> paid_type.text = resources.getString(R.string.cash)
            "BANKCARD" -> paid_type.text = resources.getString(R.string.credit)
            else -> paid_type.text = order?.payment_method
        }

        // Sets the status label and its color. A status not listed here leaves the label as the
        // layout defines it.
        when (order?.status) {

            "DELIVERED" -> {
                status.text = resources.getString(R.string.received)
                status.setTextColor(resources.getColor(android.R.color.black))
            }
            "ON_THE_WAY" -> {
                status.text = resources.getString(R.string.ON_THE_WAY)
                status.setTextColor(resources.getColor(android.R.color.black))
            }
            "PENDING" -> {
                status.text = resources.getString(R.string.PENDING)
                status.setTextColor(resources.getColor(android.R.color.black))
            }
            "READY" -> {
                status.text = resources.getString(R.string.READY)
                status.setTextColor(resources.getColor(R.color.green))
            }
            "NOT_DELIVERED" -> {
                status.text = resources.getString(R.string.NOT_DELIVERED)
                status.setTextColor(resources.getColor(android.R.color.black))
            }
            "CANCELED" -> {
                status.text = resources.getString(R.string.canceled)
                status.setTextColor(resources.getColor(R.color.red))
            }
            "DECLINED" -> {
                status.text = resources.getString(R.string.declined)
                status.setTextColor(resources.getColor(R.color.red))
            }
            "PREPARING" -> {
                status.text = resources.getString(R.string.PREPARING)
                status.setTextColor(resources.getColor(R.color.yellow))
            }


        }

        // Builds the address from its optional parts, and each part is added only when it is
        // non-empty. Example: address "Main St", building "3", floor "2", an empty apartment and
        // description "near park" give "Main St \n " then the building label and ":3", a comma,
        // the floor label and ":2", then " near park".
        if (order?.address == null) {
            address_section.visibility = View.GONE
        } else {
            address_section.visibility = View.VISIBLE
            val building =
                if (!order?.address?.building.isNullOrEmpty()) resources.getString(R.string.building) + ":" + order?.address?.building else ""
            val floor =
                if (!order?.address?.floor.isNullOrEmpty()) "," + resources.getString(R.string.floor) + ":" + order?.address?.floor else ""
            val apartment =
                if (!order?.address?.apartment.isNullOrEmpty()) "," + resources.getString(R.string.apartment) + ":" + order?.address?.apartment else ""
            val data = "$building$floor$apartment"

            address_text.text =
                order?.address?.address + " \n " + data + " " + order?.address?.address_description
        }

        if (order?.customer_notes.isNullOrEmpty()) {
            customer_section.visibility = View.GONE
        } else {
            customer_section.visibility = View.VISIBLE
            customer_note.text = order?.customer_notes
        }

        // The restaurant notes section is only ever made visible here. With no notes it keeps the
        // layout's visibility.
        if (!order?.restaurant_notes.isNullOrEmpty()) {
            restaurant_section.visibility = View.VISIBLE
            rest_note.text = order?.restaurant_notes
        }

        // Must run after the address block: for REST_DELIVERY it hides the address section again
        // and shows the customer data entered by the restaurant instead.
        when (order?.order_type) {

            "DELIVERY" -> {
                kind.text = resources.getString(R.string.delivery_kind)

            }
            "TAKEAWAY" -> kind.text = resources.getString(R.string.takeaway_kind)
            "REST_DELIVERY" -> {

                kind.text = resources.getString(R.string.rest_delivery)
                address_section.visibility = View.GONE
                cv_aod_rest_delivery_section.visibility = View.VISIBLE
                tv_aod_customer_name_from_rest.text = order?.customer_name_from_rest
                tv_aod_customer_mobile_from_rest.text = order?.customer_mobile_from_rest
                tv_aod_customer_address_from_rest.text = order?.customer_address_from_rest


            }
            else -> kind.text = order?.order_type
        }


        // Shows the order's due_date in the preparing-time field.
        tv_aod_preparing_time.text = order?.due_date
        // Passes the customer's name and coordinates to MapsActivity as strings. A null coordinate
        // is sent as the text "null", and flags are reset to 0 before starting.
        imgLocation.setOnClickListener {

            var bundle = Bundle()
            bundle.putString("customerName", order?.customer?.name)
            bundle.putString("longt", order?.address?.longitude.toString())
            bundle.putString("latt", order?.address?.latitude.toString())
            val mapsIntent = Intent(this, MapsActivity::class.java)
            mapsIntent.flags =0
            mapsIntent.putExtras(bundle)
            startActivity(mapsIntent)

            animateStart(this)
        }

        // Called before the listeners are set, so the buttons first match the status the order
        // arrived with.
        initControlBtn()
        back.setOnClickListener {
            finish()
            animateStart(this)
        }
        // Accepting asks first for notes and a preparing time, then sends status PREPARING. For
        // DELIVERY orders the driver dialog opens right after the accept request is sent, without
        // waiting for its response, so both run side by side.
        accept.setOnClickListener {
            showAccept(accept, { notes, time ->
                val model = AcceptRejectModel(order?.id, "PREPARING", notes, "", time)
                acceptOrRejectedOrder(model, {
                    showToast(this, resources.getString(R.string.order_has_been_accepted))
                    order?.status = "PREPARING"
                    status.text = resources.getString(R.string.PREPARING)
                    status.setTextColor(resources.getColor(R.color.yellow))
                    initControlBtn()
                })
                if (order?.order_type == "DELIVERY") {
                    showAcceptDialog(accept, model, {
                        showToast(this, resources.getString(R.string.order_has_been_accepted_driver))
                        status.text = resources.getString(R.string.ON_THE_WAY)
                        status.setTextColor(resources.getColor(android.R.color.black))
                        // Sets a non-null driver so that initControlBtn shows btn_aod_delivered
                        // instead of select_driver. order.status stays PREPARING while the label
                        // reads ON_THE_WAY, and initControlBtn covers that case with its last
                        // branch.
                        order?.driver = OrderModal.Data.Order.Driver(id = "ex")
                        initControlBtn()
                    })
                }
            })
        }

        // Opens the reject dialog, which also loads the cancellation reasons.
        reject.setOnClickListener {
            showRejectDialog()
        }

        // Marks the dishes as ready. On success the order becomes READY, which shows delivery and
        // not_delivery for takeaway orders.
        changeState.setOnClickListener {
            changeStatus(order?.id, {
                showToast(this, resources.getString(R.string.order_mark_as_ready))
                status.text = resources.getString(R.string.READY)
                status.setTextColor(resources.getColor(R.color.green))
                order?.status = "READY"
                initControlBtn()
            })
        }

        // Opens the driver picker for an order already in PREPARING. The model carries only the
        // order id, and the dialog animates from the accept button.
        select_driver.setOnClickListener {
            val model = AcceptRejectModel(order?.id)
            showAcceptDialog(accept, model, {
                status.text = resources.getString(R.string.ON_THE_WAY)
                status.setTextColor(resources.getColor(android.R.color.black))
                order?.driver = OrderModal.Data.Order.Driver(id = "ex")
                initControlBtn()
            })
        }

        // Marks a READY takeaway order as DELIVERED. The other control buttons then hide, since
        // initControlBtn has no branch for DELIVERED.
        delivery.setOnClickListener {
            changeDeliveryStatus("DELIVERED", {
                status.text = resources.getString(R.string.received)
                status.setTextColor(resources.getColor(android.R.color.black))
                order?.status = "DELIVERED"
                initControlBtn()
            })
        }

        // Marks a delivery order with a driver, or one ON_THE_WAY, as DELIVERED.
        btn_aod_delivered.setOnClickListener {
            changeDeliveryStatus("DELIVERED", {
                status.text = resources.getString(R.string.received)
                status.setTextColor(resources.getColor(android.R.color.black))
                order?.status = "DELIVERED"
                initControlBtn()
            })
        }

        // Records that a READY takeaway order was not delivered. No action button remains
        // afterwards.
        not_delivery.setOnClickListener {
            changeDeliveryStatus("NOT_DELIVERED", {
                status.text = resources.getString(R.string.NOT_DELIVERED)
                status.setTextColor(resources.getColor(android.R.color.black))
                order?.status = "NOT_DELIVERED"
                initControlBtn()
            })
        }

        // Sends the server-provided share_text as plain text to any app that handles ACTION_SEND.
        iv_aod_share.setOnClickListener {

            val sendIntent: Intent =  Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, order?.share_text)
                type = "text/plain"
            }

            startActivity(sendIntent)
        }


        // Sets up the dish list. This is the overload without parameters, separate from the driver
        // list's initRecycler(recycler).
        initRecycler()

    }
    // Page number for the drivers request. showAcceptDialog resets it to 1, the scroll callback
    // raises it, and a failed page lowers it again.
    private var currentPage = 1

    // Sends the new delivery status together with the order's payment method. It keeps its
    // disposable in a local variable rather than the shared field, so another request started
    // meanwhile cannot replace it. The loading indicator is shown first and dismissed at the end
    // of both the success and error callbacks.
    private fun changeDeliveryStatus(type: String, result: () -> Unit) {
        hideKeyboard(this)
        showLoading(this)
        var changeDisposable: Disposable? = null
        // order?.id.toString() yields the text "null" when there is no order or id.
        changeDisposable = ApiService.create().changeStatus(
            order?.id.toString(),
            type,
            order?.payment_method,
            ""
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ replay ->
                changeDisposable?.dispose()

                // Only a message exactly equal to "success" counts as success. Anything else,
                // including a null body field, goes to the error mapping.
                if (replay?.message == "success") {
                    result()
                } else {
                    // The five session-related codes log the user out. The other known codes show
                    // their own message, and any unknown code shows the generic error.
                    when (replay?.errors?.global) {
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
                                this,
                                resources.getString(R.string.validation_error)
                            )
                        }
                        "the_desired_status_is_either_already_selected_or_not_currently_valid" -> {
                            showToast(
                                this,
                                resources.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)
                            )
                        }
                        "you_do_not_have_permission_to_do_this" -> {
                            showToast(
                                this,
                                resources.getString(R.string.you_do_not_have_permission_to_do_this)
                            )
                        }
                        else -> {
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }
                    }
                }
                // Runs after every branch, including logout, which has already finished the
                // activity.
                dissmisLoading(this)
            }, { error ->
                changeDisposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    // Sends the order id as a query parameter in the path string given to mark_order_dishes_ready.
    // Unlike changeDeliveryStatus, it stores its subscription in the shared disposable field.
    private fun changeStatus(id: String?, result: () -> Unit) {
        hideKeyboard(this)
        showLoading(this)
        disposable = ApiService.create().mark_order_dishes_ready(
            "orders/mark_order_dishes_ready?order_id=$id"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ replay ->
                disposable?.dispose()

                if (replay?.message == "success") {
                    result()
                } else {
                    when (replay?.errors?.global) {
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
                                this,
                                resources.getString(R.string.validation_error)
                            )
                        }
                        "the_desired_status_is_either_already_selected_or_not_currently_valid" -> {
                            showToast(
                                this,
                                resources.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)
                            )
                        }
                        "you_do_not_have_permission_to_do_this" -> {
                            showToast(
                                this,
                                resources.getString(R.string.you_do_not_have_permission_to_do_this)
                            )
                        }
                        "order_type_is_not_suitable_for_this_status" -> {
                            showToast(
                                this,
                                resources.getString(R.string.order_type_is_not_suitable_for_this_status)
                            )
                        }
                        else -> {
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }
                    }
                }
                dissmisLoading(this)
            }, { error ->
                disposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    // Drivers shown in the picker, shared by reference with DeliveryManForSelectAdapter. Pages are
    // appended to it, and isSelected on each entry holds the user's choice.
    private val dataMan = mutableListOf<DeliveryManResult.Data.Driver>()
    // Builds the driver picker, resets the list and paging, binds the recycler and requests the
    // first page after showing. Confirm needs a selected driver and closes the dialog with the
    // reveal animation only after a successful assignment, then runs result. Cancel and the back
    // key only animate the dialog closed, and setCancelable(false) keeps outside taps from
    // dismissing it.
    private fun showAcceptDialog(
        btnAccept: View,
        model: AcceptRejectModel,
        result: () -> Unit
    ) {
        val builder =
            AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_accept, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val recycler = dialogView.findViewById<RecyclerView>(R.id.rv_driver)
        // Cleared before the adapter is bound, so a reopened dialog does not show drivers from an
        // earlier opening.
        dataMan.clear()
        // the list starts over, so paging starts from the first page again
        currentPage = 1
        initRecycler(recycler)
        dialogView.findViewById<LinearLayout>(R.id.parent)
            .setBackgroundColor(resources.getColor(R.color.colorBlueTransparent))
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            // changeSelection keeps at most one driver selected, so firstOrNull returns that
            // driver.
            if (dataMan.any { it.isSelected == true }) {
                val driverId = dataMan.firstOrNull { it.isSelected == true }?.id ?: ""
                // On failure the dialog stays open and assign_driver shows the reason, so the user
                // can pick again.
                assign_driver(model, driverId, {
                    showToast(this, resources.getString(R.string.driver_assigned))
                    revealShow(
                        this,
                        btnAccept,
                        dialogView,
                        false,
                        dialog
                    )
                    result()
                })
            } else {
                showToast(this, resources.getString(R.string.selectDriver), ToastableType.Warning)

            }

        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                this,
                accept,
                dialogView,
                false,
                dialog
            )
        }
        dialog.setOnShowListener {
            revealShow(
                this,
                accept,
                dialogView,
                true,
                null
            )
        }
        // Returns true for the back key so the default dismissal is consumed and the closing
        // animation runs instead.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    this,
                    accept,
                    dialogView,
                    false,
                    dialog
                )
                true
            } else false
        }
        dialog.show()
        // Requested after show, so results fill a recycler that is already attached and visible.
        getDelivarryMan(recycler)
    }

    // Builds an AssignDriverModel from the order id in model and the chosen driver id. It uses the
    // same response handling as the other calls, plus three assignment-specific error codes, and
    // calls done only on "success".
    private fun assign_driver(model: AcceptRejectModel, driverId: String, done: () -> Unit) {
        val assignModel = AssignDriverModel(model.order_id, driverId)
        hideKeyboard(this)
        showLoading(this)
        disposable = ApiService.create().assign_driver(assignModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->
                disposable?.dispose()
                if (result?.message == "success") {
                    done()
                } else {
                    when (result?.errors?.global) {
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
                                this,
                                resources.getString(R.string.validation_error)
                            )
                        }
                        "the_desired_status_is_either_already_selected_or_not_currently_valid" -> {
                            showToast(
                                this,
                                resources.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)
                            )
                        }
                        "you_do_not_have_permission_to_do_this" -> {
                            showToast(
                                this,
                                resources.getString(R.string.you_do_not_have_permission_to_do_this)
                            )
                        }
                        "the_driver_is_not_linked_to_this_branch" -> {
                            showToast(
                                this,
                                resources.getString(R.string.the_driver_is_not_linked_to_this_branch)
                            )
                        }
                        "order_status_is_not_suitable_for_assigning_a_driver" -> {
                            showToast(
                                this,
                                resources.getString(R.string.order_status_is_not_suitable_for_assigning_a_driver)
                            )
                        }
                        "order_type_is_not_suitable_for_assigning_a_driver" -> {
                            showToast(
                                this,
                                resources.getString(R.string.order_type_is_not_suitable_for_assigning_a_driver)
                            )
                        }
                        else -> {
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }
                    }
                }
                dissmisLoading(this)
            }, { error ->
                disposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    // Asks for notes and an estimated preparing time. Valid input calls result first and then
    // animates the dialog closed. Invalid input leaves the dialog open. Cancel and the back key
    // only close it, and no request is sent from here.
    private fun showAccept(btnAccept: View, result: (String, String) -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_accept_inputs, null)
        // An anonymous subclass is used because the AlertDialog(Context) constructor is protected.
        val dialog = object : AlertDialog(this) {}
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(dialogView)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            val notes = dialogView.findViewById<EditText>(R.id.notes).text.toString()
            val preparingTime = dialogView.findViewById<EditText>(R.id.estimated_time_to_prepare).text.toString()

            // Empty input, values of zero or less and text that is not an Int, such as "1.5" or a
            // value beyond the Int range, only warn and keep the dialog open.
            if (preparingTime.isEmpty()) {
                showToast(
                    this,
                    resources.getString(R.string.estimated_time_to_prepare_is_req),
                    ToastableType.Warning
                )

            } else if ((preparingTime.toIntOrNull() ?: 0) <= 0) {
                showToast(
                    this,
                    resources.getString(R.string.estimated_time_to_prepare_must_grater_than),
                    ToastableType.Warning
                )
            } else {
                // Passes the time as the text the user typed, not as the parsed Int. For example,
                // "30" is sent as "30".
                result(notes, preparingTime)
                revealShow(
                    this,
                    btnAccept,
                    dialogView,
                    false,
                    dialog
                )
            }

        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                this,
                btnAccept,
                dialogView,
                false,
                dialog
            )
        }
        dialog.setOnShowListener {
            revealShow(
                this,
                btnAccept,
                dialogView,
                true,
                null
            )
        }
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    this,
                    btnAccept,
                    dialogView,
                    false,
                    dialog
                )
                true
            } else false
        }
        dialog.show()
    }

    // Requests the current page of drivers for the stored branch. Example: page 1 returns 10
    // drivers with more_available "1", so canLoadMore becomes true. The next scroll callback
    // raises currentPage to 2, and those 10 drivers are appended, making 20.
    private fun getDelivarryMan(recycler: RecyclerView) {
        hideKeyboard(this)
        showLoading(this)
        disposable = ApiService.create().drivers(
            "restaurants/drivers" +
                    "?branch_id=${branch?.id}&page=$currentPage"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ result ->
                disposable?.dispose()
                if (result?.message == "success") {
                    // Any value other than "1", including null, stops further paging.
                    canLoadMore = result?.data?.more_available == "1"
                    // Appends rather than replaces, so pages build on each other. A null drivers
                    // list adds nothing, but the adapter is still refreshed.
                    dataMan.addAll(result?.data?.drivers ?: mutableListOf())
                    recycler.adapter?.notifyDataSetChanged()
                } else {
                    when (result?.errors?.global) {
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
                                this,
                                resources.getString(R.string.validation_error)
                            )
                        }
                        else -> {
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }
                    }
                }
                dissmisLoading(this)
            }, { error ->
                // A page that failed to arrive is asked for again on the next scroll to the end.
                if (currentPage > 1) currentPage--
                disposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    // Keeps exactly one driver selected by clearing every flag and setting the one at adapter
    // position i. An index outside dataMan throws.
    private fun changeSelection(i: Int, recycler: RecyclerView) {
        dataMan.forEach {
            it.isSelected = false
        }
        dataMan[i].isSelected = true
        recycler.adapter?.notifyDataSetChanged()
    }

    // Binds the picker list to dataMan, with row clicks going to changeSelection. The callback
    // given to RecyclerScroller loads the next page only while canLoadMore is true, raising
    // currentPage before the request.
    private fun initRecycler(recycler: RecyclerView) {
        val adapter = DeliveryManForSelectAdapter(dataMan, this, {
            changeSelection(it, recycler)
        })
        val layoutManager = LinearLayoutManager(applicationContext)
        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter
        recycler.setOnScrollListener(RecyclerScroller(null, null, {
            if (canLoadMore) {
                currentPage++
                getDelivarryMan(recycler)
            }
        }))
    }

    // Opens the decline dialog and starts loading cancellation reasons at the same time. Confirm
    // sends DECLINED with the notes and the picked reason id. On success it updates the local
    // order and label, refreshes the buttons and closes the dialog. On failure the dialog stays
    // open.
    private fun showRejectDialog() {
        // Called before the reason list's adapter exists. The response is delivered on the main
        // thread after this method returns, by which time initRejectRecycler has created the
        // adapter.
        getData()
        // No reason is picked in a newly opened dialog.
        cancellationReason = ""
        val dialogView = layoutInflater.inflate(R.layout.dialog_reject, null)
        val dialog = object : AlertDialog(this) {}
        dialog.setView(dialogView)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            val notes = dialogView.findViewById<EditText>(R.id.notes).text.toString()
            // cancellationReason is empty if no reason was picked in this dialog.
            val model = AcceptRejectModel(order?.id, "DECLINED", notes, cancellationReason)
            acceptOrRejectedOrder(model, {
                // Stores the typed notes locally as declined_reason, not the picked reason id.
                order?.declined_reason = notes
                order?.status = "DECLINED"
                status.text = resources.getString(R.string.declined)
                status.setTextColor(resources.getColor(R.color.red))
                initControlBtn()
                revealShow(
                    this,
                    reject,
                    dialogView,
                    false,
                    dialog
                )
            })
        }
        // The reason list shares dataCancellationReason, so the getData response appears in it
        // once refreshed.
        initRejectRecycler(dialogView.findViewById(R.id.rv_dr_cancellation_reason))
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                this,
                reject,
                dialogView,
                false,
                dialog
            )
        }
        dialog.setOnShowListener {
            revealShow(
                this,
                reject,
                dialogView,
                true,
                null
            )
        }
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    this,
                    reject,
                    dialogView,
                    false,
                    dialog
                )
                true
            } else false
        }
        dialog.show()
    }

    // Loads every cancellation reason in one request, with no paging. Unlike the other calls it
    // shows no loading indicator of its own, though both callbacks dismiss one. On failure the
    // error is also written to the log.
    private fun getData() {
        disposable = ApiService.create().cancellationReason(
            "contents/index/cancellation_reason"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ reason ->
                disposable?.dispose()
                if (reason.message == "success") {
                    // Cleared before adding, so opening the dialog again does not duplicate the
                    // reasons.
                    dataCancellationReason.clear()
                    dataCancellationReason.addAll(reason.data?.contents ?: mutableListOf())

                    cancellationReasonAdapter?.notifyDataSetChanged()
                } else {
                    when (reason.errors?.global) {
                        "this_account_does_not_exist" -> {
                            logout()
                        }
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
                        else -> {
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }
                    }
                }
                dissmisLoading(this)
            }, { error ->
                disposable?.dispose()
                dissmisLoading(this)
                Log.e("Error Data: ", error.message + error.stackTrace + error.cause)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    // Each click unchecks all reasons, checks the one at position and records its id. Example:
    // tapping the third row with reasonId 7 leaves only item 2 checked and sets cancellationReason
    // to "7".
    private fun initRejectRecycler(recycler: RecyclerView) {
        cancellationReasonAdapter =
            CancellationReasonAdapter(dataCancellationReason, this, { reasonId, position ->
                dataCancellationReason.forEach {
                    it?.checked = false
                }
                val item = dataCancellationReason[position]
                item?.checked = true
                cancellationReason = reasonId.toString()
                cancellationReasonAdapter?.notifyDataSetChanged()
            })
        val layoutManager = LinearLayoutManager(applicationContext)
        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = cancellationReasonAdapter
    }

    // Shared by accept and decline: the status inside model decides which one the server applies.
    // It has its own local disposable and calls result only on "success". Other responses go
    // through the usual error mapping, and network failures show the no-internet toast.
    internal fun acceptOrRejectedOrder(model: AcceptRejectModel, result: () -> Unit) {
        hideKeyboard(this)
        showLoading(this)
        var acceptDisposable: Disposable? = null
        acceptDisposable = ApiService.create().accept_order(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ response ->
                acceptDisposable?.dispose()
                if (response?.message == "success") {
                    result()
                } else {
                    when (response?.errors?.global) {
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
                                this,
                                resources.getString(R.string.validation_error)
                            )
                        }
                        "the_desired_status_is_either_already_selected_or_not_currently_valid" -> {
                            showToast(
                                this,
                                resources.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)
                            )
                        }
                        "you_do_not_have_permission_to_do_this" -> {
                            showToast(
                                this,
                                resources.getString(R.string.you_do_not_have_permission_to_do_this)
                            )
                        }
                        else -> {
                            showToast(
                                this,
                                resources.getString(R.string.someError)
                            )
                        }
                    }
                }
                dissmisLoading(this)
            }, { error ->
                acceptDisposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
            })
    }

    // Clears the stored token, user and branch, finishes this screen and opens LoginActivity.
    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        finish()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    // Builds the dish list only when an order was parsed. delivery_fee and order_type are forced
    // non-null with !!, so an order missing either one throws here.
    private fun initRecycler() {
        if (order != null) {
            val adapter = OrderDetailsAdapter(
                order?.dishes ?: mutableListOf(), this,
                order?.delivery_fee!!, order?.order_type!!, order?.customer_notes ?: ""
            )
            val layoutManager = LinearLayoutManager(applicationContext)
            recycler.layoutManager = layoutManager
            recycler.itemAnimator = DefaultItemAnimator()
            recycler.adapter = adapter
        }
    }

    // Lets the default back handling close the activity, then plays the same transition as the
    // back button.
    override fun onBackPressed() {
        super.onBackPressed()
        animateStart(this)
    }
}

/*
 * Shows restaurant orders as swipeable rows, and runs the network calls that the row actions
 * start. Each bind sets the row's type label, status colours and contact details. Its order status
 * and type decide which action buttons the swipe panel reveals. Actions either call the server
 * directly or open a dialog first: accept inputs, reject with a reason, or driver selection.
 * Requests go through ApiService on the io scheduler and are observed on the main thread. On a
 * "success" message the action's callback changes or removes the order in the shared list and
 * rebinds everything with notifyDataSetChanged. Session errors call logout. The subscription
 * field, driver list and paging fields, and cancellation reasons with the chosen reason id are
 * shared across rows and dialogs, so each dialog resets the parts it uses when it opens.
 */
package com.norsaria.jo3aan_restaurants.main.orders

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DeliveryManResult
import com.norsaria.jo3aan_restaurants.main.orders.delivery_man.DeliveryManForSelectAdapter
import com.norsaria.jo3aan_restaurants.main.orders.details.CancellationReasonAdapter
import com.norsaria.jo3aan_restaurants.main.orders.details.OrderDetailsActivity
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
import com.norsaria.jo3aan_restaurants.utils.loadImage
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The adapter keeps data by reference and changes it in place: action callbacks remove orders or
 * overwrite their status. The owner's list therefore changes too. activity supplies resources,
 * dialogs, toasts and the loading indicator. branchId is sent with every driver-list request.
 */
class OrdersAdapter(private val data: MutableList<OrderModal.Data.Order>
                    , val activity: Activity
                    , var branchId: String?)
    : RecyclerView.Adapter<OrdersAdapter.OrdersAdapterViewHolder>() {

    /**
     * Holds the subscription of the request started most recently by any method except getData.
     * Each reply or error handler disposes whatever the field holds when it runs.
     */
    private var disposable: Disposable? = null
    /**
     * Reason chosen in the reject dialog. It is set by a tap in the reason list, reset to "" each
     * time the dialog opens, and copied into the request on confirm.
     */
    private var cancellationReasonId = ""
    /**
     * The same list object is handed to CancellationReasonAdapter, so getData refills it in place
     * with clear and addAll instead of replacing it.
     */
    private var dataCancellationReason = mutableListOf<CancellationReason.Data.Content>()
    private var cancellationReasonAdapter: CancellationReasonAdapter? = null

    /**
     * The whole bind runs inside a catch-all, so an exception ends binding for that row without
     * reaching RecyclerView. Every click listener is attached again on each bind, which replaces
     * the ones set for the order the holder showed before.
     */
    override fun onBindViewHolder(holder: OrdersAdapterViewHolder, position: Int) {
        try {
            // The order object is captured so that the click lambdas update or remove this order.
            // data.remove(order) removes the first element equal to it.
            val order = data[position]
            holder.kind.text = data[position]?.order_type
            // Known order types map to localized labels; any other value, null included, is shown
            // as received.
            holder.kind.text = when{
                data[position]?.order_type == "DELIVERY" -> activity.resources.getString(R.string.delivery_kind)
                data[position]?.order_type == "REST_DELIVERY" -> activity.resources.getString(R.string.rest_delivery)
                data[position]?.order_type == "TAKEAWAY" -> activity.resources.getString(R.string.takeaway_kind)
                else -> data[position]?.order_type
            }
            // The flag strip and text are shown only when special_flag is exactly "1". A null flag
            // compares false and hides both, which also clears them on a recycled holder.
            if (data[position]?.special_flag.equals("1")) {
                holder.specialFlag.visibility = View.VISIBLE
                holder.specialFlag.text = data[position]?.special_flag_text
                holder.flagColor.visibility = View.VISIBLE
                holder.flagColor.setBackgroundColor(activity.resources.getColor(R.color.colorGreen))
            } else {
                holder.specialFlag.visibility = View.GONE
                holder.flagColor.visibility = View.GONE
            }
            holder.phone.text = data[position]?.customer?.phone_number
            // ACTION_DIAL opens the dialer with the number filled in, so placing the call is left
            // to the user.
            holder.phone.setOnClickListener {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data =
                        Uri.parse("tel:" + order?.customer?.phone_number)
                activity.startActivity(callIntent)
            }

            // With Arabic as the language the panel is dragged from the left edge, otherwise from
            // the right.
            if (LocaleManager.getLanguage(activity) == "ar") {
                holder.SwipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_LEFT)
            } else {
                holder.SwipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_RIGHT)
            }
            holder.serviceImage.loadImage(data[position]?.customer?.image, R.drawable.splash)
            holder.name.text = data[position]?.customer?.name
            holder.date.text = data[position]?.created_at

            // Each known status sets the side strip colour, the localized status text and its
            // colour. Red is used for declined or canceled, yellow for preparing, green for ready,
            // and white with black text for the rest. Any other status only resets the strip to
            // white.
            when {
                data[position]?.status == "DECLINED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.red))
                    holder.status.text = activity.resources.getString(R.string.declined)
                    holder.status.setTextColor(activity.resources.getColor(R.color.red))
                }
                data[position]?.status == "CANCELED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.red))
                    holder.status.text = activity.resources.getString(R.string.canceled)
                    holder.status.setTextColor(activity.resources.getColor(R.color.red))
                }
                data[position]?.status == "PREPARING" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.yellow))
                    holder.status.text = activity.resources.getString(R.string.PREPARING)
                    holder.status.setTextColor(activity.resources.getColor(R.color.yellow))
                }
                data[position]?.status == "READY" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.green))
                    holder.status.text = activity.resources.getString(R.string.READY)
                    holder.status.setTextColor(activity.resources.getColor(R.color.green))
                }
                data[position]?.status == "DELIVERED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(android.R.color.white))
                    holder.status.text = activity.resources.getString(R.string.received)
                    holder.status.setTextColor(activity.resources.getColor(android.R.color.black))
                }
                data[position]?.status == "PENDING" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(android.R.color.white))
                    holder.status.text = activity.resources.getString(R.string.PENDING)
                    holder.status.setTextColor(activity.resources.getColor(android.R.color.black))
                }
                data[position]?.status == "ON_THE_WAY" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(android.R.color.white))
                    holder.status.text = activity.resources.getString(R.string.ON_THE_WAY)
                    holder.status.setTextColor(activity.resources.getColor(android.R.color.black))
                }
                data[position]?.status == "NOT_DELIVERED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(android.R.color.white))
                    holder.status.text = activity.resources.getString(R.string.NOT_DELIVERED)
                    holder.status.setTextColor(activity.resources.getColor(android.R.color.black))
                }
                else -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(android.R.color.white))
                }
            }

            // Every action button is hidden and the swipe unlocked first, because holders are
            // reused. The next block then shows the buttons for this order alone.
            holder.accept.visibility = View.GONE
            holder.reject.visibility = View.GONE
            holder.changeState.visibility = View.GONE
            holder.select_driver.visibility = View.GONE
            holder.delivery.visibility = View.GONE
            holder.not_delivery.visibility = View.GONE
            holder.SwipeRevealLayout.setLockDrag(false)

            // Conditions are tried in order and the first match wins. PENDING gives accept and
            // reject. PREPARING TAKEAWAY gives mark-ready. PREPARING DELIVERY with no driver gives
            // driver selection. READY TAKEAWAY gives delivered and not delivered. Anything else
            // locks the swipe so no panel opens. For example, a PREPARING REST_DELIVERY order, or
            // a PREPARING DELIVERY order that already has a driver, gets a locked row.
            when {
                data[position]?.status == "PENDING" -> {
                    holder.accept.visibility = View.VISIBLE
                    holder.reject.visibility = View.VISIBLE
                }
                data[position]?.status == "PREPARING"  && data[position]?.order_type == "TAKEAWAY" -> {
                    holder.changeState.visibility = View.VISIBLE
                }
                data[position]?.status == "PREPARING"  && data[position]?.order_type == "DELIVERY" && data[position]?.driver == null -> {
                    holder.select_driver.visibility = View.VISIBLE
                }
                data[position]?.status == "READY" && data[position]?.order_type == "TAKEAWAY" -> {
                    holder.delivery.visibility = View.VISIBLE
                    holder.not_delivery.visibility = View.VISIBLE
                }
                else -> holder.SwipeRevealLayout.setLockDrag(true)
            }

            // Pending orders get a light grey card so they stand out from orders already handled.
            if (data[position]?.status == "PENDING")
                holder.showDetails.setCardBackgroundColor(activity.resources.getColor(R.color.colorLiteGray))
            else
                holder.showDetails.setCardBackgroundColor(activity.resources.getColor(android.R.color.white))

            // After the server accepts the change, only the local status is overwritten and all
            // rows are rebound. A DELIVERED or NOT_DELIVERED order then falls through to the
            // locked branch, so its panel can no longer be opened.
            holder.delivery.setOnClickListener {
                changeDeliveryStatus(position, "DELIVERED") {
                    order?.status = "DELIVERED"
                    notifyDataSetChanged()
                }
            }
            holder.not_delivery.setOnClickListener {
                changeDeliveryStatus(position, "NOT_DELIVERED") {
                    order?.status = "NOT_DELIVERED"
                    notifyDataSetChanged()
                }
            }

            // Accepting takes two steps. The input dialog validates the notes and time, then the
            // PREPARING request is sent with them. On success the order leaves this list instead
            // of being shown with its new status.
            holder.accept.setOnClickListener {
                showAccept(holder.accept) { notes, time ->
                    val request = AcceptRejectModel(order?.id,
                            "PREPARING", notes, "", time)
                    acceptOrRejectedOrder(request) {
                        data.remove(order)
                        notifyDataSetChanged()
                    }
                }
            }

            // This request is built when the button is pressed. showRejectDialog fills in its
            // notes and reason id on confirm, and the order is removed from the list only after
            // the server accepts the decline.
            holder.reject.setOnClickListener {
                val request = AcceptRejectModel(order?.id,
                        "DECLINED", "", cancellationReasonId)
                showRejectDialog(holder.reject, request) {
                    data.remove(order)
                    notifyDataSetChanged()
                }
            }

            // On success the order becomes READY locally. For a TAKEAWAY order the rebind then
            // shows the delivered and not-delivered buttons.
            holder.changeState.setOnClickListener {
                changeStatus(order?.id) {
                    order?.status = "READY"
                    notifyDataSetChanged()
                }
            }

            // The request carries only the order id. The driver chosen in the dialog is sent by
            // assign_driver, and on success the order is removed from this list.
            holder.select_driver.setOnClickListener {
                val request = AcceptRejectModel(order?.id)
                showAcceptDialog(holder.accept, request) {
                    data.remove(order)
                    notifyDataSetChanged()
                }
            }

            // The full order is sent to the details screen as Gson JSON under the "Order" extra.
            // Setting flags to 0 adds no launch flags to the intent.
            holder.showDetails.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("Order", Gson().toJson(order))
                val intent = Intent(activity, OrderDetailsActivity::class.java).apply {
                    flags = 0
                    putExtras(bundle)
                }
                activity.startActivity(intent)
                activity.animateStart()
            }

            // The share icon is mirrored when the stored language is "ar", and also when none is
            // stored, since "ar" is the default.
            if (Hawk.get("Lang", "ar") == "ar") {
                holder.share.rotationY = 180f
            }

            // Hands the order's share_text to any app that accepts plain text through the standard
            // ACTION_SEND intent.
            holder.share.setOnClickListener {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, order?.share_text.toString())
                    type = "text/plain"
                }
                activity.startActivity(sendIntent)
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Reads the order id and payment method from data at the given position when the request is
     * made, and sends them with the new status and an empty fourth argument. The loading indicator
     * spans the request. A "success" message runs funResult, five session error codes log out, and
     * known errors show their own toast. Any other reply shows a generic error, and a failed
     * request shows the no-connection toast.
     */
    private fun changeDeliveryStatus(position: Int, status: String, funResult: () -> Unit) {
        activity.hideKeyboard()
        activity.showLoading()
        disposable = ApiService.create()
                .changeStatus(data[position]?.id.toString(), status, data[position]?.payment_method, "")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe({ orderResult ->
                    disposable?.dispose()
                    // The message text is the only success signal; an error code is consulted only
                    // when it is not "success".
                    if (orderResult.message == "success") {
                        funResult()
                    } else if (orderResult.errors.global == "user_not_defined") {
                        logout()
                    } else if (orderResult.errors.global == "token_invalid") {
                        logout()
                    } else if (orderResult.errors.global == "token_expired") {
                        logout()
                    } else if (orderResult.errors.global == "token_not_provided") {
                        logout()
                    } else if (orderResult.errors.global == "this_account_does_not_exist") {
                        logout()
                    } else if (orderResult.errors.global == "validation_error") {
                        activity.showToast(activity.resources?.getString(R.string.validation_error)!!)
                    } else if (orderResult.errors.global == "you_do_not_have_permission_to_do_this") {
                        activity.showToast(activity.resources?.getString(R.string.you_do_not_have_permission_to_do_this)!!)
                    } else if (orderResult.errors.global == "the_desired_status_is_either_already_selected_or_not_currently_valid") {
                        activity.showToast(activity.resources?.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)!!)
                    } else activity.showToast(activity.resources?.getString(R.string.someError)!!)

                    // Runs after every reply branch, including those that call logout, so the
                    // loading indicator is dismissed in all cases.
                    activity.dissmisLoading()
                }
                        , { t: Throwable? ->
                    disposable?.dispose()
                    activity.dissmisLoading()
                    activity.showToast(activity.resources?.getString(R.string.noInternet)!!)
                })
    }

    /**
     * Marks the order's dishes ready by putting the order id in the query string of the endpoint
     * path. The reply is handled like changeDeliveryStatus: callback on success, logout on session
     * errors, toasts otherwise.
     */
    private fun changeStatus(orderId: String?, funResult: () -> Unit) {
        activity.hideKeyboard()
        activity.showLoading()
        disposable = ApiService.create()
                .mark_order_dishes_ready("orders/mark_order_dishes_ready?order_id=$orderId")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe({ orderResult ->
                    disposable?.dispose()
                    if (orderResult.message == "success") {
                        funResult()
                    } else if (orderResult.errors?.global == "user_not_defined") {
                        logout()
                    } else if (orderResult.errors?.global == "token_invalid") {
                        logout()
                    } else if (orderResult.errors?.global == "token_expired") {
                        logout()
                    } else if (orderResult.errors?.global == "token_not_provided") {
                        logout()
                    } else if (orderResult.errors?.global == "this_account_does_not_exist") {
                        logout()
                    } else if (orderResult.errors?.global == "you_do_not_have_permission_to_do_this") {
                        activity.showToast(activity.resources?.getString(R.string.you_do_not_have_permission_to_do_this)!!)
                    } else if (orderResult.errors?.global == "validation_error") {
                        activity.showToast(activity.resources?.getString(R.string.validation_error)!!)
                    } else if (orderResult.errors?.global == "the_desired_status_is_either_already_selected_or_not_currently_valid") {
                        activity.showToast(activity.resources?.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)!!)
                    } else activity.showToast(activity.resources?.getString(R.string.someError)!!)

                    activity.dissmisLoading()
                }
                        , { t: Throwable? ->
                    disposable?.dispose()
                    activity.dissmisLoading()
                    activity.showToast(activity.resources?.getString(R.string.noInternet)!!)
                })
    }

    /**
     * Drivers shown in the selection dialog. The list is shared by reference with
     * DeliveryManForSelectAdapter and grows page by page as responses arrive, which is why it is
     * cleared whenever the dialog opens.
     */
    private var dataMan = mutableListOf<DeliveryManResult.Data.Driver>()
    /**
     * Builds the non-cancelable driver dialog, binds the driver list and loads its first page.
     * Confirm needs exactly one driver marked selected, which changeSelection maintains. A
     * successful assignment closes the dialog and then runs funResult. A failed one leaves the
     * dialog open so another driver can be tried.
     */
    private fun showAcceptDialog(view: View, model: AcceptRejectModel, funResult: () -> Unit) {
        val builder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        val inflater = activity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_accept, null)

        builder.setView(dialogLayout)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val recycler: RecyclerView = dialogLayout.findViewById(R.id.rv_driver)
        // Drivers from an earlier opening are dropped before the list is bound and reloaded
        // from the first page.
        dataMan.clear()
        // Paging restarts here so the first request after opening asks for page 1.
        currentPage = 1
        initRecycler(recycler)

        dialogLayout.findViewById<Button>(R.id.confirm).setOnClickListener {
            val anySelected = dataMan.any { driver -> driver.isSelected }
            if (!anySelected) {
                activity.showToast(activity.resources.getString(R.string.selectDriver), ToastableType.Warning)
                return@setOnClickListener
            }
            // changeSelection leaves at most one driver selected, so the first selected driver is
            // the chosen one.
            val driverId = dataMan.firstOrNull { it.isSelected }?.id ?: ""
            assign_driver(model, driverId) {
                revealShow(activity, view, dialogLayout, false, dialog)
                funResult()
            }
        }

        dialogLayout.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(activity, view, dialogLayout, false, dialog)
        }

        // The show listener plays the opening reveal animation; passing null as the dialog means
        // nothing is dismissed.
        dialog.setOnShowListener {
            revealShow(activity, view, dialogLayout, true, null)
        }

        // Returning true consumes the back key, so the dialog is not dismissed directly. It closes
        // through revealShow, the same way as the cancel button.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(activity, view, dialogLayout, false, dialog)
                return@setOnKeyListener true
            }
            false
        }
        // The dialog is shown before the first driver page is requested, and the loading indicator
        // appears over it.
        dialog.show()
        getDeliveryMan(recycler)
    }

    /**
     * Clears the stored token, user and branch by writing null to each Hawk key, then finishes
     * this activity and opens the login screen.
     */
    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        activity.finish()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * Fetches the cancellation reasons into the shared list and refreshes the reason adapter.
     * Session errors log out. Other error codes are ignored, and a failed request is only logged,
     * so the list keeps its previous contents.
     */
    private fun getData() {
        // Its own subscription, so the reasons' reply disposes no request started meanwhile.
        var disposable: Disposable? = null
        disposable = ApiService.create()
                .cancellationReason("contents/index/cancellation_reason")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe({ reason ->
                    disposable?.dispose()
                    if (reason.message == "success") {
                        dataCancellationReason.clear()
                        // A missing contents list is treated as empty, so the reasons from an
                        // earlier dialog are cleared rather than kept.
                        dataCancellationReason.addAll(reason.data?.contents ?: mutableListOf())
                        cancellationReasonAdapter?.notifyDataSetChanged()
                    } else if (reason.errors?.global == "this_account_does_not_exist") {
                        logout()
                    } else if (reason.errors?.global == "user_not_defined") {
                        logout()
                    } else if (reason.errors?.global == "token_invalid") {
                        logout()
                    } else if (reason.errors?.global == "token_expired") {
                        logout()
                    } else if (reason.errors?.global == "token_not_provided") {
                        logout()
                    }
                }, { t: Throwable ->
                    disposable?.dispose()
                    Log.e("Error Data: ", "" + t.message + t.stackTrace + t.cause)
                })
    }

    /**
     * Binds the reason list with single selection. A tap unchecks every non-null reason, checks
     * the tapped index and stores its id as a string, then redraws the whole list.
     */
    private fun initRejectRecycler(recycler: RecyclerView) {
        cancellationReasonAdapter = CancellationReasonAdapter(dataCancellationReason, activity) { reasonId, index ->
            for (item in dataCancellationReason) {
                if (item == null) continue
                item.checked = false
            }
            dataCancellationReason[index]?.checked = true
            cancellationReasonId = reasonId.toString()
            cancellationReasonAdapter?.notifyDataSetChanged()
        }
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = cancellationReasonAdapter
    }

    /**
     * Paging state for the driver dialog. currentPage restarts at 1 when the dialog opens and
     * increases with each page, and canLoadMore is set from each successful driver response.
     */
    private var currentPage = 1
    /**
     * Stays false until a successful driver response reports more_available as "1". Failed or
     * rejected responses leave the previous value.
     */
    private var canLoadMore = false
    /**
     * Sends the accept-or-reject model to accept_order; both accept (PREPARING) and reject
     * (DECLINED) use this method. Session errors log out and a failed request shows the
     * no-connection toast.
     */
    private fun acceptOrRejectedOrder(model: AcceptRejectModel, funResult: () -> Unit) {
        activity.hideKeyboard()
        activity.showLoading()
        disposable = ApiService.create()
                .accept_order(model)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged().subscribe({
                    disposable?.dispose()
                    if (it.message == "success") {
                        funResult()
                    } else if (it.errors?.global == "this_account_does_not_exist") {
                        logout()
                    } else if (it.errors?.global == "user_not_defined") {
                        logout()
                    } else if (it.errors?.global == "token_invalid") {
                        logout()
                    } else if (it.errors?.global == "token_expired") {
                        logout()
                    } else if (it.errors?.global == "token_not_provided") {
                        logout()
                    } else if (it.errors?.global == "you_do_not_have_permission_to_do_this") {
                        activity.showToast(activity.resources?.getString(R.string.you_do_not_have_permission_to_do_this)!!)
                    } else if (it.errors?.global == "validation_error") {
                        activity.showToast(activity.resources?.getString(R.string.validation_error)!!)
                    } else if (it.errors?.global == "the_desired_status_is_either_already_selected_or_not_currently_valid") {
                        // A reply saying the status is already set or no longer valid also runs
                        // funResult, so the order is removed from the list as if the change had
                        // succeeded.
                        funResult()
                    } else activity.showToast(activity.resources?.getString(R.string.someError)!!)
                    activity.dissmisLoading()
                }, {
                    disposable?.dispose()
                    activity.dissmisLoading()
                    activity.showToast(activity.resources?.getString(R.string.noInternet)!!)
                })
    }

    /**
     * Assigns the chosen driver by sending the model's order id with driverId. Besides the shared
     * session and validation codes, it has its own toasts for a driver outside the branch and for
     * an order whose status or type does not allow a driver.
     */
    private fun assign_driver(model: AcceptRejectModel, driverId: String, funResult: () -> Unit) {
        activity.hideKeyboard()
        activity.showLoading()
        disposable = ApiService.create()
                .assign_driver(AssignDriverModel(model.order_id, driverId))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged().subscribe({
                    disposable?.dispose()
                    if (it.message == "success") {
                        funResult()
                    } else if (it.errors?.global == "user_not_defined") {
                        logout()
                    } else if (it.errors?.global == "token_invalid") {
                        logout()
                    } else if (it.errors?.global == "token_expired") {
                        logout()
                    } else if (it.errors?.global == "token_not_provided") {
                        logout()
                    } else if (it.errors?.global == "this_account_does_not_exist") {
                        logout()
                    } else if (it.errors?.global == "you_do_not_have_permission_to_do_this") {
                        activity.showToast(activity.resources.getString(R.string.you_do_not_have_permission_to_do_this))
                    } else if (it.errors?.global == "the_driver_is_not_linked_to_this_branch") {
                        activity.showToast(activity.resources.getString(R.string.the_driver_is_not_linked_to_this_branch))
                    } else if (it.errors?.global == "order_status_is_not_suitable_for_assigning_a_driver") {
                        activity.showToast(activity.resources.getString(R.string.order_status_is_not_suitable_for_assigning_a_driver))
                    } else if (it.errors?.global == "order_type_is_not_suitable_for_assigning_a_driver") {
                        activity.showToast(activity.resources.getString(R.string.order_type_is_not_suitable_for_assigning_a_driver))
                    } else if (it.errors?.global == "validation_error") {
                        activity.showToast(activity.resources.getString(R.string.validation_error))
                    } else activity.showToast(activity.resources.getString(R.string.someError))

                    activity.dissmisLoading()
                }, {
                    disposable?.dispose()
                    activity.dissmisLoading()
                    activity.showToast(activity.resources.getString(R.string.noInternet))
                })
    }

    /**
     * Requests page currentPage of drivers for branchId. On success it appends them to dataMan, so
     * earlier pages stay, and refreshes the list. For example, page 1 with more_available "1" lets
     * the next scroll to the end ask for page 2. A page reporting anything else stops further
     * requests.
     */
    private fun getDeliveryMan(recycler: RecyclerView) {
        activity.hideKeyboard()
        activity.showLoading()
        disposable = ApiService.create()
                .drivers("restaurants/drivers?branch_id=$branchId&page=$currentPage")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe({
                    disposable?.dispose()
                    if (it.message == "success") {
                        canLoadMore = it.data?.more_available == "1"
                        // A missing drivers list appends nothing but still updates canLoadMore.
                        dataMan.addAll(it.data?.drivers ?: mutableListOf())
                        recycler.adapter?.notifyDataSetChanged()
                    } else if (it.errors?.global == "user_not_defined") {
                        logout()
                    } else if (it.errors?.global == "token_invalid") {
                        logout()
                    } else if (it.errors?.global == "token_expired") {
                        logout()
                    } else if (it.errors?.global == "token_not_provided") {
                        logout()
                    } else if (it.errors?.global == "this_account_does_not_exist") {
                        logout()
                    } else if (it.errors?.global == "validation_error") {
                        activity.showToast(activity.resources.getString(R.string.validation_error))
                    } else activity.showToast(activity.resources.getString(R.string.someError))

                    activity.dissmisLoading()
                }, {
                    // A page that failed to arrive is asked for again on the next scroll to the end.
                    if (currentPage > 1) currentPage--
                    disposable?.dispose()
                    activity.dissmisLoading()
                    activity.showToast(activity.resources.getString(R.string.noInternet))
                })
    }

    /**
     * Keeps at most one driver selected: every entry is cleared before the tapped position is
     * marked, then the whole list is redrawn.
     */
    private fun changeSelection(position: Int, recycler: RecyclerView) {
        for (item in dataMan) {
            item.isSelected = false
        }
        dataMan[position].isSelected = true
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * The adapter receives dataMan itself, so appending pages and changing selection only need a
     * notifyDataSetChanged on this recycler.
     */
    private fun initRecycler(recycler: RecyclerView) {
        val deliveryManAdapter = DeliveryManForSelectAdapter(dataMan, activity) { position ->
            changeSelection(position, recycler)
        }
        recycler.layoutManager = LinearLayoutManager(activity.applicationContext)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = deliveryManAdapter

        // Loads the next page of drivers when the list is scrolled to its end
        recycler.setOnScrollListener(RecyclerScroller(null, null) {
            // The page number is raised before the request. The error handler of getDeliveryMan
            // lowers it again so the same page is retried.
            if (canLoadMore) {
                currentPage++
                getDeliveryMan(recycler)
            }
        })
    }

    /**
     * Shows the non-cancelable input dialog for accepting an order. It reads the notes and
     * estimated preparation time, validates the time, and passes both strings unchanged to
     * funResult.
     */
    private fun showAccept(view: View, funResult: (notes: String, time: String) -> Unit) {
        val inflater = activity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_accept_inputs, null)
        // AlertDialog's constructor is protected, hence the anonymous subclass
        val alertDialog = object : AlertDialog(activity) {}
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setView(dialogLayout)
        alertDialog.setCancelable(false)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogLayout.findViewById<Button>(R.id.confirm).setOnClickListener {
            val notes = dialogLayout.findViewById<EditText>(R.id.notes).text.toString()
            val time: String = dialogLayout.findViewById<EditText>(R.id.estimated_time_to_prepare).text.toString()
            // The time must be non-empty and parse to an integer above zero. For example, "0" and
            // a number too large for an Int are refused and "15" is accepted; notes may be empty.
            if (time.isEmpty()) {
                activity.showToast(activity.resources.getString(R.string.estimated_time_to_prepare_is_req), ToastableType.Warning)
                return@setOnClickListener
            } else if ((time.toIntOrNull() ?: 0) <= 0) {
                activity.showToast(activity.resources.getString(R.string.estimated_time_to_prepare_must_grater_than), ToastableType.Warning)
                return@setOnClickListener
            }
            // The values are handed on and the dialog closes at once, before the accept request
            // started by funResult returns its result.
            funResult(notes, time)
            revealShow(activity, view, dialogLayout, false, alertDialog)
        }

        dialogLayout.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(activity, view, dialogLayout, false, alertDialog)
        }

        alertDialog.setOnShowListener {
            revealShow(activity, view, dialogLayout, true, null)
        }

        alertDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(activity, view, dialogLayout, false, alertDialog)
                return@setOnKeyListener true
            }
            false
        }
        alertDialog.show()
    }

    /**
     * Builds the reject dialog, where a reason and optional notes complete the DECLINED request in
     * model.
     */
    private fun showRejectDialog(view: View, model: AcceptRejectModel, funResult: () -> Unit) {
        // getData only starts the request. Its reply is handled later on the main thread, after
        // initRejectRecycler has created the adapter it notifies.
        getData()
        // No reason is picked in a newly opened dialog.
        cancellationReasonId = ""

        val inflater = activity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_reject, null)
        val alertDialog = object : AlertDialog(activity) {}
        alertDialog.setView(dialogLayout)
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val recycler: RecyclerView = dialogLayout.findViewById(R.id.rv_dr_cancellation_reason)
        initRejectRecycler(recycler)

        // The request carries the id stored by the last tap in the reason list, or "" if no reason
        // was tapped since the dialog opened.
        dialogLayout.findViewById<Button>(R.id.confirm).setOnClickListener {
            model.restaurant_notes = dialogLayout.findViewById<EditText>(R.id.notes).text.toString()
            model.cancellation_reason_id = cancellationReasonId
            // The dialog closes and the row is removed only on success. A failed request leaves
            // the dialog open with the entered notes.
            acceptOrRejectedOrder(model) {
                revealShow(activity, view, dialogLayout, false, alertDialog)
                funResult()
            }
        }

        dialogLayout.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(activity, view, dialogLayout, false, alertDialog)
        }

        alertDialog.setOnShowListener {
            revealShow(activity, view, dialogLayout, true, null)
        }

        alertDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(activity, view, dialogLayout, false, alertDialog)
                return@setOnKeyListener true
            }
            false
        }
        alertDialog.show()
    }

    /**
     * Inflates with the parent so the row gets its layout params, but leaves attaching it to
     * RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
        return OrdersAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up every row view once, when a row is inflated, and keeps the references for all later
     * binds. Some fields are named differently from their view ids.
     */
    class OrdersAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var serviceImage: RoundedImageView
        var name: TextView
        var viewColor: View
        var date: TextView
        var phone: TextView
        var accept: LinearLayout
        var reject: LinearLayout
        var changeState: LinearLayout
        var select_driver: LinearLayout
        var showDetails: CardView
        var status: TextView
        var SwipeRevealLayout: SwipeRevealLayout
        var kind: TextView
        var delivery: LinearLayout
        var not_delivery: LinearLayout
        var share: ImageView
        var specialFlag: TextView
        var flagColor: View

        init {
            changeState = view.findViewById(R.id.changeState)
            select_driver = view.findViewById(R.id.select_driver)
            accept = view.findViewById(R.id.accept)
            reject = view.findViewById(R.id.reject)
            showDetails = view.findViewById(R.id.showDetails)
            serviceImage = view.findViewById(R.id.serviceImage)
            name = view.findViewById(R.id.name)
            date = view.findViewById(R.id.date)
            SwipeRevealLayout = view.findViewById(R.id.SwipeRevealLayout)
            viewColor = view.findViewById(R.id.viewColor)
            phone = view.findViewById(R.id.phone)
            status = view.findViewById(R.id.status)
            kind = view.findViewById(R.id.kind)
            delivery = view.findViewById(R.id.delivery_section)
            not_delivery = view.findViewById(R.id.not_delivery_section)
            share = view.findViewById(R.id.iv_io_share)
            specialFlag = view.findViewById(R.id.tv_io_special_flag_text)
            flagColor = view.findViewById(R.id.viewColorFlag)
        }
    }
}

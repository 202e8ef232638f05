/*
 * Shows a list of reservations with the customer photo, name, time, party size and a status color,
 * and lets staff approve or decline reservations that have no decision yet. Binding reads each
 * reservation and wires its click handlers. Approving or declining opens a dialog through
 * showAccept, whose confirm callback builds an AcceptReversationModal and passes it to
 * acceptOrRejectedOrder. That method posts the model through ApiService on an io thread and
 * handles the reply on the main thread by running the caller's callback, logging out, or showing a
 * toast. The callback changes the item's approved field in the shared data list and calls
 * notifyDataSetChanged, so the row is rebound without its buttons.
 */
package com.norsaria.jo3aan_restaurants.main.reservation

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.reservation.modal.AcceptReversationModal
import com.norsaria.jo3aan_restaurants.main.reservation.modal.ReservationModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.ToastableType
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
 * Keeps the reservation list it was given and changes its items in place after a decision. The
 * activity supplies resources, dialogs, toasts and navigation. branchId is read each time a
 * decision request is built, so changing it affects only later requests.
 */
class ReservationsAdapter(private val data: MutableList<ReservationModal.Data.Reservation>,val activity : Activity,var branchId : String?)
    : RecyclerView.Adapter<ReservationsAdapter.ReservationAdapterViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Passing false takes layout params from the parent without adding the row to it, since
        // RecyclerView adds the row itself.
        val listItem= layoutInflater.inflate(R.layout.item_reservation, parent, false)
        return ReservationAdapterViewHolder(listItem)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ReservationAdapterViewHolder, position: Int) {



        // All binding runs inside a catch of Throwable, so an exception while binding is dropped
        // and the row keeps whatever was set before it threw. The click handlers run later,
        // outside this catch.
        try {
            val item = data[position]
            // For Arabic the row drags from the left edge and otherwise from the right, which
            // follows the reading direction.
            if (LocaleManager.getLanguage(activity) == "ar") {
                holder.swipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_LEFT)

            } else {
                holder.swipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_RIGHT)
            }

            holder.serviceImage.loadImage(item?.customer?.image, R.drawable.splash)
            holder.name.setText(item?.customer?.name)
            holder.date.setText(item?.reservation_time)
            holder.number.setText(item?.number_of_people)

            // Status names must match exactly and in upper case. CANCELED and DECLINED share the
            // same red.
            when(item?.status){
                "PENDING" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.yellow))
                }
                "FINISHED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(android.R.color.white))
                }
                "CANCELED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.red))
                }
                "DECLINED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.red))
                }
                "APPROVED" -> {
                    holder.viewColor.setBackgroundColor(activity.resources.getColor(R.color.green))
                }
            }

            // Holders are recycled, so the buttons are hidden and dragging is unlocked on every
            // bind before the item decides otherwise. Without this reset a row could show the
            // buttons of a row bound earlier.
            holder.accept.visibility = View.GONE
            holder.reject.visibility = View.GONE
            holder.swipeRevealLayout.setLockDrag(false)
            // An empty approved string marks a reservation with no decision yet, which gets both
            // buttons and a gray card. After a decision the field becomes "1" or "0", and the next
            // bind hides the buttons and turns the card white.
            if (item?.approved == ""){
                holder.accept.visibility = View.VISIBLE
                holder.reject.visibility = View.VISIBLE
            }


            if (item?.approved == ""){
                holder.showDetails.setCardBackgroundColor(activity.resources.getColor(R.color.gray))
            }else{
                holder.showDetails.setCardBackgroundColor(activity.resources.getColor(android.R.color.white))
            }
            // The card shows the customer notes in a dialog, or a warning toast when the notes are
            // null or empty.
            holder.showDetails.setOnClickListener {
                if (!item?.customer_notes.isNullOrEmpty())
                {
                    showRemarkDialog(item?.customer_notes)
                }else{
                    activity.showToast( activity.resources.getString(R.string.no_note),ToastableType.Warning)
                }
                }
            holder.accept.setOnClickListener {
                // The dialog accepts only a positive whole estimate, so toInt below cannot fail;
                // for example "20" becomes 20. The reservation id must be non-null, or the
                // double-bang throws.
                showAccept(holder.accept,true,{notes,estimated ->
                    var acceptModal = AcceptReversationModal()

                        acceptModal.partner_notes = notes
                        acceptModal.status = "approved"
                        acceptModal.partner_notes_ar = ""
                        acceptModal.reservation_id = item?.id!!
                        acceptModal.estimated_time_to_prepare = estimated.toInt()
                        acceptModal.restaurant_branch_id = branchId

                    // The callback changes the captured item, which is the same instance held in
                    // data, and then rebinds every row.
                    acceptOrRejectedOrder(acceptModal){
                        item?.approved = "1"
                        notifyDataSetChanged()
                    }
                })
            }
            holder.reject.setOnClickListener {
                // When declining, showAccept presets the estimate to "1", so the request carries
                // estimated_time_to_prepare 1 unless the user edited the field.
                showAccept(holder.accept,false,{notes,estimated ->
                    var acceptModal = AcceptReversationModal()

                    acceptModal.partner_notes = notes
                    acceptModal.status = "declined"
                    acceptModal.partner_notes_ar = ""
                    acceptModal.reservation_id = item?.id!!
                    acceptModal.estimated_time_to_prepare = estimated.toInt()
                    acceptModal.restaurant_branch_id = branchId

                    acceptOrRejectedOrder(acceptModal){
                        item?.approved = "0"
                        notifyDataSetChanged()
                    }
                })
            }



        }catch (e: Throwable) {
        }
    }
    /**
     * Builds a non-cancelable dialog with no title and a transparent window background, so the
     * layout draws its own shape. Only its close button dismisses it.
     */
    private fun showRemarkDialog(remark: String?) {
        val mDialogBuilder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)

        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_remark, null)
        mDialogBuilder.setView(dialogView)

        val alertDialog = mDialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val remarkText = dialogView.findViewById<TextView>(R.id.remark_text)
        remarkText.text = remark

        val closeButton = dialogView.findViewById<Button>(R.id.dialog_close_btn)
        closeButton.setOnClickListener {
            alertDialog.dismiss()
        }


        alertDialog.show()
    }
    /**
     * The keyboard is hidden and a loading indicator shown before the request. Both the success
     * handler and the error handler hide the indicator again.
     */
    fun acceptOrRejectedOrder(model : AcceptReversationModal ,funResult : () -> Unit){
        hideKeyboard(activity)
        activity.showLoading()

        var disposable : Disposable? = null
        disposable = ApiService.create().accept_reservation(model).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged().subscribe({ result ->
                disposable?.dispose()


                // Only the exact message "success" counts as success. The five codes about the
                // user, account or token log out. The already-selected-or-invalid status code
                // still runs funResult, so the row updates as if the call had succeeded.
                // validation_error and every other code show a toast.
                if (result.message == "success") {
                    funResult()
                }else{
                    if(result.errors?.global == "user_not_defined"){
                        logout()
                    }else if(result.errors?.global == "token_invalid"){
                        logout()
                    }else if(result.errors?.global == "token_expired"){
                        logout()
                    }else if(result.errors?.global == "token_not_provided"){
                        logout()
                    }else if(result.errors?.global == "this_account_does_not_exist"){
                        logout()
                    }else if(result.errors?.global == "the_desired_status_is_either_already_selected_or_not_currently_valid"){
                        funResult()
                    }else if(result.errors?.global == "validation_error"){
                        activity.showToast(activity.resources.getString(R.string.validation_error))
                    }else{
                        activity.showToast(activity.resources.getString(R.string.someError))
                    }
                }


                activity.dissmisLoading()
            }, { error ->
                disposable?.dispose()
                // Any failure of the request, whatever its cause, is reported with the no-internet
                // message.
                activity.dissmisLoading()
                activity.showToast(activity.resources.getString(R.string.noInternet))
            })
    }
    /**
     * Clears the stored Token, User and Branch entries in Hawk, then closes this activity and
     * opens LoginActivity.
     */
    private fun logout(){
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        activity.finish()
        activity.startActivity(
            Intent(
                activity,
                LoginActivity::class.java
            )
        )
    }
    /**
     * status true means accept and false means decline. funResult receives the raw notes and
     * estimate text only after validation passes.
     */
    private fun showAccept(view: View, status : Boolean,funResult: (notes: String, estimated: String) -> Unit){
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_accept_reservation, null)

        // AlertDialog's constructor is protected, so an anonymous subclass is used
        val alertDialog = object : AlertDialog(activity) {}
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setView(dialogView)
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The view with id card is shown only when accepting. When declining it is hidden and the
        // estimate field is filled with "1", so the check in the confirm handler passes.
        if (status){
            dialogView.findViewById<CardView>(R.id.card).visibility = View.VISIBLE
        }else{
            dialogView.findViewById<CardView>(R.id.card).visibility = View.GONE
            dialogView.findViewById<EditText>(R.id.estimated_time_to_prepare).setText("1")
        }
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            val notes = dialogView.findViewById<EditText>(R.id.notes).text.toString()
            val estimated = dialogView.findViewById<EditText>(R.id.estimated_time_to_prepare).text.toString()
            // Empty text is refused first, then values of zero or below and values too large for
            // an Int. For example, "15" passes and "0" is refused.
            if (estimated.isEmpty()){
                activity.showToast(activity.resources.getString(R.string.table_number_is_required),ToastableType.Warning)
                return@setOnClickListener
            }else
                if((estimated.toIntOrNull() ?: 0) <= 0){
                activity.showToast(activity.resources.getString(R.string.estimated_time_to_prepare_must_grater_than),ToastableType.Warning)
                return@setOnClickListener
            }
                // The callback starts the request and the dialog is then closed with revealShow.
                // The request result arrives later and is handled separately.
                funResult(notes,estimated)
                revealShow(activity = activity,view, dialogView, false, alertDialog)

        }


        dialogView.findViewById<Button>(R.id.dialog_close_btn).setOnClickListener {
            revealShow(activity = activity,view, dialogView, false, alertDialog)
        }
        // This code never calls dismiss on this dialog. It opens with revealShow(true, null) once
        // shown, and every closing path (confirm, close button and back key) calls revealShow with
        // false and the dialog.
        alertDialog.setOnShowListener {
            revealShow(activity,view, dialogView, true, null)
        }
        alertDialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the back key, so the closing animation runs instead of
                // the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(activity = activity,view, dialogView, false, alertDialog)
                    return true
                }
                return false
            }
        })
        alertDialog.show()
    }
    /**
     * Looks up each row view once when the holder is created, so onBindViewHolder can set them
     * without repeated findViewById calls. Each id must exist in item_reservation, or assigning
     * null to these non-null properties throws while the holder is built.
     */
    class ReservationAdapterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var accept : LinearLayout = view.findViewById(R.id.accept)
        var reject : LinearLayout = view.findViewById(R.id.reject)
        var showDetails: CardView = view.findViewById(R.id.showDetails)
        var serviceImage: RoundedImageView = view.findViewById(R.id.serviceImage)
        var name: TextView = view.findViewById(R.id.name)
        var date: TextView = view.findViewById(R.id.date)
        var swipeRevealLayout: SwipeRevealLayout = view.findViewById(R.id.SwipeRevealLayout)
        var viewColor: View = view.findViewById(R.id.viewColor)
        var number: TextView = view.findViewById(R.id.number)


    }
}

/*
 * Shows a branch's delivery coverage areas in a RecyclerView with three row layouts, picked by
 * each item's submitted flag: "0" gives an editable new-area row, "2" an editable row for a saved
 * area, and any other value a read-only row. Rows write typed values straight into the shared
 * CoverdArea items through debounced RxBinding text watchers, so the items themselves hold the
 * draft state between binds. Row buttons call back into the adapter, which posts creates, updates,
 * deletes and status changes through ApiService on the io scheduler and handles each reply on the
 * main thread with a loading indicator and a toast. A row moves between layouts by changing
 * submitted and then notifying the adapter, so a flag change without a notify call leaves the old
 * layout on screen.
 */
package com.norsaria.jo3aan_restaurants.main.profile.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.TextViewTextChangeEvent
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.mcxiaoke.koi.ext.getActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult
import com.norsaria.jo3aan_restaurants.main.profile.modal.NeighborhoodModal
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import es.dmoral.toasty.Toasty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Keeps the host view and activity for dialogs, loading indicators and toasts. onDeleteItem is
 * called for both the delete button of saved rows and the cancel button of new rows, before any
 * server request, so the owner removes the item from the list it submits.
 */
class CoveringAreaAdapter(view :View, activity:Activity, var onDeleteItem : (Int) -> Unit,var mainGoLast: () -> Unit)
    : ListAdapter<CoveringAreasResult.Data.CoverdArea, RecyclerView.ViewHolder>(dataDifUtilCallback()) {

    /**
     * Passed to each new-area row, which builds the neighborhood dialog from it and hands it to
     * revealShow.
     */
    val myView = view
    /**
     * Host activity for loading indicators, toasts and the neighborhood dialog.
     */
    val myActivity = activity
    /**
     * Assigning it redraws every row through notifyDataSetChanged; the rows read their items from
     * the ListAdapter's current list through getItem.
     */
    private var data: List<CoveringAreasResult.Data.CoverdArea> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Every neighborhood the branch may cover. onBindViewHolder removes the ones already used by
     * any item before it hands the rest to a new-area row's picker.
     */
    var neighborhoodList: List<NeighborhoodModal.Data.Neighborhood?> = arrayListOf()

    /**
     * Row for an area not yet saved. The user picks one neighborhood in a dialog, fills fee,
     * minimum order, delivery time and free-delivery minimum, sets a status and taps save, which
     * checks the fields and calls create.
     */
    internal class CoveringAreaViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // UI Components
        lateinit var mAdapter : NeighborRadioOptionsAdapter
        // Tapping this card opens the neighborhood dialog.
        var selectedArea: CardView = itemView.findViewById(R.id.cv_ica_drop_down_neighbourhood)
        var expandNeighbor: ExpandableLayout = itemView.findViewById(R.id.el_ica_neighbourhood)
        // Emptied on every bind; no code here writes the chosen name back into it.
        var neighborName: TextView = itemView.findViewById(R.id.tv_ica_choose)
        var minimum: EditText = itemView.findViewById(R.id.et_ica_min_order)
        var deliveryFee: EditText = itemView.findViewById(R.id.et_ica_delivery_fee)
        var deliveryTime: EditText = itemView.findViewById(R.id.et_ica_delivery_time)
        // Visible only while the item's submitted flag is "0".
        var submit: Button = itemView.findViewById(R.id.btn_ica_save)
        var cancel: Button = itemView.findViewById(R.id.btn_ica_cancel)

        var neighborhoodRecycler: RecyclerView = itemView.findViewById(R.id.rv_icc_neighbourhood_recycler)
        // Hidden together with its title whenever the delivery fee is exactly "0".
        var minFreeDelivery: EditText = itemView.findViewById(R.id.et_ica_min_free_delivery)
        var minFreeDeliveryTitle: TextView = itemView.findViewById(R.id.tv_ica_min_del_free)
        // The three status buttons store status "1", "0" and "2" on the item, in that order.
        var active: RadioButton = itemView.findViewById(R.id.rb_ica_open)
        var close: RadioButton = itemView.findViewById(R.id.rb_ica_close)
        var temp: RadioButton = itemView.findViewById(R.id.rb_ica_susbend)
        // The text watchers of the current bind; a rebind drops those of the item bound before.
        val watchers = CompositeDisposable()
        // Redraws the dialog's list so its radio options follow the status flags that
        // onNeighborSelected has just set.
        internal fun onNeibghorSelected(  ) {
            mAdapter.notifyDataSetChanged()
        }
        // Fills the row from coverArea and wires every control; each handler writes into coverArea
        // itself, so typed values outlive the view when the row scrolls away. position is the
        // index at bind time, and handlers compare it with adapterPosition so that a holder whose
        // item has moved, for example after an insert above it, stops writing into the item it
        // captured. cancelThis and create receive the current adapterPosition.
        @SuppressLint("SetTextI18n")
        fun bind(
            view: View,
            activity: Activity,

            coverArea: CoveringAreasResult.Data.CoverdArea,
            position: Int, neighborList: List<NeighborhoodModal.Data.Neighborhood?>,
             cancelThis : (Int ) -> Unit ,update: (Int ) -> Unit,create: (Int ) -> Unit
        ) {
            // Runs before any setText below, because a watcher left over from the earlier bind
            // would otherwise copy this item's text into the earlier item.
            watchers.clear()
            try {

                // A newly bound insert row starts as active; a rebind keeps the status chosen
                // before, and the buttons show it.
                coverArea.status = coverArea.status ?: "1" // default
                // One button ends up checked for "1", "0" or "2"; any other status from the server
                // leaves all three unchecked.
                active.isChecked = coverArea.status == "1"
                close.isChecked = coverArea.status == "0"
                temp.isChecked = coverArea.status == "2"
                // Each handler records the status on the item and sets all three buttons, so only
                // the tapped one stays checked whatever the layout does.
                active.setOnClickListener {
                    coverArea.status = "1"
                    active.isChecked = true
                    close.isChecked = false
                    temp.isChecked = false
                }
                close.setOnClickListener {
                    coverArea.status = "0"
                    active.isChecked = false
                    close.isChecked = true
                    temp.isChecked = false
                }
                temp.setOnClickListener {
                    coverArea.status = "2"
                    active.isChecked = false
                    close.isChecked = false
                    temp.isChecked = true
                }

                // The position check stops a holder whose item has moved from opening the dialog
                // for the wrong item. The picked neighborhood is passed to a
                // NeighborSelectionHandler built with this position, holder and coverArea.
                selectedArea.setOnClickListener {
                    if (position == adapterPosition) {
                        ShowNeighborhoodDialog(activity,view,neighborList, NeighborSelectionHandler(position, this, coverArea))
                    }
                }
                // Emptied on every bind, so a recycled row does not keep the neighborhood name of
                // the item it showed before.
                neighborName.text=""


                // The watchers are added on the main thread. debounce emits on RxJava's computation
                // scheduler, and observeOn brings each event back to the main thread before the
                // model or views are touched.
                watchers.add(deliveryFee.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        // Empty events are ignored, so clearing the field keeps the last non-empty
                        // fee on the item instead of blanking it.
                        if (it.text.isEmpty()) return@subscribe
                        if (position == adapterPosition) {
                            coverArea.delivery_fee = it.text.toString()
                            // The test compares strings, so only the exact text "0" hides the
                            // free-delivery minimum; "0.0" or "00" leave it visible.
                            if (coverArea.delivery_fee=="0"){
                                minFreeDelivery.visibility=View.GONE
                                minFreeDeliveryTitle.visibility=View.GONE
                            }else{
                                minFreeDelivery.visibility=View.VISIBLE
                                minFreeDeliveryTitle.visibility=View.VISIBLE
                            }
                        }
                    })
                // The watcher is added once this bind returns, and its first event carries this
                // text. The visibility of the free-delivery fields then follows the stored fee.
                deliveryFee.setText(coverArea.delivery_fee.toString() )

                // Set before its watcher is added; the watcher's first event carries this text and
                // stores it back on the item unless it is empty.
                minFreeDelivery.setText(coverArea.minimum_free_shipping.toString() )


                // Unlike the delivery time, the free-delivery minimum has no leading-zero check in
                // this row, so "0" or "050" are kept as typed.
                watchers.add(minFreeDelivery.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        if (it.text.isEmpty()) return@subscribe
                        if (position == adapterPosition) {
                            coverArea.minimum_free_shipping = it.text.toString()
                        }
                    })

                // setText with a null value shows an empty field, which the watcher below then
                // skips.
                minimum.setText(coverArea.minimun_order)

                watchers.add(minimum.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        if (it.text.isEmpty()) return@subscribe
                        if (position == adapterPosition) {
                            // Stored as text; no number parsing happens anywhere in this row.
                            coverArea.minimun_order = it.text.toString()
                        }
                    })
                // Set before the watcher below is added, so a stored time starting with "0" is
                // cleared by the watcher's first event.
                deliveryTime.setText(coverArea.delivery_time)

                watchers.add(deliveryTime.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        if (it.text.isEmpty()) return@subscribe
                        // Any value starting with "0", such as "0" or "05", makes the field clear
                        // itself and is not kept. The following empty event is skipped by the check
                        // above.
                        if (it.text.subSequence(0,1) .toString() == "0"){
                            deliveryTime.setText("")
                            return@subscribe
                        }
                        // The stored time changes only for a value that does not start with "0";
                        // after "05" is cleared the item keeps its earlier time.
                        if (position == adapterPosition) {
                            coverArea.delivery_time = it.text.toString()
                        }
                    })
                // This holder is only created for submitted "0", so the button normally shows;
                // checkVisibility repeats the test after save has set the flag to "1".
                if(coverArea.submitted == "0"){
                    // not submitted
                    submit.visibility = View.VISIBLE
                }else{
                    //submitted
                    submit.visibility = View.GONE
                }

                submit.setOnClickListener {
                    if (position == adapterPosition) {
                        // Every field must be filled and a neighborhood chosen, with a
                        // neighborhood_id of "0" counting as none chosen. Any miss shows one error
                        // toast and leaves the item as it was.
                        if (coverArea.delivery_fee.isNullOrEmpty()
                            || coverArea.delivery_time.isNullOrEmpty()
                            || coverArea.minimun_order.isNullOrEmpty()
                            || coverArea.neighborhood_id.isNullOrEmpty()
                            || coverArea.minimum_free_shipping.isNullOrEmpty()
                            || coverArea.neighborhood_id == "0"

                        ) {
                            Toasty.error(
                                itemView.context,
                                itemView.resources?.getString(R.string.submit_error_data).toString(),
                                Toasty.LENGTH_SHORT
                            ).show()
                        }
                        else{
                            // submitted is set to "1" before create runs, so the next rebind maps
                            // this item to the fixed row type; a failed create sets it back to "0".
                            coverArea.submitted = "1"


                            // Hides the save button at once, so no second create can be started
                            // from this row while the request is running.
                            checkVisibility(coverArea)


                            // The adapter's create callback does not use this index; it posts the
                            // captured item and redraws the whole list.
                            create(adapterPosition)

                        }

                    }
                }

                // Hands the current index to the adapter, which passes it to onDeleteItem with no
                // server call, since the area was never saved.
                cancel.setOnClickListener {
                    cancelThis(adapterPosition)
                }


            } catch (e: Throwable) {
            }
        }
        // Builds a dialog listing neighborList with radio options and a search box. A tap flags
        // only that neighborhood in the list shown; confirm passes each flagged neighborhood of
        // the shown list to result and then closes the dialog. The status flags are stored on the
        // Neighborhood objects themselves and are not reset when the dialog opens, so they carry
        // over between openings.
        private fun ShowNeighborhoodDialog(
            activity: Activity,
            view: View,
            neighborList: List<NeighborhoodModal.Data.Neighborhood?>,
            result: (NeighborhoodModal.Data.Neighborhood) -> Unit

        ) {
            val builder = AlertDialog.Builder(view.context, R.style.MyAlertDialogStyle)
            val inflater = view.getActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_select_neighborhood, null)
            // The list currently shown, replaced by each search. The tap listener and the confirm
            // button both read this variable, so an index from the dialog's adapter is looked up
            // in the filtered list and not in the full one.
            var neighborListUsed = neighborList
            builder.setView(dialogView)
            var mListener: (Int) -> Unit = { position ->

                onNeighborSelected(neighborListUsed, position)
            }
            // Replaces any adapter from an earlier opening of the dialog on this holder.
            mAdapter = NeighborRadioOptionsAdapter(neighborList, mListener)
            val alertDialog = builder.create()
            // Not cancelable, so touches outside do nothing; the back key is handled below so that
            // it runs the closing reveal instead.
            alertDialog.setCancelable(false)
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // May be null if the layout has no such view, which is why the calls below use safe
            // calls.
            val recyclerView = dialogView.findViewById<RecyclerView>(R.id.rv_dsn_recycler)
            val layoutManager = LinearLayoutManager(this.itemView.context)

            recyclerView?.setItemAnimator(null);

            recyclerView?.adapter = mAdapter
            recyclerView?.setLayoutManager(layoutManager)
            // Given the full list again here; later searches swap in filtered lists and the full
            // list comes back when the search box is emptied.
            mAdapter.data = neighborListUsed
            dialogView.findViewById<Button>(R.id.btn_dsn_confirm).setOnClickListener {
                // Reads the flags from the list shown now, which after a search is the filtered
                // one.
                for (neighborhood in neighborListUsed) {
                    if (neighborhood!!.status) {
                        result(neighborhood)
                    }
                }
                // All three ways out, the confirm button, the back button and the back key, end
                // with this revealShow call with false, while the show listener uses true.
                revealShow(activity,view,dialogView,false,alertDialog)
            }
            dialogView.findViewById<Button>(R.id.btn_dsn_back).setOnClickListener {
                revealShow(activity,view,dialogView,false,alertDialog)
            }
            val neighborHoodSearch = dialogView.findViewById<EditText>(R.id.et_dsn_search)
            // Filters by case-insensitive substring of the name; with the search "hill", "North
            // Hill" and "Hillside" both stay. Neighborhoods with a null name never match, and an
            // empty box restores the full list.
            neighborHoodSearch.textChangeEvents()
                .debounce(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                    { t: TextViewTextChangeEvent ->

                        if (t.text.isEmpty()) {
                            neighborListUsed = neighborList
                            mAdapter.data = neighborListUsed
                            mAdapter.notifyDataSetChanged()
                            return@subscribe
                        }
                        val neighborResult = mutableListOf<NeighborhoodModal.Data.Neighborhood?>()
                        // Filters from the full neighborList each time, not from the previous
                        // result, so deleting characters widens the list again.
                        for (neighborhood in neighborList) {
                            if (neighborhood?.name?.toLowerCase()
                                    ?.contains(t.text.toString().toLowerCase()) == true
                            ) {
                                neighborResult.add(neighborhood)

                            }
                        }
                        // The filtered list holds the same Neighborhood objects as neighborList,
                        // so a pick made while filtered sets the flag on the object the full list
                        // also holds.
                        neighborListUsed = neighborResult
                        mAdapter.data = neighborListUsed
                        mAdapter.notifyDataSetChanged()


                    }
                )

            // The opening reveal is started from the show listener, once the dialog window exists.
            alertDialog.setOnShowListener {
                revealShow(activity,view,dialogView,true,alertDialog)
            }
            // Returns true for the back key so the dialog is closed only through revealShow; other
            // keys are passed on by returning false.
            alertDialog?.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(activity,view,dialogView,false,alertDialog)
                    true
                } else
                    false
            }
            alertDialog?.show()


        }
        // Makes the tapped neighborhood the only flagged one in the given list, then redraws the
        // dialog's list. With a list of three and a tap on index 1, the statuses become false,
        // true, false.
        private fun onNeighborSelected(neighborList: List<NeighborhoodModal.Data.Neighborhood?>, position: Int) {
            for (neighborhood in neighborList) {
                neighborhood?.status=false
            }
            neighborList[position]?.status=true
            onNeibghorSelected()
        }
        // Same test as in bind, run right after save sets submitted so the button hides before the
        // adapter rebinds the row.
        private fun checkVisibility(coverArea: CoveringAreasResult.Data.CoverdArea) {
            if(coverArea.submitted == "0"){
                // not submitted
                submit.visibility = View.VISIBLE
            }else{
                //submitted
                submit.visibility = View.GONE
            }
        }
        companion object {
            /**
             * Inflates with attachToRoot false, so the parent's layout params apply while
             * RecyclerView attaches the view itself.
             */
            fun from(parent: ViewGroup): CoveringAreaViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val view =
                    layoutInflater.inflate(R.layout.item_covering_area, parent, false)
                // Return a new holder instance

                return CoveringAreaViewHolder(view)
            }
        }
    }

    /**
     * Read-only row for a saved area. Its status buttons send a change to the server at once, edit
     * switches the item to the editable layout, and delete removes it.
     */
    internal class FixedCoveringAreaViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // UI Components
        var selectedArea: TextView = itemView.findViewById(R.id.tv_icaf_select_area)
        var minimum: TextView = itemView.findViewById(R.id.tv_icaf_min_order)
        var deliveryFee: TextView = itemView.findViewById(R.id.tv_icaf_delivery_fee)
        var edit: ImageView = itemView.findViewById(R.id.iv_icaf_edit)
        var delete: ImageView = itemView.findViewById(R.id.iv_icaf_delete)
        var deliveryTime: TextView = itemView.findViewById(R.id.tv_icaf_delivery_time)
        var minFreeDelivery: TextView = itemView.findViewById(R.id.tv_icaf_min_free_delivery)
        var minFreeDeliveryTitle: TextView = itemView.findViewById(R.id.tv_icaf_min_del_free)
        var active: RadioButton = itemView.findViewById(R.id.rb_icaf_open)
        var close: RadioButton = itemView.findViewById(R.id.rb_icaf_close)
        var temp: RadioButton = itemView.findViewById(R.id.rb_icaf_susbend)
        /**
         * Shows the stored values as text and wires the status, edit and delete controls. position
         * goes only to updateStatus, whose adapter callback does not use it; edit and delete read
         * adapterPosition at click time.
         */
        @SuppressLint("SetTextI18n")
        fun bind(
            activity: Activity,
            coverArea: CoveringAreasResult.Data.CoverdArea,
            position: Int ,onDataSetChanged: (Int) -> Unit
            ,onDataDeleted: (Int) -> Unit
            ,updateStatus: (String, String,Int) -> Unit
        ) {
            try {
                // Maps area_status text to the buttons: "DISABLED" checks close, "SUSPENDED"
                // checks temp, and any other value, null included, checks active.
                when (coverArea.area_status) {
                    "DISABLED" -> {
                        close.isChecked = true
                        active.isChecked = false
                        temp.isChecked = false

                    }
                    "SUSPENDED" -> {
                        close.isChecked = false
                        active.isChecked = false
                        temp.isChecked = true
                    }
                    else -> {
                        close.isChecked = false
                        active.isChecked = true
                        temp.isChecked = false
                    }
                }
                active.setOnClickListener {

                        active.isChecked = true
                        close.isChecked = false
                        temp.isChecked = false
                        // Kept on the item, so a rebind shows the status chosen here.
                        coverArea.area_status = "ACTIVE"
                        // Sends the numeric code for the tapped status, "1", "0" or "2", together
                        // with the area id.
                        updateStatus(coverArea.id.toString(),"1",position)

                }
                close.setOnClickListener {
                        active.isChecked = false
                        close.isChecked = true
                        temp.isChecked = false
                        coverArea.area_status = "DISABLED"
                        updateStatus(coverArea.id.toString(),"0",position)

                }
                temp.setOnClickListener {
                        active.isChecked = false
                        close.isChecked = false
                        temp.isChecked = true
                        coverArea.area_status = "SUSPENDED"
                        updateStatus(coverArea.id.toString(),"2",position)

                }


                deliveryFee.setText(coverArea.delivery_fee.toString())

                // setText with a null value leaves the text empty.
                minimum.setText(coverArea.minimun_order)

                deliveryTime.setText(coverArea.delivery_time)

                // Same rule as in the editable rows: only a fee of exactly "0" hides the
                // free-delivery minimum and its title.
                if (coverArea.delivery_fee.toString() == "0") {
                    minFreeDelivery.visibility = View.GONE
                    minFreeDeliveryTitle.visibility = View.GONE

                } else {
                    minFreeDelivery.visibility = View.VISIBLE
                    minFreeDeliveryTitle.visibility = View.VISIBLE

                }
                minFreeDelivery.setText(coverArea.minimum_free_shipping)

                // Joins municipality and neighborhood with "/", for example "Central/Old Town".
                selectedArea.setText(coverArea.municipality_name.toString()+"/"+coverArea.neighborhood_name.toString())

                    edit.setOnClickListener {
                        // submitted "2" maps to the edit layout, and notifying the item makes the
                        // adapter rebind it with EditCoveringAreaViewHolder.
                        coverArea.submitted="2"

                        onDataSetChanged(adapterPosition)

                    }
                delete.setOnClickListener {
                    // The adapter's callback first has the owner remove the item, then asks the
                    // server to delete it by id.
                    onDataDeleted(adapterPosition)

                }
            } catch (e: Throwable) {
            }
        }
        companion object {
            fun from(parent: ViewGroup): FixedCoveringAreaViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val view =
                    layoutInflater.inflate(R.layout.item_covering_area_fixed, parent, false)
                // Return a new holder instance
                return FixedCoveringAreaViewHolder(view)
            }
        }
    }

    /**
     * Editable row for a saved area, reached through the fixed row's edit button. Typed values go
     * straight into the item; save checks them, sets submitted back to "1" and lets the adapter
     * rebind the fixed row and post an update.
     */
    internal class EditCoveringAreaViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // UI Components
        var selectedArea: TextView = itemView.findViewById(R.id.tv_icae_neighbourhood)
        var minimum: EditText = itemView.findViewById(R.id.et_icae_min_order)
        var deliveryFee: EditText = itemView.findViewById(R.id.et_icae_delivery_fee)
        var deliveryTime: EditText = itemView.findViewById(R.id.et_icae_delivery_time)
        var submit: Button = itemView.findViewById(R.id.btn_icae_save)
        var minFreeDelivery: EditText = itemView.findViewById(R.id.et_icae_min_del_free)
        var minFreeDeliveryTitle: TextView = itemView.findViewById(R.id.tv_icae_min_del_free)
        var active: RadioButton = itemView.findViewById(R.id.rb_icae_open)
        var close: RadioButton = itemView.findViewById(R.id.rb_icae_close)
        var temp: RadioButton = itemView.findViewById(R.id.rb_icae_susbend)
        // The text watchers of the current bind; a rebind drops those of the item bound before.
        val watchers = CompositeDisposable()
        @SuppressLint("SetTextI18n")
        fun bind(
            coverArea: CoveringAreasResult.Data.CoverdArea,
            position: Int,onDataSetChanged: (Int) -> Unit
            ,onDataDeleted: (Int) -> Unit
            ,updateStatus: (String, String,Int) -> Unit
        ) {
            // Cleared first, as in the new-area row, before any text is set.
            watchers.clear()
            try {
                // Derives the numeric status from area_status on every bind, so status matches the
                // checked button when the item is posted later: "DISABLED" gives "0", "SUSPENDED"
                // gives "2", and anything else gives "1".
                when (coverArea.area_status) {
                    "DISABLED" -> {
                        active.isChecked = false
                        close.isChecked = true
                        temp.isChecked = false
                        coverArea.status="0"
                    }
                    "SUSPENDED" -> {
                        active.isChecked = false
                        close.isChecked = false
                        temp.isChecked = true
                        coverArea.status="2"
                    }
                    else -> {
                        active.isChecked = true
                        close.isChecked = false
                        temp.isChecked = false
                        coverArea.status="1"
                    }
                }
                // Status taps update both status fields on the item and post the change at once,
                // without waiting for save.
                active.setOnClickListener {
                    active.isChecked = true
                    close.isChecked = false
                    temp.isChecked = false
                    coverArea.status = "1"
                    coverArea.area_status = "ACTIVE"
                        updateStatus(coverArea.id.toString(),"1",position)


                }
                close.setOnClickListener {

                    active.isChecked = false
                    close.isChecked = true
                    temp.isChecked = false
                    coverArea.status = "0"
                    coverArea.area_status = "DISABLED"

                        updateStatus(coverArea.id.toString(),"0",position) // this is disable

                }
                temp.setOnClickListener {
                    active.isChecked = false
                    close.isChecked = false
                    temp.isChecked = true
                    coverArea.status = "2"
                    coverArea.area_status = "SUSPENDED"


                        updateStatus(coverArea.id.toString(),"2",position)// this is temp

                }


                deliveryFee.setText(coverArea.delivery_fee.toString())

                watchers.add(deliveryFee.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        // Same empty check and zero-fee rule as in the new-area row.
                        if (it.text.isEmpty()) return@subscribe
                        if (position == adapterPosition) {
                            coverArea.delivery_fee = it.text.toString()
                            if (coverArea.delivery_fee=="0"){
                                minFreeDelivery.visibility=View.GONE
                                minFreeDeliveryTitle.visibility=View.GONE
                            }else{
                                minFreeDelivery.visibility=View.VISIBLE
                                minFreeDeliveryTitle.visibility=View.VISIBLE
                            }
                        }
                    })
                minimum.setText(coverArea.minimun_order)

                watchers.add(minimum.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        if (it.text.isEmpty()) return@subscribe
                        if (position == adapterPosition) {
                            coverArea.minimun_order = it.text.toString()

                        }
                    })
                deliveryTime.setText(coverArea.delivery_time)
                watchers.add(deliveryTime.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        // As in the new-area row, a time starting with "0" empties the field and
                        // is not stored.
                        if (it.text.isEmpty()) return@subscribe

                        if (it.text.subSequence(0,1) .toString() == "0"){
                            deliveryTime.setText("")
                            return@subscribe
                        }
                        if (position == adapterPosition) {
                            coverArea.delivery_time = it.text.toString()
                        }
                    })

                minFreeDelivery.setText(coverArea.minimum_free_shipping)

                watchers.add(minFreeDelivery.textChangeEvents()
                    .debounce(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe {
                        if (it.text.isEmpty()) return@subscribe
                        // In this row the free-delivery minimum also empties on a leading "0",
                        // such as "0" or "050", which the new-area row keeps.
                        if (it.text.subSequence(0,1) .toString() == "0"){
                            minFreeDelivery.setText("")
                            return@subscribe
                        }
                        if (position == adapterPosition) {
                            coverArea.minimum_free_shipping = it.text.toString()
                        }
                    })

                // Only the neighborhood name is shown; the neighborhood cannot be changed in this
                // layout.
                selectedArea.setText(coverArea.neighborhood_name)


                submit.setOnClickListener {
                    // Checks fee, time and minimum order only; there is no neighborhood to check,
                    // since it cannot be changed here.
                    if (coverArea.delivery_fee.isNullOrEmpty()
                        || coverArea.delivery_time.isNullOrEmpty() || coverArea.minimun_order.isNullOrEmpty()
                    )
                    {
                        Toasty.error(itemView.context,
                            itemView.resources?.getString(R.string.submit_error_data).toString(),
                            Toasty.LENGTH_SHORT).show()
                    }else{
                        // Flag "1" maps the item back to the fixed layout, and the adapter's
                        // callback redraws this item and then posts the whole item as an update.
                        if (position == adapterPosition) {
                            coverArea.submitted="1"
                            onDataSetChanged(adapterPosition)

                        }
                    }
                }

            } catch (e: Throwable) {
            }
        }


        companion object {
            fun from(parent: ViewGroup): EditCoveringAreaViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val view =
                    layoutInflater.inflate(R.layout.item_covering_area_edit, parent, false)
                // Return a new holder instance
                return EditCoveringAreaViewHolder(view)
            }
        }
    }
    /**
     * Each bind collects the neighborhoods already used by any item in the current list, and
     * new-area rows are offered only the others. With neighborhoods A, B and C and items using B,
     * a new-area row is offered A and C. The nested loops cost the number of neighborhoods times
     * the number of items on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val current = getItem(position)
        val neighborResult = mutableListOf<NeighborhoodModal.Data.Neighborhood?>()
        for (neighborhood in neighborhoodList) {
            for (item in currentList) {
                // A neighborhood used by two items is added twice, which the not-in test below
                // handles the same as once.
                if (neighborhood?.id == item.neighborhood_id)  {
                    neighborResult.add(neighborhood!!)
                }
            }
        }
        // Only new-area rows need the unused list; the other row types never open the picker.
        if (holder is CoveringAreaViewHolder) {
            val listNeighborNotUsed = mutableListOf<NeighborhoodModal.Data.Neighborhood?>()


            for (neighborhood in neighborhoodList) {
                if (neighborhood !in neighborResult) {
                    listNeighborNotUsed.add(neighborhood)
                }
            }
            holder.bind(myView,
                myActivity,

                current,
                position,
                listNeighborNotUsed,
                { position -> onDeleteItem(position) },
                { position ->
                    myNoteify(position)
                    // For a new-area row, update redraws the item and posts it to the server by
                    // id.
                    updateSingleArea(current)
                },
                { position -> createSingleArea(current, current.branch_id.toString()) { it ->
                    current.id=it
                }
                    // Redraws the whole list right after the request starts, so the item, now
                    // flagged "1", switches to the fixed layout; its id arrives later through the
                    // callback above.
                    notifyDataSetChanged()
                }

            )
        } else if(holder is FixedCoveringAreaViewHolder) {
            holder.bind(myActivity,current,position
                , { position -> myNoteify(position) }, { position ->
                    onDeleteItem(position)
                    // The owner removes the item first; the delete request then uses the id kept
                    // on the captured item.
                    deleteSingleArea(current)

                },{id,status,position ->
                        updateStatus(id,status)
                    }) }else if (holder is EditCoveringAreaViewHolder){
                    holder.bind(current,position
                        , { position ->
                            myNoteify(position)

                            // Saving an edited row redraws it, now fixed, and then sends the whole
                            // item as an update.
                            updateSingleArea(current)


                        }
                        , { position ->
                            onDeleteItem(position)
                            deleteSingleArea(current)


                        },{id,status,position ->
                            updateStatus(id,status)
                        })
                    }
        }
    /**
     * Maps submitted to a layout: "0" is the new-area row, "2" the edit row, and any other value,
     * null included, the fixed row, so an item with no flag from the server shows read-only.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position).submitted) {
            "0" ->
                VIEW_TYPE_INSERT
            "2" ->
                VIEW_TYPE_EDIT
            else ->
                VIEW_TYPE_FIXED
        }
    }

    /**
     * Creates the holder for the type from getItemViewType; an unknown type also gets the fixed
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {

           VIEW_TYPE_INSERT -> {
               return CoveringAreaViewHolder.from(parent)
            }
            VIEW_TYPE_EDIT -> {
                return EditCoveringAreaViewHolder.from(parent)
            }
            else -> {
                return FixedCoveringAreaViewHolder.from(parent)
            }
        }
    }
    /**
     * Rebinds one row, which also reads its view type again, so a changed submitted flag swaps the
     * layout.
     */
    private fun myNoteify(position : Int) {
        notifyItemChanged(position)
    }


/**
 * Posts the whole area as JSON for the branch. returnId is called only on success, and may receive
 * null if the reply has no area id; otherwise the area is unsaved again. The loading indicator is
 * dismissed on every outcome.
 */
fun createSingleArea(coverArea: CoveringAreasResult.Data.CoverdArea, branch_id: String, returnId:(String?)->Unit) {
    // Declared before assignment so the reply handlers can dispose of their own subscription.
    var disposable: Disposable? = null
    myActivity.showLoading()

    // Runs on the io scheduler and delivers on the main thread, where the toasts and notify calls
    // below are allowed.
    disposable =
        ApiService.create().createSingleCoveredAreas(branch_id, Gson().toJson(coverArea)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result ->
                    if (result.message == "success") {
                        myActivity.showToast(
                            myActivity.resources.getString(R.string.update_success),
                            ToastableType.Success
                        )
                        returnId(result.data?.area?.id)
                    } else {
                        // Every known global error code shows the generic error message except
                        // "validation_error", which has its own; a missing code falls to else.
                        when (result.errors?.global) {

                            "user_not_defined" -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.someError)
                                )
                            }
                            "token_invalid" -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.someError)
                                )
                            }
                            "token_expired" -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.someError)
                                )
                            }
                            "token_not_provided" -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.someError)
                                )
                            }
                            "this_account_does_not_exist" -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.someError)
                                )
                            }
                            "validation_error" -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.validation_error)
                                )

                            }
                            else -> {
                                myActivity.showToast(
                                    myActivity.resources.getString(R.string.someError)
                                )
                            }
                        }
                        // A refused area goes back to an unsaved row, so it can be saved again.
                        coverArea.submitted = "0"
                        notifyDataSetChanged()
                    }
                    // Disposing in the reply handler ends the subscription after the first reply.
                    disposable?.dispose()
                    dissmisLoading(myActivity)
                },
                { error ->
                    myActivity.showToast(
                        myActivity.resources.getString(R.string.someError)
                    )
                    coverArea.submitted = "0"
                    notifyDataSetChanged()
                    disposable?.dispose()
                    dissmisLoading(myActivity)
                }
            )


}

    /**
     * Sends the whole item as JSON under its id and reports the result by toast. Unlike create, a
     * failure changes nothing on the item, so the row stays fixed with the edited values shown.
     */
    fun updateSingleArea(coverArea: CoveringAreasResult.Data.CoverdArea) {
        var disposable: Disposable? = null
        myActivity.showLoading()

        disposable =
            ApiService.create().updateSingleCoveredAreas(coverArea.id, Gson().toJson(coverArea))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                    { result ->
                        if (result.message == "success") {
                            myActivity.showToast(
                                myActivity.resources.getString(R.string.update_success),
                                ToastableType.Success
                            )

                        } else {
                            // Same error mapping as in createSingleArea.
                            when (result.errors?.global) {

                                "user_not_defined" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_invalid" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_expired" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_not_provided" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "this_account_does_not_exist" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "validation_error" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.validation_error)
                                    )

                                }
                                else -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                            }
                        }
                        disposable?.dispose()
                        dissmisLoading(myActivity)
                    },
                    { error ->
                        myActivity.showToast(
                            myActivity.resources.getString(R.string.someError)
                        )
                        disposable?.dispose()
                        dissmisLoading(myActivity)
                    }
                )


    }
    /**
     * Asks the server to delete the area by id. By this point the owner has already been told to
     * remove the row, and a failure only shows a toast; nothing puts the item back.
     */
    fun deleteSingleArea(coverArea: CoveringAreasResult.Data.CoverdArea) {
        var disposable: Disposable? = null

        myActivity.showLoading()

        disposable =
            ApiService.create().deleteSingleCoveredAreas(coverArea.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                    { result ->
                        if (result.message == "success") {
                            myActivity.showToast(
                                myActivity.resources.getString(R.string.update_success),
                                ToastableType.Success
                            )

                        } else {
                            when (result.errors?.global) {

                                "user_not_defined" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_invalid" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_expired" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_not_provided" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "this_account_does_not_exist" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "validation_error" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.validation_error)
                                    )

                                }
                                else -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                            }
                        }
                        disposable?.dispose()
                        dissmisLoading(myActivity)
                    },
                    { error ->
                        myActivity.showToast(
                            myActivity.resources.getString(R.string.someError)
                        )
                        disposable?.dispose()
                        dissmisLoading(myActivity)
                    }
                )


    }

    /**
     * Posts a status code "1", "0" or "2" for one area id. Callers have already set area_status
     * and the buttons, and a failure only shows a toast, so the row keeps showing the new status.
     */
    fun updateStatus(areaId:String?,status:String?) {
        var disposable: Disposable? = null

        myActivity.showLoading()

        disposable =
            ApiService.create().update_cover_area_status(areaId,status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                    { result ->
                        if (result.message == "success") {
                            myActivity.showToast(
                                myActivity.resources.getString(R.string.update_success),
                                ToastableType.Success
                            )

                        } else {
                            when (result.errors?.global) {

                                "user_not_defined" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_invalid" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_expired" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "token_not_provided" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "this_account_does_not_exist" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                                "validation_error" -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.validation_error)
                                    )

                                }
                                else -> {
                                    myActivity.showToast(
                                        myActivity.resources.getString(R.string.someError)
                                    )
                                }
                            }
                        }
                        disposable?.dispose()
                        dissmisLoading(myActivity)
                    },
                    { error ->
                        myActivity.showToast(
                            myActivity.resources.getString(R.string.someError)
                        )
                        disposable?.dispose()
                        dissmisLoading(myActivity)
                    }
                )


    }

    /**
     * View type ids returned by getItemViewType and read by onCreateViewHolder; their values only
     * need to differ from each other.
     */
    companion object {
        private const val VIEW_TYPE_INSERT = 2
        private const val VIEW_TYPE_EDIT = 3
        private const val VIEW_TYPE_FIXED = 1
    }
}

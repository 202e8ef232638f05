/*
 * Shows a restaurant's dishes in a RecyclerView, with a swipe-revealed edit control and a switch
 * that toggles each dish's availability on the server. onCreateViewHolder inflates each row, and
 * the holder looks up its views once. onBindViewHolder fills the row from data and wires the
 * listeners. A switch tap goes to changeStatus, which calls the API, flips the stored available
 * flag only on a "success" reply, resyncs the switch and reports back so the card colour is
 * redrawn. Account and token errors go to logout, which clears the stored session values and opens
 * the login screen.
 */
package com.norsaria.jo3aan_restaurants.main.menu

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.menu.modal.DishesModal
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.loadImage
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * data is a mutable, nullable list, so a null list shows no rows; showEditDialog receives the
 * tapped edit view and the row's adapter position.
 */
class MenuAdapter(
    var data: List<DishesModal.Data.Dishe>?, val activity: Activity,
    val showEditDialog: (View, Int) -> Unit
) :
    RecyclerView.Adapter<MenuAdapter.MenuAdapterViewHolder>() {

    override fun onBindViewHolder(holder: MenuAdapterViewHolder, position: Int) {
        try {
            // With null data the item is null, so every field below falls back to null or its
            // default.
            val item = data?.get(position)
            // The swipe direction follows the app language: Arabic drags from the left edge, and
            // any other language drags from the right.
            if (LocaleManager.getLanguage(activity) == "ar") {
                holder.swipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_LEFT)
            } else {
                holder.swipeRevealLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_RIGHT)
            }

            // Both listeners capture the position as it was at bind time, so they act on that
            // index of data.
            holder.edit.setOnClickListener {
                showEditDialog(
                    holder.edit,
                    position
                )
            }
            holder.serviceImage.loadImage(item?.dish_image)
            holder.title.text = item?.dish_title
            holder.price.text = "${item?.price} TL"
            holder.desc.text = item?.dish_description
            // Availability is a string flag, and only "1" counts as available; "0", null or any
            // other value shows the switch off and the card grey.
            holder.available.isChecked = item?.available == "1"
            if (item?.available == "1") {
                holder.container.setCardBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorWhite
                    )
                )
            } else {
                holder.container.setCardBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorGrey
                    )
                )
            }
            // A missing item or rating_count shows zero stars.
            holder.rating.rating = item?.rating_count?.toFloat() ?: 0.0f
            // The switch has already changed its checked state when this click fires; changeStatus
            // later sets it from the stored flag, so a failed request puts it back.
            holder.available.setOnClickListener {
                changeStatus(holder.available, position) {
                    // The callback only ever receives true, after a successful reply has flipped
                    // the flag; for example, a flag of "1" becomes "0", so the card turns grey.
                    if (it) {
                        if (data?.get(position)?.available == "1") {
                            holder.container.setCardBackgroundColor(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.colorWhite
                                )
                            )
                        } else {
                            holder.container.setCardBackgroundColor(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.colorGrey
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // binding errors are ignored
        }
    }

    /**
     * The loading indicator shown here is dismissed in both the reply branch and the error branch.
     */
    private fun changeStatus(available: Switch, position: Int, result: (Boolean) -> Unit) {
        // The variable is declared before it is assigned so that both subscriber lambdas can
        // dispose of the subscription once a reply or an error arrives.
        var disposable: Disposable? = null
        activity.showLoading()
        // The branch and dish ids are read from data when the call is made and sent as strings.
        disposable = ApiService.create()
            .toggalAvailable(
                data?.get(position)?.branch_id?.toString(),
                data?.get(position)?.dish_id?.toString()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ replay ->
                when {
                    // Only a "success" message changes local state, and the flag is flipped
                    // locally rather than read from the reply.
                    replay.message == "success" -> {
                        activity.showToast(
                            activity.resources.getString(R.string.update_success),
                            ToastableType.Success
                        )
                        if (data?.get(position)?.available == "1")
                            data?.get(position)?.available = "0"
                        else
                            data?.get(position)?.available = "1"
                        result(true)
                    }
                    // These five global error codes all end the session through logout.
                    replay.errors.global == "this_account_does_not_exist" ->
                        logout()
                    replay.errors.global == "user_not_defined" ->
                        logout()
                    replay.errors.global == "token_invalid" ->
                        logout()
                    replay.errors.global == "token_expired" ->
                        logout()
                    replay.errors.global == "token_not_provided" ->
                        logout()
                    replay.errors.global == "this_dish_does_not_belong_to_this_branch" ->
                        activity.showToast(activity.resources.getString(R.string.this_dish_does_not_belong_to_this_branch))
                    replay.errors.global == "validation_error" ->
                        activity.showToast(activity.resources.getString(R.string.validation_error))
                    else ->
                        activity.showToast(activity.resources.getString(R.string.someError))
                }
                available.isEnabled = true
                // The switch follows the stored flag: flipped on success, back as it was otherwise.
                available.isChecked = data?.get(position)?.available == "1"
                // After a reply has been handled, the subscription is disposed of and the loading
                // indicator is dismissed.
                disposable?.dispose()
                dissmisLoading(activity)
            }, {
                disposable?.dispose()
                available.isEnabled = true
                available.isChecked = data?.get(position)?.available == "1"
                dissmisLoading(activity)
                activity.showToast(activity.resources.getString(R.string.noInternet))
            })
    }

    /**
     * Clears three stored session keys, then finishes the current activity and starts
     * LoginActivity.
     */
    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        activity.finish()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuAdapterViewHolder {
        return MenuAdapterViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_menu,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    /**
     * Each view is looked up once, when the holder is created, and the holder is then reused
     * across binds.
     */
    class MenuAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var edit: LinearLayout = view.findViewById(R.id.edit)
        var serviceImage: RoundedImageView =
            view.findViewById(R.id.serviceImage)
        var title: TextView =
            view.findViewById(R.id.title)
        var price: TextView =
            view.findViewById(R.id.price)
        var desc: TextView =
            view.findViewById(R.id.desc)
        var available: Switch =
            view.findViewById(R.id.available)
        var rating: RatingBar =
            view.findViewById(R.id.rating)
        var swipeRevealLayout: SwipeRevealLayout =
            view.findViewById(R.id.SwipeRevealLayout)
        var container: CardView = view.findViewById(R.id.cv_im_container)

    }
}

/*
 * Binds notification entries to rows of item_notification, one row per list element. The activity
 * hands over its list; getItemCount reads its size and onBindViewHolder fills title, body and
 * creation date from the element at the position.
 */
package com.norsaria.jo3aan_delivery.main.notifications

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.notifications.modal.NotificationsModal

class NotificationsAdapter(
    private val data: MutableList<NotificationsModal.Data.Notification>,
    val activity: Activity
) : RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder>() {

    override fun onBindViewHolder(holder: NotificationsViewHolder, position: Int) {
        try {
            val currentModel = data[position]

            holder.title.text = currentModel?.title
            holder.body.text =  currentModel?.body
            holder.date.text =  currentModel?.created_at

        } catch (e: Throwable) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class NotificationsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The three views are looked up once per holder and reused each time it is bound again.
         */
        var title: TextView = view.findViewById(R.id.title)
        var body: TextView = view.findViewById(R.id.body)
        var date: TextView = view.findViewById(R.id.date)

    }

}

/*
 * Shows a list of drivers for selection, each row with a photo, name, a coloured status dot and a
 * radio button. A radio button click does not change the driver data here; it only passes the row
 * position to changeSelection. The checked state is read from isSelected on every bind, so the row
 * shows a new selection only after the data changes and the adapter rebinds.
 */
package com.norsaria.jo3aan_restaurants.main.orders.delivery_man

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DeliveryManResult
import com.norsaria.jo3aan_restaurants.utils.loadImage

class DeliveryManForSelectAdapter(private val data: List<DeliveryManResult.Data.Driver>, val activity: Activity, var changeSelection:(position:Int)->Unit) : RecyclerView.Adapter<DeliveryManForSelectAdapter.DeliveryManAdapterViewHolder>() {
    override fun onBindViewHolder(holder: DeliveryManAdapterViewHolder, position: Int) {
        try {
            val deliveryMan = data[position]

            loadImage(holder.serviceImage, deliveryMan.image , R.drawable.splash)
            holder.name.text = deliveryMan.name
            // A driver whose online value is exactly "0" gets the primary circle; any other value,
            // including null, gets the green one.
            holder.status.background = if (deliveryMan.online == "0") activity.resources.getDrawable(R.drawable.circle_primary) else activity.resources.getDrawable(R.drawable.circle_green)
            // A driver with available orders is marked with the accent colour
            if ((deliveryMan.available ?: "0").toInt() > 0) {
                // This overrides the online colour set above. A null available counts as "0". A
                // non-numeric value throws NumberFormatException, which the catch swallows, so the
                // row keeps its previous checked state and click listener.
                holder.status.background = activity.resources.getDrawable(R.drawable.circle_accent)
            }
            // Set on every bind because recycled rows keep their old check state, and a null
            // isSelected shows as unchecked.
            holder.radioButton.isChecked = deliveryMan.isSelected == true
            holder.radioButton.setOnClickListener {
                // The position is captured at bind time, so it can go stale if items move without
                // a rebind.
                changeSelection(position)
            }
        } catch (e: Throwable) {
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryManAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_delivery_man_for_select, parent, false)
        return DeliveryManAdapterViewHolder(view)
    }


    override fun getItemCount(): Int {
        return data.size
    }

    class DeliveryManAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var serviceImage: RoundedImageView = view.findViewById(R.id.serviceImage)
        var name: TextView = view.findViewById(R.id.name)
        var status: View = view.findViewById(R.id.status)
        var radioButton: RadioButton = view.findViewById(R.id.radioButton)
    }


}

/*
 * Fills RecyclerView rows with each driver's image, name, phone and star rating, and adds delete
 * and edit icons. Both icons call the same deleteDelivaryMan callback. Delete passes the row
 * position, while edit passes the position plus 1000000. The receiver has to tell the two requests
 * apart by range.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DeliveryManResult
import com.norsaria.jo3aan_restaurants.utils.loadImage

class DeliveryManAdapter(private val data: List<DeliveryManResult.Data.Driver>, val activity: Activity,val deleteDelivaryMan:(position:Int)->Unit) :
    RecyclerView.Adapter<DeliveryManAdapter.DeliveryManAdapterViewHolder>() {

    override fun onBindViewHolder(holder: DeliveryManAdapterViewHolder, position: Int) {
        // Any exception while binding is caught and dropped, so the row keeps whatever values its
        // recycled holder showed before.
        try {
            val delivaryManDataItem  = data[position]
            loadImage(holder.serviceImage, delivaryManDataItem.image, R.drawable.splash)
            holder.name.text = delivaryManDataItem.name
            holder.phone.text = delivaryManDataItem.phone_number
            // A missing or non-numeric rating shows zero stars.
            holder.rating.rating = delivaryManDataItem.rating?.toFloatOrNull() ?: 0F

            holder.delete.setOnClickListener {
                //delete driver
                deleteDelivaryMan(position)
            }
            // For example, editing row 3 sends 1000003; this stays separate from deletes only
            // while the list holds fewer than 1000000 drivers.
            holder.editDriver.setOnClickListener {
                // offset marks an edit request instead of a delete
                deleteDelivaryMan(position+1000000)
            }
        } catch (e: Throwable) {
        }


    }

    /**
     * Looks up each child view once by id from item_delivery_man, so rebinding does not search the
     * view tree again.
     */
    class DeliveryManAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var serviceImage: RoundedImageView = view.findViewById(R.id.serviceImage)
        var name: TextView = view.findViewById(R.id.name)
        var phone: TextView = view.findViewById(R.id.phone)
        var rating: RatingBar = view.findViewById(R.id.rating)
        var delete: ImageView = view.findViewById(R.id.delete)
        var editDriver: ImageView = view.findViewById(R.id.editDriver)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryManAdapterViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_delivery_man, parent, false)
        return DeliveryManAdapterViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}

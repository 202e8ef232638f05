/*
 * Shows a list of transactions as rows of the item_statistics layout, one row per entry.
 * onCreateViewHolder inflates a row and the holder looks up its views once; onBindViewHolder then
 * fills title, date and amount from the entry at that position. A null list counts as empty.
 */
package com.norsaria.jo3aan_restaurants.main.statistics

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.statistics.modal.StatisticsModal.Data.Transaction

class StatisticsAdapter(private val data: MutableList<Transaction>?, val activity: Activity) : RecyclerView.Adapter<StatisticsAdapter.StatisticsAdapterViewHolder>() {

    override fun onBindViewHolder(holder: StatisticsAdapterViewHolder, position: Int) {
        // Any error while binding is swallowed, so the row keeps whatever text its recycled views
        // last held.
        try {
            val model = data?.get(position)
            // Type and id are joined with a space, e.g. entity_type ORDER and id 12 give "ORDER
            // 12".
            holder.title.text= "${model?.entity_type} ${model?.id}"
            holder.date.text = model?.created_at
            holder.price.text = model?.amount
        } catch (e: Throwable) {
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatisticsAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_statistics, parent, false)
        return StatisticsAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    class StatisticsAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var image: RoundedImageView = view.findViewById(R.id.image)
        var price : TextView = view.findViewById(R.id.price)
        var title : TextView = view.findViewById(R.id.title)
        var date : TextView = view.findViewById(R.id.date)


    }


}

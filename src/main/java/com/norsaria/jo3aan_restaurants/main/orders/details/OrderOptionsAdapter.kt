/*
 * Lists one row per entry of data and pairs it by index with titles and prices. Each price shows a
 * multiplier from the order quantity, except on the delivery row.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R

class OrderOptionsAdapter(
    private val data: List<String>,
    private val titles: List<String>,
    private val prices: List<String>,
    private val quantity: String,
    val activity: AppCompatActivity,
) : RecyclerView.Adapter<OrderOptionsAdapter.OrderOptionsViewHolder>() {
    override fun onBindViewHolder(holder: OrderOptionsViewHolder, position: Int) {
        try {
            val item = data[position]
            holder.name.text = titles[position]
            holder.content.text = item
            // A row whose title equals the delivery string shows the price alone. Other rows
            // append the quantity, so "5 TL" with quantity "2" reads "5 TL X2".
            holder.price.text =
                if (holder.name.text == activity.resources.getString(R.string.delivery))
                    prices[position]
                else "${prices[position]} X${quantity}"
        }
        catch (e : Throwable){

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderOptionsViewHolder {
        return OrderOptionsViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_option, parent, false)
        )
    }

    /**
     * Only data sets the count, so titles and prices need at least as many entries.
     */
    override fun getItemCount() = data.size

    class OrderOptionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView =
            view.findViewById(R.id.name)
        var content: TextView =
            view.findViewById(R.id.content)
        var price : TextView =
        view.findViewById(R.id.price)
    }
}

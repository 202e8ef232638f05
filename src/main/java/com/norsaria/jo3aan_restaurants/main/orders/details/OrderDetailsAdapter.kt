/*
 * Binds each dish of an order into a row showing its title, quantity, a formatted price and, for a
 * non-zero discount, the original price struck through. For each row, the dish's side-dish values
 * whose status is true are flattened into three index-aligned lists. Those lists go with the
 * quantity to a nested vertical OrderOptionsAdapter, and the dish's options go to a horizontal
 * MealsOptionsAdapter. New adapters and layout managers are built on every bind. Any throwable
 * during binding is logged, which leaves the row partly filled.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class OrderDetailsAdapter(
    private val data: List<OrderModal.Data.Order.Dishe?>,
    val activity: AppCompatActivity,
    val delivery_fee: String,
    val delivery_type: String,
    val note: String,
) : RecyclerView.Adapter<OrderDetailsAdapter.OrderDetailsViewHolder>() {
    /**
     * Set to true on the first bind while delivery_type is exactly "DELIVERY" and never reset
     * here, so it follows the constructor value rather than any single row.
     */
    var isDelivery = false
    override fun onBindViewHolder(holder: OrderDetailsViewHolder, position: Int) {
        try {
            val item = data[position]
            holder.name.text = item?.dish?.title
            holder.quantity.text = item?.quantity
            holder.price.text = calcPrice(item)
            // Hidden first, so a recycled row shows no struck-through price of another dish.
            holder.OriginalPrice.visibility = View.GONE
            // A null discount also passes this test, because its length is null and not 0. It then
            // reaches the else branch below, because null differs from every zero spelling; only
            // an empty string skips both.
            if (item?.dish?.discount?.length != 0)
            {
                // A non-zero discount shows the original price struck through
                if (!(item?.dish?.discount != "0.0" && item?.dish?.discount != "0.00"&& item?.dish?.discount != "0"))
                {
                }
                else {
                    holder.OriginalPrice.text = "${item?.dish?.price} TL"
                    // Assigning the flag replaces any other paint flags on this view instead of
                    // adding to them.
                    holder.OriginalPrice.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    holder.OriginalPrice.visibility = View.VISIBLE
                }
            }
            val extraItems: MutableList<String> = ArrayList()
            val extraItemsContent: MutableList<String> = ArrayList()
            val extraItemsPrice: MutableList<String> = ArrayList()
            item?.side_dishes?.forEach { sideDish -> if (sideDish != null) {
                sideDish.values?.forEach { value ->
                    if (value != null) {
                        // Only values with status true are listed; a null status is not listed.
                        if (value.status == true) {
                            // Skip the "without" choice
                            if (value.title?.trim() != "بدون")
                            {
                                extraItems.add(sideDish.title ?: "")
                                // A null price shows as "0 TL", and null titles become empty
                                // strings, so the three lists always grow together and stay the
                                // same length.
                                extraItemsPrice.add("${value.price ?: "0"} TL")
                                extraItemsContent.add(value.title ?: "")
                            }
                        }
                    }
                }
            }

            }

            if (delivery_type == "DELIVERY") {
                if (!isDelivery) {
                    isDelivery = true
                }
            }
            // A null quantity is passed as an empty one, so the row still gets its nested lists.
            val extraItemsAdapter = OrderOptionsAdapter(extraItemsContent, extraItems, extraItemsPrice, item?.quantity ?: "", activity)
            val extraItemsLayoutManager = LinearLayoutManager(activity)
            holder.extraItem.layoutManager = extraItemsLayoutManager
            holder.extraItem.itemAnimator = DefaultItemAnimator()
            holder.extraItem.adapter = extraItemsAdapter

            // The click callback given here ignores both of its arguments.
            val optionsAdapter = MealsOptionsAdapter(item?.options,activity,false){
                    _, _ ->
            }
            val optionsLayoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL , false)
            holder.meals_options.layoutManager = optionsLayoutManager
            holder.meals_options.itemAnimator = DefaultItemAnimator()
            holder.meals_options.adapter = optionsAdapter
        }
        catch (t : Throwable)
        {
            // A null message is logged as the text "null".
            Log.e("Error" , t.message.toString())
        }

    }
    /**
     * Uses the dish's price when the discount is an empty string, and its cost otherwise,
     * including when the discount is null. A null number counts as 0.0; a non-numeric one throws,
     * which the caller's catch logs. Locale.US with "#.##" gives a dot separator and at most two
     * decimals: 10.0 gives "10 TL" and 3.456 gives "3.46 TL".
     */
    private fun calcPrice(dish :OrderModal.Data.Order.Dishe?) : String {
        var total = 0.0
        if (dish?.dish?.discount?.length == 0) {
            total += dish?.dish?.price?.toDouble() ?: 0.0
        } else {
            total += dish?.dish?.cost?.toDouble() ?: 0.0
        }
        val df =
            NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        df.applyPattern("#.##")

        return "${df.format(total)} TL"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailsViewHolder {
        return OrderDetailsViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_details, parent, false)
        )
    }

    /**
     * Null entries are counted too; calcPrice gives such a row a price of "0 TL".
     */
    override fun getItemCount() = data.size

    class OrderDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var serviceImage: RoundedImageView =
            view.findViewById(R.id.serviceImage)
        var name: TextView =
            view.findViewById(R.id.name)
        var quantity: TextView =
            view.findViewById(R.id.quantity)
        var extraItem: RecyclerView =
            view.findViewById(R.id.extraItem)
        var price: TextView =
            view.findViewById(R.id.price)

        var meals_options: RecyclerView=
            view.findViewById(R.id.meals_options)

        var OriginalPrice: TextView = view.findViewById(R.id.OriginalPrice)

        var priceLayout: LinearLayout = view.findViewById(R.id.priceLayout)
        var quantityLayout: LinearLayout = view.findViewById(R.id.quantityLayout)
    }
}

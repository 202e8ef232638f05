/*
 * Shows a dish's options, drawing disabled ones (status false) in grey with a line across the
 * text. When isEdit is true, tapping a row flips that option's status in the shared list. It
 * updates the row at once, reports the option id and new status to funChangeState, then rebinds
 * every row.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mcxiaoke.koi.ext.dpToPx
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal

class MealsOptionsAdapter(private val data: List<OrderModal.Data.Order.Dishe.Option>?, val activity: Activity, val isEdit: Boolean = true, val funChangeState: (id:Int, status:Boolean) -> Unit) : RecyclerView.Adapter<MealsOptionsAdapter.MealsOptionsViewHolder>() {
    override fun onBindViewHolder(holder: MealsOptionsViewHolder, position: Int) {
        try {
            val option = data?.get(position)
            holder.text.text = option?.text

            if (option?.status == false) {
                holder.text.setTextColor(activity.resources.getColor(R.color.colorGrey))
                // Measuring with 0, 0 means unspecified size, so measuredWidth is the text's
                // natural width even before layout.
                holder.text.measure(0, 0)
                holder.line.visibility = View.VISIBLE
                val params = RelativeLayout.LayoutParams(holder.text.measuredWidth + 20, activity.dpToPx(2))
                params.addRule(RelativeLayout.CENTER_VERTICAL)
                holder.line.layoutParams = params

            } else {
                holder.text.setTextColor(activity.resources.getColor(R.color.colorBlack))
                holder.line.visibility = View.GONE
            }
            // When isEdit is false, no click listener is set, so the options are read-only.
            if (isEdit) {
                holder.continer.setOnClickListener {
                    // Both a false and a null status go to the else branch below and become true.
                    if (option?.status == true) {
                        holder.text.setTextColor(activity.resources.getColor(R.color.colorGrey))
                        holder.line.visibility = View.VISIBLE
                        option.status = false
                        // This line omits the extra 20 px, but notifyDataSetChanged rebinds the
                        // row and replaces it with the wider line from the bind path.
                        val params = RelativeLayout.LayoutParams(holder.text.measuredWidth, activity.dpToPx(2))
                        params.addRule(RelativeLayout.CENTER_VERTICAL)
                        holder.line.layoutParams = params
                        // An option with a null id is reported as id 0.
                        funChangeState(option.id?.toInt() ?: 0, false)
                    } else {
                        holder.text.setTextColor(activity.resources.getColor(R.color.colorBlack))
                        holder.line.visibility = View.GONE
                        option?.status = true
                        funChangeState(option?.id?.toInt() ?: 0, true)
                    }
                    // Rebinding all rows keeps each row's colour and line in step with the status
                    // values just changed.
                    notifyDataSetChanged()
                }
            }


        } catch (e: Throwable) {
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MealsOptionsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false)
        return MealsOptionsViewHolder(view)
    }


    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    class MealsOptionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var continer: RelativeLayout = view.findViewById(R.id.continer)
        var text: TextView = view.findViewById(R.id.text_option)
        var line: View = view.findViewById(R.id.red_line)
    }

}

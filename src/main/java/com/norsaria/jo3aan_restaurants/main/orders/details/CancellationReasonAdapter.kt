/*
 * Shows cancellation reasons as radio buttons whose checked state comes from each reason's checked
 * flag. A click passes the reason's id and row position to funChangeState. The adapter never
 * changes checked itself; clearing other reasons is left to whatever handles the callback.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.orders.model.CancellationReason

class CancellationReasonAdapter(private val data: List<CancellationReason.Data.Content>?, val activity: Activity, val funChangeState: (id_reason:Int, position:Int) -> Unit) : RecyclerView.Adapter<CancellationReasonAdapter.MealsOptionsViewHolder>() {
    override fun onBindViewHolder(holder: MealsOptionsViewHolder, position: Int) {
        try {
            val reason = data?.get(position)

            holder.radioButton.isChecked = reason?.checked ?: false
            holder.radioButton.text = reason?.title


            holder.radioButton.setOnClickListener {
                if (reason != null) {
                    // A reason with a null id sends no callback, though the clicked radio button
                    // can still show as checked until the row is rebound.
                    reason.id?.let { reasonId -> funChangeState(reasonId,position) }
                }

            }


        } catch (e: Throwable) {
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MealsOptionsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cancellation_reason, parent, false)
        return MealsOptionsViewHolder(view)
    }


    override fun getItemCount(): Int {
        // A null list shows zero rows rather than failing.
        return data?.size ?: 0
    }

    class MealsOptionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var radioButton: RadioButton = view.findViewById(R.id.cb_id_radio_button)

    }

}

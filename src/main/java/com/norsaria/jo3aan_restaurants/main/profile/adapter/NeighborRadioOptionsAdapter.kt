/*
 * Shows neighborhoods as radio-button rows in a RecyclerView, labelled
 * "municipality/neighborhood", and reports taps through resultFun with the row index. Binding sets
 * each row's checked state from the item's status. The row container forwards its clicks to the
 * radio button, so either tap path gives the same callback.
 */
package com.norsaria.jo3aan_restaurants.main.profile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.profile.modal.NeighborhoodModal

class NeighborRadioOptionsAdapter(var data: List<NeighborhoodModal.Data.Neighborhood?>,
     val resultFun: (position : Int) -> Unit ) : RecyclerView.Adapter<NeighborRadioOptionsAdapter.RadioViewHolder  >() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_radio_option, parent, false)
        return RadioViewHolder(v)
    }

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {

            val item =  data.get(position)
            // The non-null assertion throws NullPointerException when the item or its status is
            // null.
            holder.radio.isChecked = item?.status!!
            holder.item_id.text = item?.id
            // For example municipality "A" and neighborhood "B" display as "A/B".
            holder.item_title.text = item?.municipality_name + "/" + item?.name

            holder.radio.setOnClickListener {
                // call callback with index clicked
                resultFun(position)
            }
            holder.container.setOnClickListener {
                // Forwarding through performClick keeps a single click path into resultFun.
                holder.radio.performClick()
            }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class RadioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: LinearLayout = itemView.findViewById(R.id.ll_iro_item)
        val radio: RadioButton = itemView.findViewById(R.id.rb_iro_radio_button)
        val item_id: TextView = itemView.findViewById(R.id.tv_iro_id)
        val item_title: TextView = itemView.findViewById(R.id.tv_iro_name)
    }
}

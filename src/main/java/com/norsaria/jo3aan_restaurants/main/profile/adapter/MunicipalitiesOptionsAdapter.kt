/*
 * Shows municipalities as checkbox rows in a RecyclerView and reports taps by position through
 * resultFun. Each bind copies the item's status, id and localized name into a recycled row.
 * Tapping either the checkbox or the surrounding row container ends in the same resultFun call
 * with that row's index.
 */
package com.norsaria.jo3aan_restaurants.main.profile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult
import com.norsaria.jo3aan_restaurants.utils.LocaleManager

class MunicipalitiesOptionsAdapter(
    var data: List<CoveringAreasResult.Data.Municipality>,
         val resultFun: (position : Int) -> Unit ) : RecyclerView.Adapter<MunicipalitiesOptionsAdapter.RadioViewHolder  >() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_check_option, parent, false)
        return RadioViewHolder(v)
    }

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {

            val item =  data.get(position)
            // Set on every bind so a recycled row never keeps the previous item's checked state.
            holder.radio.isChecked = item.status
            holder.item_id.text = item.id
            // Only the language code "ar" picks name_ar; every other language shows name_en.
            holder.item_title.text = if(LocaleManager.getLanguage(holder.itemView.context) == "ar") item.name_ar else item.name_en

            holder.radio.setOnClickListener {
                // call callback with index clicked
                resultFun(position)
            }
            holder.container.setOnClickListener {
                // performClick toggles the checkbox and fires its listener, so a row tap behaves
                // exactly like a checkbox tap.
                holder.radio.performClick()
            }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up the row's views once at creation so binds reuse them without repeated findViewById
     * calls.
     */
    class RadioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: LinearLayout = itemView.findViewById(R.id.ll_ico_item)
        val radio: CheckBox = itemView.findViewById(R.id.chk_ico_radio_button)
        val item_id: TextView = itemView.findViewById(R.id.tv_ico_id)
        val item_title: TextView = itemView.findViewById(R.id.tv_ico_name)
    }
}

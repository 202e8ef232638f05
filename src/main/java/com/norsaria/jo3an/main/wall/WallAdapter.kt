/*
 * Supplies a RecyclerView with rows whose layout alternates by position. getItemViewType maps even
 * positions to 0 and odd positions to 1. onCreateViewHolder inflates item_normal_wall for 0 and
 * item_media_wall for anything else. Each holder looks up restLogo and restName once, when it is
 * created. The row count always equals the size of the list passed in.
 */
package com.norsaria.jo3an.main.wall

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.norsaria.jo3aan_restaurants.R

class WallAdapter(
    private val data: List<String>,
    val activity: Activity
) : Adapter<ViewHolder>() {

    val detailsData: MutableList<String> = mutableListOf("", "", "", "", "", "")

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val restaurant = data[position]

        } catch (ex: Throwable) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than 0 falls through to the media layout.
        return if (viewType == 0) {
            // attachToRoot is false because RecyclerView adds the row itself, while parent still
            // supplies the layout params.
            val view = inflater.inflate(R.layout.item_normal_wall, parent, false)
            NormalWallViewHolder(
                view
            )
        } else {
            val view = inflater.inflate(R.layout.item_media_wall, parent, false)
            WithMediaWallViewHolder(
                view
            )
        }
    }

    // Even positions use the plain layout, odd positions the media layout
    override fun getItemViewType(position: Int): Int = if (position % 2 == 0) 0 else 1

    override fun getItemCount(): Int {
        // For example, the 15-entry list from WallActivity yields rows at positions 0 to 14.
        return data.size
    }

    /**
     * Both holders resolve the same ids, so each inflated layout must contain restLogo and
     * restName; otherwise the lookup yields null and assigning it to these non-null properties
     * fails.
     */
    class NormalWallViewHolder(view: View) : ViewHolder(view) {
        var restLogo: ImageView
        var restName: TextView

        init {
            restLogo = view.findViewById(R.id.restLogo)
            restName = view.findViewById(R.id.restName)
        }
    }

    class WithMediaWallViewHolder(view: View) : ViewHolder(view) {
        var restLogo: ImageView
        var restName: TextView

        init {
            restLogo = view.findViewById(R.id.restLogo)
            restName = view.findViewById(R.id.restName)
        }
    }
}

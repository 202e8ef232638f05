package com.norsaria.jo3aan_restaurants.main.profile.adapter

import androidx.recyclerview.widget.DiffUtil
import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult.Data.CoverdArea

/**
 * Covered areas are the same item when their ids match, and unchanged when every field matches.
 */
class dataDifUtilCallback : DiffUtil.ItemCallback<CoverdArea>() {
    override fun areItemsTheSame(oldItem: CoverdArea, newItem: CoverdArea) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: CoverdArea, newItem: CoverdArea) = oldItem == newItem
}

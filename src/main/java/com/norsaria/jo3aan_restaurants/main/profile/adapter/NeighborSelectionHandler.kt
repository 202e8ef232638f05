/*
 * Function object that, when a neighborhood is chosen, copies its ids and names into the cover
 * area and refreshes the holder's label. It acts only if the holder still shows the position it
 * was created for.
 */
package com.norsaria.jo3aan_restaurants.main.profile.adapter

import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult
import com.norsaria.jo3aan_restaurants.main.profile.modal.NeighborhoodModal

internal class NeighborSelectionHandler(
    val position: Int,
    val holder: CoveringAreaAdapter.CoveringAreaViewHolder,
    val coverArea: CoveringAreasResult.Data.CoverdArea
): (NeighborhoodModal.Data.Neighborhood) -> Unit {
    override fun invoke(neighborhood: NeighborhoodModal.Data.Neighborhood) {
        // ignore the selection if the holder has been rebound to another item
        if(position == holder.adapterPosition){
            // Writes straight into the shared cover-area model, so whoever holds it sees the new
            // selection.
            coverArea.neighborhood_id = neighborhood.id
            coverArea.neighborhood_name  = neighborhood.name
            coverArea.municipality_id  = neighborhood.municipality_id
            coverArea.municipality_name  = neighborhood.municipality_name
            holder.neighborName.setText( "${ coverArea.municipality_name}" + "/" + "${coverArea.neighborhood_name}")
            // Runs only after the model fields and the label are updated.
            holder.onNeibghorSelected()
        }
    }
}

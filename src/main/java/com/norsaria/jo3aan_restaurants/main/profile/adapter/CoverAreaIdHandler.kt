/*
 * Function object that writes each received string into the wrapped cover area's id field.
 */
package com.norsaria.jo3aan_restaurants.main.profile.adapter

import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult

class CoverAreaIdHandler(
    val coverArea: CoveringAreasResult.Data.CoverdArea
) : (String) -> Unit {
    override fun invoke(it: String) {
        coverArea.id = it
    }

}

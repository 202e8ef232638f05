/*
 * Models a result that carries either data or validation errors, plus an optional message, as
 * nested data classes with nullable fields throughout. The data holds a mutable list of covered
 * areas and a read-only list of municipalities.
 */
package com.norsaria.jo3aan_restaurants.main.profile.modal

import com.norsaria.jo3an.api.base.ValidationError

data class CoveringAreasResult(
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * Covered areas are held in a MutableList, so entries can be added or removed in place, while
     * municipalities cannot.
     */
    data class Data(
        val covered_areas: MutableList<CoverdArea>?,
        val municipalities: List<Municipality>?,
        val result: String?
    ) {
        /**
         * Every value is a string. Without explicit arguments, minimum_free_shipping is "0",
         * submitted is "1" and both statuses are null.
         */
        data class CoverdArea(
            var id: String?,
            var branch_id: String?,
            var city_id: String?,
            var municipality_id: String?,
            var municipality_name: String?,
            var neighborhood_id: String?,
            var neighborhood_name: String?,
            var delivery_time: String?,
            var delivery_fee: String?,
            var minimun_order: String?,
            var minimum_free_shipping: String? = "0",
            var submitted: String = "1",
            var area_status: String? = null,
            var status: String? = null
        )

        /**
         * Every parameter has a default, with status false, so a no-argument instance can be
         * built.
         */
        data class Municipality(
            var id: String?=null,
            var city_id: String?=null,
            var name_ar: String?=null,
            var name_en: String?=null,
            var municipality_key: String?=null,
            var municipality_city: String?=null,
            var status: Boolean=false
        )
    }


}

/*
 * Holds the reply to creating one delivery area: an optional payload, validation errors and a
 * message, where the payload nests an optional area record beside a result string.
 */
package com.norsaria.jo3aan_restaurants.main.profile.modal

import com.norsaria.jo3an.api.base.ValidationError

data class CreateSingleAreaResult(
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val area: Area?,
        val result: String?
    ) {
        /**
         * Ids, times, fees and amounts are all strings; only the last three fields have defaults,
         * so building an Area needs the first ten passed, and submitted can't be null.
         */
        data class Area(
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
            var status: String? = null
        )
    }

}

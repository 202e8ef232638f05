/*
 * Holds a neighborhood list reply: optional data carrying the neighborhoods, a more_available
 * string and a result, plus an errors object with one global message.
 */
package com.norsaria.jo3aan_restaurants.main.profile.modal

data class NeighborhoodModal(
    var data: Data?,
    var errors: Errors?,
    var message: String?
) {
    data class Errors(
        var global: String?
    )

    data class Data(
        var more_available: String?,
        var neighborhoods: List<Neighborhood>?,
        var result: String?
    ) {
        /**
         * Every field has a default, so Neighborhood() builds an empty entry; status is a non-null
         * Boolean that starts false.
         */
        data class Neighborhood(
            var id: String? = null,
            var name: String? = null,
            var municipality_name: String? = null,
            var municipality_id: String? = null,
            var status: Boolean = false
        )
    }
}

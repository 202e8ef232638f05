/*
 * Data classes model a response about dishes in three layers: a top-level wrapper, a Data payload
 * holding a list of Dishe entries, and an Errors holder. Each Dishe carries both dish fields and
 * the fields of the branch and restaurant that offer it. Because they are data classes, equals,
 * hashCode, toString and copy all come from the constructor properties.
 */
package com.norsaria.jo3aan_restaurants.main.menu.modal

/**
 * All three properties are nullable, so callers must handle a response that lacks data, errors or
 * message.
 */
data class DishesModal(
    var data: Data?,
    var errors: Errors?,
    var message: String?
) {
    /**
     * Holds only one nullable global string.
     */
    data class Errors(
        var global: String?
    )

    /**
     * Callers can add or remove dishes in place because dishes is a MutableList; more_available
     * and result are plain strings, not booleans.
     */
    data class Data(
        var dishes: MutableList<Dishe>?,
        var more_available: String?,
        var result: String?
    ) {
        /**
         * Prices, costs, coordinates and ratings are strings, and opening and closing times are
         * stored per weekday. Only available and dish_category are non-null, so both must be given
         * to construct a Dishe; dish_category is a val and cannot be reassigned.
         */
        data class Dishe(
            var accept_bankcard: Int?,
            var address: String?,
            var air_conditioning: Int?,
            var branch_description: String?,
            var branch_id: Int?,
            var branch_status: String?,
            var branch_title: String?,
            var calories: Int?,
            var carbs: Int?,
            var city_id: Int?,
            var cost: String?,
            var covered_area_diameter: String?,
            var currency: String?,
            var delivery_fee: Int?,
            var delivery_service: Int?,
            var delivery_time: Int?,
            var discount: String?,
            var discount_deadline: String?,
            var discount_type: String?,
            var dish_description: String?,
            var dish_id: Int?,
            var dish_image: String?,
            var dish_status: String?,
            var dish_title: String?,
            var estimated_time_to_prepare: Int?,
            var fats: Int?,
            var fri_closing_time: String?,
            var fri_opening_time: String?,
            var internet_service: Int?,
            var latitude: String?,
            var longitude: String?,
            var minimun_order: Int?,
            var mon_closing_time: String?,
            var mon_opening_time: String?,
            var price: String?,
            var price_per_person_high: String?,
            var price_per_person_low: String?,
            var prots: Int?,
            var rating: String?,
            var rating_count: Int?,
            var reservation_service: Int?,
            var restaurant_id: Int?,
            var sat_closing_time: String?,
            var sat_opening_time: String?,
            var smoking_zone: Int?,
            var sun_closing_time: String?,
            var sun_opening_time: String?,
            var thu_closing_time: String?,
            var thu_opening_time: String?,
            var tue_closing_time: String?,
            var tue_opening_time: String?,
            var type: String?,
            var wed_closing_time: String?,
            var wed_opening_time: String?,
            var available: String,
            val dish_category: String
        )
    }
}

/*
 * Holds a profile response as nested plain classes: the top level has an optional data payload,
 * optional errors and a message, and data holds one branch with its categories. Every leaf value
 * is a String, including coordinates, opening times and fees, so callers convert them where they
 * need numbers or flags.
 */
package com.norsaria.jo3aan_restaurants.main.profile.modal

/**
 * A plain class rather than a data class, so unlike its nested types it gets no generated equals,
 * hashCode, toString or copy.
 */
class ProfileModal(
    var data: Data?,
    var errors: Errors?,
    var message: String?
) {
    data class Data(
        var branch: Branch?,
        var more_available: String?,
        var result: String?
    ) {

        /**
         * Only phone_number and maximum_order_capacity are non-null and must be given at
         * construction. The var properties, such as delivery_fee and online, can be reassigned
         * after creation, while the val ones stay fixed.
         */
        data class Branch(
            val accept_bankcard: String?,
            val address: String?,
            val air_conditioning: String?,
            val categories: List<Category>?,
            val city: String?,
            val country: String?,
            val cover_image: String?,
            var covered_area_diameter: String?,
            val currency: String?,
            var delivery_fee: String?,
            val delivery_service: String?,
            var delivery_time: String?,
            val description: String?,
            val distance: String?,
            val favorite: String?,
            val fri_closing_time: String?,
            val fri_opening_time: String?,
            val id: String?,
            val internet_service: String?,
            val latitude: String?,
            val logo: String?,
            val longitude: String?,
            var minimun_order: String?,
            val mon_closing_time: String?,
            val mon_opening_time: String?,
            val open: String?,
            val price_per_person_high: String?,
            val price_per_person_low: String?,
            val rating: String?,
            val reservation_service: String?,
            val sat_closing_time: String?,
            val sat_opening_time: String?,
            val short_description: String?,
            val smoking_zone: String?,
            val sun_closing_time: String?,
            val sun_opening_time: String?,
            val thu_closing_time: String?,
            val thu_opening_time: String?,
            val title: String?,
            val tue_closing_time: String?,
            val tue_opening_time: String?,
            val wed_closing_time: String?,
            val wed_opening_time: String?,
            var online: String?,

            var phone_number: String,
            var maximum_order_capacity: String
        ) {
            data class Category(
                val id: String?,
                val title: String?
            )
        }
    }

    /**
     * Carries a single global error string, which may be null.
     */
    data class Errors(
        var global: String?
    )
}

/*
 * Models a reservations response as nested nullable data classes. A top-level wrapper holds a data
 * payload, an errors object and a message, and the payload carries a list of reservations, each
 * embedding its branch and customer. Every property is a nullable var with no default, so callers
 * must null-check each level. Numeric, time and flag values all arrive as String and need parsing
 * before use.
 */
package com.norsaria.jo3aan_restaurants.main.reservation.modal

/**
 * As a data class, its equals, hashCode, toString and copy cover all three properties, and
 * equality recurses into the nested data classes. Copy is shallow, so a copied instance shares the
 * same Data object and reservations list.
 */
data class ReservationModal(
    var data: Data?,
    var errors: Errors?,
    var message: String?
) {
    /**
     * A null reservations list and an empty one are distinct values for equality. more_available
     * and result stay raw strings with no interpretation here.
     */
    data class Data(
        var more_available: String?,
        var reservations: List<Reservation>?,
        var result: String?
    ) {
        /**
         * Nothing here ties approved to status, and number_of_people and reservation_time stay
         * unparsed strings.
         */
        data class Reservation(
            var approved: String?,
            var branch: Branch?,
            var created_at: String?,
            var customer: Customer?,
            var customer_notes: String?,
            var id: String?,
            var number_of_people: String?,
            var reservation_time: String?,
            var restaurant_notes: String?,
            var table: String?,
            var status: String?
        ) {
            /**
             * Opening and closing times are stored as separate pairs for each weekday from mon to
             * sun, so picking one day's hours means choosing the property by day. Both list
             * properties allow a null list as well as null elements.
             */
            data class Branch(
                var open: String?,
                var accept_bankcard: String?,
                var address: String?,
                var air_conditioning: String?,
                var categories: List<Category?>?,
                var city: String?,
                var country: String?,
                var cover_image: String?,
                var covered_area_diameter: String?,
                var currency: String?,
                var delivery_fee: String?,
                var delivery_service: String?,
                var delivery_time: String?,
                var description: String?,
                var distance: String?,
                var favorite: String?,
                var fri_closing_time: String?,
                var fri_opening_time: String?,
                var id: String?,
                var internet_service: String?,
                var kitchen_categories: List<KitchenCategory?>?,
                var latitude: String?,
                var logo: String?,
                var longitude: String?,
                var maximum_order_capacity: String?,
                var minimun_order: String?,
                var mon_closing_time: String?,
                var mon_opening_time: String?,
                var online: String?,
                var phone_number: String?,
                var price_per_person_high: String?,
                var price_per_person_low: String?,
                var rating: String?,
                var rating_count: String?,
                var reservation_service: String?,
                var sat_closing_time: String?,
                var sat_opening_time: String?,
                var short_description: String?,
                var smoking_zone: String?,
                var sun_closing_time: String?,
                var sun_opening_time: String?,
                var thu_closing_time: String?,
                var thu_opening_time: String?,
                var title: String?,
                var tue_closing_time: String?,
                var tue_opening_time: String?,
                var wed_closing_time: String?,
                var wed_opening_time: String?
            ) {
                // It has the same shape as Category, but as a separate type a KitchenCategory
                // never equals a Category with the same id and title.
                data class KitchenCategory(
                    var id: String?,
                    var title: String?
                )

                data class Category(
                    var id: String?,
                    var title: String?
                )
            }

            /**
             * With no defaults, building one directly needs all fourteen values, even when they
             * are null.
             */
            data class Customer(
                var city: String?,
                var country: String?,
                var email: String?,
                var id: String?,
                var image: String?,
                var name: String?,
                var online: String?,
                var phone_number: String?,
                var rating: String?,
                var raw_email: String?,
                var registration_type: String?,
                var status: String?,
                var token: String?,
                var type: String?
            )
        }
    }

    /**
     * It holds a single global message only, so this shape has no place for errors tied to
     * individual fields.
     */
    data class Errors(
        var global: String?
    )
}

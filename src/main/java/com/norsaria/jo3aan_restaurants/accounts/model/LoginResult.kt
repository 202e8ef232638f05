/*
 * Nested data classes model a login response: a top-level result holding optional data, validation
 * errors and a message, where the data carries the signed-in user and that user's branch with its
 * categories. Almost every field is nullable, so callers must check for null at each level before
 * reading a value.
 */
package com.norsaria.jo3aan_restaurants.accounts.model

import androidx.annotation.Keep
import com.norsaria.jo3an.api.base.ValidationError

@Keep
data class LoginResult(
     val data: Data?,
     val errors: ValidationError?,
     val message: String?
){
    /**
     * Groups the branch, a result string and the user, any of which may be null.
     */
    @Keep
    data class Data(
         val branch: Branch?,
         val result: String?,
         val user: User?
    ) {
        /**
         * Numeric and flag-like values such as id, rating and online are held as strings, so
         * callers must parse them themselves.
         */
        @Keep
        data class User(
             val city: String?,
             val country: String?,
             val email: String?,
             val id: String?,
             val image: String?,
             val name: String?,
             val online: String?,
             val phone_number: String?,
             val rating: String?,
             val registration_type: String?,
             val status: String?,
             val token: String?,
             val type: String?
        )

        /**
         * Only phone_number and maximum_order_capacity are non-null, so building a Branch requires
         * both. They, the delivery fields, minimun_order, online and is_grocery are var and can
         * change after construction. Opening and closing times are stored as separate strings for
         * each weekday.
         */
        @Keep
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
             val food_rating: String?,
             val service_rating: String?,
             val speed_rating: String?,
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
             var maximum_order_capacity: String,
             var is_grocery: String?,
        ) {
            // An entry of the branch's categories list, with a nullable id and title.
            @Keep
            data class Category(
                 val id: String?,
                 val title: String?
            )
        }
    }
}

/*
 * Wraps a driver list response whose data, errors and message may each be null. Every driver
 * attribute is kept as a nullable string, so values like rating and online arrive as text.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man.model

import com.norsaria.jo3an.api.base.ValidationError

data class DeliveryManResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * The list, the more_available flag and the result may each be missing and need null checks.
     */
    data class Data(
        val drivers: List<Driver>?,
        val more_available: String?,
        val result: String?
    ) {
        /**
         * Because isSelected is a constructor property, it takes part in equals and hashCode, so
         * toggling it changes driver equality.
         */
        data class Driver(
            val available: String?,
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
            val type: String?,
            var isSelected: Boolean = false
        )
    }
}

/*
 * Holds the result of accepting or rejecting an order as nested immutable data classes. The outer
 * wrapper has data, errors and message, and data carries the order with its address, customer,
 * items and restaurant. Every property is nullable with no default, so readers must null-check
 * each level, as in data?.order?.items. Costs, coordinates, flags and times stay strings with no
 * parsing, and Value.price is the only numeric property.
 */
package com.norsaria.jo3aan_restaurants.main.orders.model

import com.norsaria.jo3an.api.base.ValidationError

/**
 * data, errors and message are independent nullables, so a null errors does not by itself
 * guarantee that data is present.
 */
data class AcceptRejectResult(
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * result and status here are separate from Order.status, and nothing reconciles them.
     */
    data class Data(
        val order: Order?,
        val result: String?,
        val status: String?
    ) {
        /**
         * cost and discount are strings, so the caller must parse them before doing arithmetic and
         * must handle null or non-numeric text. items may be null or empty.
         */
        data class Order(
            val address: Address?,
            val cost: String?,
            val created_at: String?,
            val customer: Customer?,
            val customer_notes: String?,
            val discount: String?,
            val due_date: String?,
            val id: String?,
            val items: List<Item>?,
            val payment_method: String?,
            val payment_status: String?,
            val rating: String?,
            val restaurant: Restaurant?,
            val restaurant_notes: String?,
            val status: String?,
            val type: String?
        ) {
            /**
             * latitude and longitude are strings and need conversion before any distance or map
             * calculation.
             */
            data class Address(
                val address: String?,
                val email: String?,
                val id: String?,
                val latitude: String?,
                val longitude: String?,
                val name: String?,
                val phone_number: String?,
                val postal_code: String?,
                val title: String?,
                val type: String?
            )

            /**
             * Data class equality compares all thirteen properties, so two copies that differ only
             * in online are unequal.
             */
            data class Customer(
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
             * quantity and price are strings, so a line total, such as quantity 2 at price 3.5
             * giving 7.0, is computed by the caller after parsing both.
             */
            data class Item(
                val average_rating: String?,
                val calories: String?,
                val carbs: String?,
                val categories: List<Category>?,
                val cost: String?,
                val description: String?,
                val discount: String?,
                val discount_precentage: String?,
                val estimated_time_to_prepare: String?,
                val fats: String?,
                val id: String?,
                val image: String?,
                val options: List<Option>?,
                val price: String?,
                val prots: String?,
                val quantity: String?,
                val short_description: String?,
                val side_dishes: List<SideDishe>?,
                val title: String?,
                val type: String?
            ) {
                // This is a separate type from Restaurant.Category even though both have the same
                // properties.
                data class Category(
                    val id: String?,
                    val title: String?
                )

                data class Option(
                    val id: String?,
                    val text: String?
                )

                data class SideDishe(
                    val title: String?,
                    val type: String?,
                    val values: List<Value>?
                ) {
                    /**
                     * price is Int?, unlike the string prices elsewhere, so combining it with them
                     * needs conversion.
                     */
                    data class Value(
                        val id: String?,
                        val price: Int?,
                        val title: String?,
                        val type: String?
                    )
                }
            }

            /**
             * Hours are stored as string pairs per weekday, so a Friday check reads
             * fri_opening_time and fri_closing_time. open is a separate string and is not derived
             * from the hours.
             */
            data class Restaurant(
                val accept_bankcard: String?,
                val address: String?,
                val air_conditioning: String?,
                val categories: List<Category>?,
                val city: String?,
                val country: String?,
                val cover_image: String?,
                val covered_area_diameter: String?,
                val currency: String?,
                val delivery_fee: String?,
                val delivery_service: String?,
                val delivery_time: String?,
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
                val minimun_order: String?,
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
                val wed_opening_time: String?
            ) {
                // Each category carries only an id and a title.
                data class Category(
                    val id: String?,
                    val title: String?
                )
            }
        }
    }
}

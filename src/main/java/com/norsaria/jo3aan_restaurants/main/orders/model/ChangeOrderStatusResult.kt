/*
 * Models the reply to a request that changes an order's status, as a tree of immutable value types
 * rooted at ChangeOrderStatusResult. The payload branch runs from Data to Order and then to the
 * order's address, customer, driver, restaurant and line items. A separate Debug branch carries
 * cache, database, memory and profiling figures. There is no shared state and no call order to
 * follow, only the members Kotlin generates for data classes. Every property is nullable, so a
 * partly filled reply can still be represented, and each reader must null-check every step of the
 * path it follows.
 */
package com.norsaria.jo3aan_restaurants.main.orders.model

import com.norsaria.jo3an.api.base.ValidationError

/**
 * errors is typed as the imported ValidationError, not the nested Errors class below, so code that
 * reads failures goes through that type; data, debug, errors and message can all be null in the
 * same reply.
 */
data class ChangeOrderStatusResult(
    val data: Data?,
    val debug: Debug?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * This status and Order.status are independent strings, and nothing in these types keeps them
     * equal.
     */
    data class Data(
        val order: Order?,
        val result: String?,
        val status: String?
    ) {
        /**
         * Cost, discount, dates, ids, rating and type are all held as text, so code that turns
         * cost or discount into numbers must handle null and unparseable values itself; items,
         * customer and driver may be null even when the order is present.
         */
        data class Order(
            val address: Address?,
            val cost: String?,
            val created_at: String?,
            val customer: Customer?,
            val customer_notes: String?,
            val discount: String?,
            val driver: Driver?,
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
             * Customer and Driver declare the same thirteen properties but are distinct types, so
             * one cannot be passed where the other is expected without copying its fields across.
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
             * Opening hours are stored as fourteen per-day strings, one opening and one closing
             * time per weekday, so a check for a given day must pick its pair by name; open is
             * backquoted because it is a Kotlin modifier keyword.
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
                val `open`: String?,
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
                // Has the same shape as Item.Category but is a separate type, so the two category
                // lists cannot be mixed without mapping.
                data class Category(
                    val id: String?,
                    val title: String?
                )
            }

            /**
             * side_dishes is typed List<Any?>, so its elements have no shape here and must be cast
             * or inspected before use; price, discount and discount_precentage are separate
             * strings with no rule here linking them.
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
                val side_dishes: List<Any?>?,
                val title: String?,
                val type: String?
            ) {
                data class Category(
                    val id: String?,
                    val title: String?
                )

                data class Option(
                    val id: String?,
                    val text: String?
                )
            }

            data class Driver(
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
        }
    }

    data class Debug(
        val cache: Cache?,
        val database: Database?,
        val memory: Memory?,
        val profiling: List<Profiling>?
    ) {
        /**
         * Each of the four buckets stores a key list and a total separately, and nothing here
         * checks that total equals the list size; Forget holds its keys as Any? while the other
         * three hold String.
         */
        data class Cache(
            val forget: Forget?,
            val hit: Hit?,
            val miss: Miss?,
            val write: Write?
        ) {
            data class Forget(
                val keys: List<Any?>?,
                val total: Int?
            )

            data class Hit(
                val keys: List<String>?,
                val total: Int?
            )

            data class Miss(
                val keys: List<String>?,
                val total: Int?
            )

            data class Write(
                val keys: List<String>?,
                val total: Int?
            )
        }

        /**
         * total is kept apart from items, so it need not match items.size; each entry's time is a
         * Double? with no unit fixed by these types.
         */
        data class Database(
            val items: List<Item>?,
            val total: Int?
        ) {
            data class Item(
                val connection: String?,
                val query: String?,
                val time: Double?
            )
        }

        /**
         * peak and usage are Int, so no value above 2,147,483,647 fits.
         */
        data class Memory(
            val peak: Int?,
            val usage: Int?
        )

        data class Profiling(
            val event: String?,
            val time: Double?
        )
    }

    data class Errors(
        val global: String?
    )}

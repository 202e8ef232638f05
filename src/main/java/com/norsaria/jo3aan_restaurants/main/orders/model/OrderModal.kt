/*
 * Models an orders payload as a tree of Kotlin data classes. OrderModal holds an optional Data
 * plus errors and a message, Data holds the order list, and each Order nests its address,
 * customer, restaurant, driver, items and ordered dishes. Every property is nullable, so a missing
 * value is simply null, and readers must null-check each level, for example
 * order.dishes?.firstOrNull()?.dish?.price. Nearly every value, including money amounts and
 * coordinates, is a String that the caller must parse. Only a few properties are var, so an
 * order's status, driver and declined_reason, and an ordered option's status, can be changed in
 * place.
 */
package com.norsaria.jo3aan_restaurants.main.orders.model

import com.norsaria.jo3an.api.base.ValidationError

/**
 * The three properties are independent, so an instance may carry a payload, errors, both or
 * neither, and nothing here enforces which.
 */
data class OrderModal(
        val `data`: Data?,
        val errors: ValidationError?,
        val message: String?
) {
    /**
     * more_available and result are strings, so any flag they carry must be compared as text
     * rather than tested as a Boolean.
     */
    data class Data(
            val more_available: String?,
            val orders: List<Order>?,
            val result: String?
    ) {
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
                var status: String?,
                val type: String?,
                var driver : Driver?,
                val order_type: String?,
                val special_flag: String?,
                val special_flag_text: String?,
                val share_text: String?,
                val price: String?,
                val code: String?,
                val delivery_fee: String?,
                val discount_method_amount: String?,
                val customer_name_from_rest: String?,
                val customer_mobile_from_rest: String?,
                val customer_address_from_rest: String?,
                var declined_reason: String?,
                val dishes: List<Dishe?>?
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
                    val type: String?,
                    val building: String?,
                    val floor: String?,
                    val apartment: String?,
                    val address_description: String?
            )

            /**
             * Has the same thirteen properties as Driver but no defaults, so every argument must
             * be supplied when building one in code, and the two types cannot stand in for each
             * other.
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
             * quantity, calories, carbs, fats and prots are strings here, unlike the Int price in
             * SideDishe.Value, so numeric work on an item needs parsing first.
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
                // Same shape as Restaurant.Category but a distinct type, so a value of one cannot
                // be assigned where the other is expected.
                data class Category(
                        val id: String?,
                        val title: String?
                )

                // Carries no status, unlike Dishe.Option, so it cannot mark an option as selected.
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
                     * price is Int? here while Dishe.SideDish.Value.price is String?, so code
                     * moving prices between the two must convert, e.g. "4" to 4.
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
             * Opening and closing times are kept as a separate string pair per weekday, such as
             * mon_opening_time and mon_closing_time. Nothing here maps a day to its pair, so the
             * caller must pick the right fields. open, favorite and the service fields are strings
             * too.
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
                // Nested under Restaurant, so it is a different type from Item.Category despite
                // identical fields.
                data class Category(
                        val id: String?,
                        val title: String?
                )
            }

            /**
             * One ordered dish: how many, the dish itself, the chosen side-dish values (status
             * true) and the meal options.
             */
            data class Dishe(
                    val quantity: String?,
                    val dish: Dish?,
                    val side_dishes: List<SideDish?>?,
                    val options: List<Option>?
            ) {
                /**
                 * price, cost and discount are strings, and so is the enclosing Dishe.quantity, so
                 * a line total needs both parsed, e.g. quantity "2" and price "3.5" give 7.0.
                 */
                data class Dish(
                        val title: String?,
                        val price: String?,
                        val cost: String?,
                        val discount: String?
                )

                /**
                 * Both the values list and each element in it may be null, so iteration needs
                 * values.orEmpty().filterNotNull() or similar.
                 */
                data class SideDish(
                        val title: String?,
                        val values: List<Value?>?
                ) {
                    /**
                     * status is val, so a value's selection is fixed at construction and changing
                     * it means building a copy.
                     */
                    data class Value(
                            val title: String?,
                            val price: String?,
                            val status: Boolean?
                    )
                }

                /**
                 * status is var, unlike SideDish.Value.status, so an option's selection can be
                 * toggled in place. Null is distinct from false, and a check such as status ==
                 * true treats null as unselected.
                 */
                data class Option(
                        val id: String?,
                        val text: String?,
                        var status: Boolean?
                )
            }

            /**
             * Every property defaults to null, so Driver() builds an empty driver. Together with
             * Order.driver being var, a driver can be attached to or replaced on an existing
             * order.
             */
            data class Driver(
                    val id: String? = null,
                    val name: String? = null,
                    val email: String? = null,
                    val phone_number: String? = null,
                    val city: String? = null,
                    val country: String? = null,
                    val image: String? = null,
                    val type: String? = null,
                    val status: String? = null,
                    val registration_type: String? = null,
                    val online: String? = null,
                    val rating: String? = null,
                    val token: String? = null
            )
        }
    }
}

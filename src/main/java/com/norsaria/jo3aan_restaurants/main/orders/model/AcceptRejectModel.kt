/*
 * Carries an order id, status, notes, cancellation reason id and preparation estimate, all
 * nullable strings that default to null.
 */
package com.norsaria.jo3aan_restaurants.main.orders.model

data class AcceptRejectModel(
    var order_id: String? = null,
    var status: String? = null,
    var restaurant_notes: String? = null,
    var cancellation_reason_id: String? = null,
    var estimated_time_to_prepare: String? = null
)

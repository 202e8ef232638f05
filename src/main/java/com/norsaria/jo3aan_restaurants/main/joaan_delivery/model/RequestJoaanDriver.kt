/*
 * Holds a driver request's fields as mutable strings, all defaulting to null except type.
 */
package com.norsaria.jo3aan_restaurants.main.joaan_delivery.model

/**
 * With every parameter defaulted, it can be built empty and filled in later.
 */
data class RequestJoaanDriver(

    var branch_id: String? = null,
    var payment_method: String? = null,
    var type: String = "REST_DELIVERY",
    var customer_name_from_rest: String? = null,
    var customer_mobile_from_rest: String? = null,
    var customer_note: String? = null,
    var due_date: String? = null,
    var price: String? = null,
    var customer_address_from_rest: String? = null,
    var restaurant_notes: String? = null

)

/*
 * Pairs an order id with a driver id; both are nullable but have no defaults, so each must be
 * passed.
 */
package com.norsaria.jo3aan_restaurants.main.orders.model

data class AssignDriverModel (
    var order_id:String?,
    var driver_id:String?,
)

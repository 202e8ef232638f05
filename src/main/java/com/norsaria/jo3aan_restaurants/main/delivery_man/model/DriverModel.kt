/*
 * Gathers driver form fields as mutable nullable strings, each defaulting to null so any subset
 * can be filled.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man.model

data class DriverModel(
    var branch_id: String?=null,
    var phone_number: String?=null,
    var name: String?=null,
    var email: String?=null,
    var password: String?=null,
    var password_confirmation: String?=null,
    var driver_id: String?=null,
)

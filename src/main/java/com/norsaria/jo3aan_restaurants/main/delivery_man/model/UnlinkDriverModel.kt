/*
 * Holds the branch id and driver id as one data object; both are nullable and start as null.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man.model

data class UnlinkDriverModel(
    var branch_id: String? = null,

    var driver_id: String? = null
)

/*
 * Holds an optional result payload, validation errors and message, each of which may be null.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man.model

import com.norsaria.jo3an.api.base.ValidationError

data class AddDriverResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val result: String?
    )
}

/*
 * Has the same shape as AddDriverResult: nullable result data, validation errors and message.
 */
package com.norsaria.jo3aan_restaurants.main.delivery_man.model

import com.norsaria.jo3an.api.base.ValidationError

data class UnlikeDriverResult(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val result: String?
    )
}

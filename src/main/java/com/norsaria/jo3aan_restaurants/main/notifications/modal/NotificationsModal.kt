/*
 * Holds a notifications reply: each entry's title, body and creation time, plus validation errors
 * and a message, all nullable.
 */
package com.norsaria.jo3aan_restaurants.main.notifications.modal

import com.norsaria.jo3an.api.base.ValidationError

data class NotificationsModal(
    val `data`: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val notifications: MutableList<Notification>?
    ) {
        data class Notification(
            val title: String?,
            val body: String?,
            val created_at: String?
        )
    }
}

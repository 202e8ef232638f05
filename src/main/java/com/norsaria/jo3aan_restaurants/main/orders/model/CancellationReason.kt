/*
 * Models a cancellation-reason response: a data section holding a list of content entries, plus an
 * errors section and a message, all nullable.
 */
package com.norsaria.jo3aan_restaurants.main.orders.model

data class CancellationReason(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val contents: List<Content>?,
        val more_available: String?,
        val result: String?
    ) {
        /**
         * The checked flag is the only var in this entry and defaults to false, so it can be
         * changed after the entry is built.
         */
        data class Content(
            val body: String?,
            val created_at: String?,
            val description: String?,
            val id: Int?,
            var checked: Boolean = false,
            val image: String?,
            val title: String?
        )
    }

    data class Errors(
        val global: String?
    )
}

/*
 * Models one page of branch reviews as read from the reply; every field is nullable, and the three
 * ratings arrive as strings that must be parsed before comparing them.
 */
package com.norsaria.jo3an.main.restaurants.restaurant.about.reviews.model

/**
 * One page of the branch's reviews; more_available is "1" while another page exists.
 */
data class Reviews(
    val `data`: Data?,
    val message: String?
) {
    data class Data(
        val more_available: String?,
        val reviews: List<Review>?
    ) {
        data class Review(
            val review_by_hidden: String?,
            val comment: String?,
            val created_at: String?,
            val speed_rating: String?,
            val food_rating: String?,
            val service_rating: String?,
            val images: List<Image>?
        ) {
            /**
             * images holds one object per photo, each wrapping its image string.
             */
            data class Image(
                val image: String?
            )
        }
    }
}

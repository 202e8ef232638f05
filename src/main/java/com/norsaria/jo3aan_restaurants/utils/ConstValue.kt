/*
 * Shared string constants: a language key, three ISO language codes, two delivery states and a
 * success marker.
 */
package com.norsaria.jo3aan_restaurants.utils

object ConstValue {
    const val LANGUAGE_KEY = "LANGUAGE_KEY"
    const val LANGUAGE_ARABIC = "ar"
    const val LANGUAGE_TURKISH = "tr"
    const val LANGUAGE_ENGLISH = "en"

    const val DELIVERED = "DELIVERED"
    const val NOT_DELIVERED = "NOT_DELIVERED"
    const val SUCCESS = "success"

}

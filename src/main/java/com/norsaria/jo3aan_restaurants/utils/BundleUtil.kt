/*
 * Holds two string constants so every place that uses these keys shares the same value.
 */
package com.norsaria.jo3aan_restaurants.utils

object BundleUtil {
    const val PageId = "PageId"
    const val Order = "Order"

}

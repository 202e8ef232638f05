package com.norsaria.jo3aan_restaurants.api.base

/**
 * The data object of a reply that carries only a result.
 */
data class DataReplay(
    val result: String?
)

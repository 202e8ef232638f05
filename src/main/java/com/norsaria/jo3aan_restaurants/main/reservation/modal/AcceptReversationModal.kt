package com.norsaria.jo3aan_restaurants.main.reservation.modal

/**
 * All four fields are nullable strings and default to null when not given.
 */
data class AcceptReversationModal(var reservation_id: String? = null
                                  , var table: String? = null
                                  , var approved: String? = null
                                  , var restaurant_notes: String? = null)

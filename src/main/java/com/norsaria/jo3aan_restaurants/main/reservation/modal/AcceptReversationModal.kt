package com.norsaria.jo3aan_restaurants.main.reservation.modal

/**
 * Every field is nullable and defaults to null when not given.
 */
data class AcceptReversationModal(var reservation_id: String? = null
                                  , var table: String? = null
                                  , var approved: String? = null
                                  , var restaurant_notes: String? = null
                                  , var partner_notes: String? = null
                                  , var status: String? = null
                                  , var partner_notes_ar: String? = null
                                  , var estimated_time_to_prepare: Int? = null
                                  , var restaurant_branch_id: String? = null)

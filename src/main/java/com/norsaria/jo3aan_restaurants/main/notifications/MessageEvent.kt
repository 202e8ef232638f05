package com.norsaria.jo3aan_restaurants.main.notifications

/**
 * Posted on the EventBus when a push message changes an order: its id and new status.
 */
data class MessageEvent(val id: String?, val status: String?)

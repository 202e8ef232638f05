/*
 * Holds a push token with device id, type and locale, the locale read from Hawk "Lang" or "ar".
 */
package com.norsaria.jo3aan_restaurants.main.notifications.modal

import com.orhanobut.hawk.Hawk

data class SendNotificationModel (
    val token:String,
    val device_type:String= "ANDROID",
    val device_id:String,
    val `locale`:String? = Hawk.get("Lang","ar")
)

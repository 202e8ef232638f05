/*
 * Names the keys used with Hawk storage; the notification screen uses the same "Token", "User" and
 * "Branch" strings literally.
 */
package com.norsaria.jo3aan_delivery.util

object HawkUtil {
    const val Token = "Token"
    const val User = "User"
    const val Lang = "Lang"
    const val Branch = "Branch"
    const val Notification = "FCMTOKEN"
    const val refreshOrders = "refreshOrders"
    const val IsNotification = "IsNotification"
    const val NotifyId= "NotifyId"
    const val startTime= "startTime"
    const val endTime = "endTime"
    const val FilterType= "filterType"
}

/*
 * Location constants: map zoom defaults to 16, between bounds 12 and 20.
 */
package com.norsaria.jo3aan_delivery.util

object LocationUtil {
    //Location part
    const val LocationCode = 200
    const val MapZoom = 16f
    const val MinMapZoom = 12f
    const val MaxMapZoom = 20f
}

package com.norsaria.jo3aan_restaurants.utils

/**
 * Toast-able Types
 */
enum class ToastableType { Error, Info, Success, Warning }

/*
 * Holds a phone number and a password, both nullable and null by default.
 */
package com.norsaria.jo3aan_restaurants.accounts.model

data class LoginModel(

    val phone_number: String? = null,
    val password: String? = null
    
)
